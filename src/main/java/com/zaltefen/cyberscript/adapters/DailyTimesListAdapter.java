package com.zaltefen.cyberscript.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.ScheduleTime;
import com.zaltefen.cyberscript.ui.ListOptionsPopup;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the schedule times sorted, followed by one trailing "add new" card that is always present,
 * even when the list is empty.
 */
public class DailyTimesListAdapter extends CardListAdapter
{
    
    /**
     * Caches the card's child views in the row's tag so recycled rows skip the findViewById
     * lookups.
     */
    public static class ReminderCardHolder
    {
        public ImageView plusImage;
        public TextView timeLabel;
        public ImageButton moreOptionsBtn;
    }
    
    public interface OnAddNewListener
    {
        public void onAddNew();
    }
    
    public interface OnOptionSelectedListener
    {
        public void onReminderOptionSelected(ScheduleTime time, String option);
    }
    
    public LayoutInflater inflater;
    public OnAddNewListener addNewListener;
    public OnOptionSelectedListener optionListener;
    
    /**
     * The adapter keeps and mutates the caller's list rather than a copy, so the caller sees its
     * adds, removes and the initial sort.
     */
    public List<ScheduleTime> times;
    public List<String> options;
    public Context context;
    
    /**
     * Creates a new daily times adapter
     * @param context the context in which to show the times
     * @param times the list of times to show
     * @param options the options to show (leave null to show no options)
     */
    public DailyTimesListAdapter(Context context, List<ScheduleTime> times, List<String> options)
    {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        
        this.times = times;
        if (this.times == null)
        {
            this.times = new ArrayList<ScheduleTime>();
        }
        else
        {
            // Only the initial list is sorted; addTime appends at the end, so later additions can
            // appear out of order.
            Collections.sort(this.times);
        }
        
        this.options = options;
    }
    
    /**
     * Adds a new schedule time to the list
     * @param time the time to add to the list
     * @return whether the add was successful or not
     */
    public boolean addTime(ScheduleTime time)
    {
        // Duplicates are rejected by equals on ScheduleTime, leaving the list unchanged and
        // returning false without a redraw.
        if (this.times.contains(time))
        {
            return false;
        }
        this.times.add(time);
        this.notifyDataSetChanged();
        return true;
    }
    
    @Override
    public int getCount()
    {
        // +1 for the add new item view
        return this.times.size() + 1;
    }
    
    public List<ScheduleTime> getTimes()
    {
        return this.times;
    }
    
    @Override
    public View getView(int position, View v, ViewGroup parent)
    {
        final ReminderCardHolder holder;
        
        if (v == null)
        {
            v = this.inflater.inflate(R.layout.reminder_card, null);
            
            holder = new ReminderCardHolder();
            holder.plusImage = (ImageView) v.findViewById(R.id.reminderCard_plusImg);
            holder.timeLabel = (TextView) v.findViewById(R.id.reminderCard_timeLabel);
            holder.moreOptionsBtn = (ImageButton) v.findViewById(R.id.reminderCard_moreOptionsBtn);
            
            v.setTag(holder);
        }
        else
        {
            holder = (ReminderCardHolder) v.getTag();
        }
        
        // Any position at or past the end of the times is the add-new card, which is the last row
        // because getCount adds one.
        if (position < this.times.size())
        {
            bindTimeView(holder, this.times.get(position));
        }
        else
        {
            bindAddNewView(holder);
        }
        
        return v;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Clicks on time cards are ignored here; those only act through their more-options button.
        if (position >= this.times.size())                  // the add new item was clicked
        {
            if (this.addNewListener != null)
            {
                this.addNewListener.onAddNew();
            }
        }
    }
    
    /**
     * Removes a schedule time from the list
     *
     * @param time the time to remove from the list
     */
    public void removeTime(ScheduleTime time)
    {
        // Redraws even when the time was not in the list.
        this.times.remove(time);
        this.notifyDataSetChanged();
    }
    
    /**
     * Sets the listener to handle clicks to the add new button
     *
     * @param listener the listener to handle clicks to the add new button
     */
    public void setAddNewListener(OnAddNewListener listener)
    {
        this.addNewListener = listener;
    }
    
    /**
     * Sets the listener for options click
     *
     * @param listener the listener to set
     */
    public void setOnOptionListener(OnOptionSelectedListener listener)
    {
        this.optionListener = listener;
    }
    
    /**
     * Recycled rows may last have shown the add-new card, so every view it changed is reset here.
     */
    public final void bindTimeView(final ReminderCardHolder holder, final ScheduleTime time)
    {
        holder.plusImage.setVisibility(View.INVISIBLE);                         // hide the plus image
        holder.timeLabel.setText(time.toDisplayTime());                         // set the label
        if (this.options == null)                                               // if no options should be shown
        {
            holder.moreOptionsBtn.setVisibility(View.GONE);                     // hide the more options button
        }
        else
        {
            holder.moreOptionsBtn.setVisibility(View.VISIBLE);                  // show the more options button
            // The listener is replaced on each bind so the popup reports the time now bound to
            // this row, not the one it showed before recycling.
            holder.moreOptionsBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // create an options popup
                    ListOptionsPopup popup = new ListOptionsPopup(context, options, new ListOptionsPopup.ListOptionsHandler()
                    {
                        @Override
                        public void handleOption(String option)
                        {
                            if (optionListener != null)
                            {
                                optionListener.onReminderOptionSelected(time, option);
                            }
                        }
                    });
                    popup.show(v);                             // show the popup on this button
                }
            });
            
            // An unfocusable button keeps row clicks reaching the list instead of being taken by
            // the button.
            holder.moreOptionsBtn.setFocusable(false);
        }
    }
    
    @Override
    public ScheduleTime getItem(int position)
    {
        // The add-new position has no ScheduleTime, so it yields null.
        if (position < this.times.size())
        {
            return this.times.get(position);
        }
        else
        {
            return null;
        }
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    public final void bindAddNewView(ReminderCardHolder holder)
    {
        holder.plusImage.setVisibility(View.VISIBLE);
        holder.moreOptionsBtn.setVisibility(View.GONE);
        // The label is set but the button's old click listener is left as is; the button is
        // hidden, so it cannot fire.
        holder.timeLabel.setText(base.MsgOvr.getString(this.context, R.string.dailyTimesList_addNew));
    }
}
