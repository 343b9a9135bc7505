/*
 * Lists schedules as cards, followed by extra action rows, and marks with a check icon the
 * schedule whose name matches selectedName. Positions below the schedule count map to schedules
 * and the rest map to extraLabels; getView, getItem and onItemClick all rely on that split. Three
 * listeners report a tapped schedule, an option chosen from a schedule's overflow popup, and a
 * tapped extra row. Schedule rows and extra rows share one card layout and holder, so each bind
 * sets every view it uses, visibility included.
 */
package com.zaltefen.cyberscript.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltefen.cyberscript.models.Schedule;
import com.zaltefen.cyberscript.ui.ListOptionsPopup;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.List;

public class SchedulesListAdapter extends CardListAdapter {
	
	public interface OnScheduleListener {
		public void onScheduleSelected(Schedule schedule);
	}

    public interface OnScheduleOptionListener {
        public void onScheduleOptionSelected(Schedule schedule, String option);
    }

    public interface OnListOptionListener {
        public void onListOptionSelected(String option);
    }

	public LayoutInflater inflater;
	public Context context;
	public List<Schedule> schedules;
	public OnScheduleListener scheduleListener;
    public OnScheduleOptionListener scheduleOptionListener;
    public OnListOptionListener listOptionListener;
	public String selectedName;
    public List<Integer> extraIcons;
    public List<String> extraLabels;
    public List<String> options;

	/**
	 * Create a new schedules list adapter.
	 *
	 * @param context Parent context
	 * @param data List of schedules to display
     * @param options Options offered for each schedule, or null to hide the options button
     * @param extraLabels Options to show at bottom of list
     * @param extraIcons Icons for the extra options
	 * @param selectedName Name of schedule to distinguish from list
	 */
	public SchedulesListAdapter(Context context, List<Schedule> data, List<String> options, List<String> extraLabels, List<Integer> extraIcons, String selectedName) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		schedules = data;
		// Null schedule, label and icon lists become empty, but options stays null because null
		// means no overflow button is shown.
		if(schedules == null) {
			schedules = new ArrayList<Schedule>();
		}
        this.extraLabels = extraLabels;
        if (this.extraLabels == null)
            this.extraLabels = new ArrayList<>();
        this.extraIcons = extraIcons;
        if (this.extraIcons == null)
            this.extraIcons = new ArrayList<>();
        this.options = options;
		this.selectedName = selectedName;
	}
	
	@Override
	public int getCount() {
		// For example, 3 schedules and 2 extra labels give 5 rows, and rows 3 and 4 are the
		// extras.
		return schedules.size() + extraLabels.size();
	}

	@Override
	public Object getItem(int pos) {
		// Extra rows yield null because they have no schedule.
		Schedule schedule = null;
		if(pos < schedules.size()) {
			schedule = schedules.get(pos);
		}
		
		return schedule;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		final ScheduleViewHolder holder;
		if (view == null) {
			// Create view
			view = inflater.inflate(R.layout.schedule_card,null);

			// Create holder
			holder = new ScheduleViewHolder();
			holder.iconView = (ImageView) view.findViewById(R.id.scheduleCard_image);
			holder.titleView = (TextView) view.findViewById(R.id.scheduleCard_title);
			holder.moreButton = (ImageButton) view.findViewById(R.id.scheduleCard_moreOptionsBtn);

			view.setTag(holder);
		} else {
			holder = (ScheduleViewHolder) view.getTag();
		}

		// Bind data
        if (pos < schedules.size()) {
            bindView(holder, schedules.get(pos));
        } else {
            // Icons are matched to labels by index, so position 4 with 3 schedules uses index 1.
            // An icon list shorter than the label list leaves the later extras with a null icon,
            // which hides the image.
            int idx = pos - schedules.size();
            Integer icon = idx < extraIcons.size() ? extraIcons.get(idx) : null;
            bindExtra(holder, extraLabels.get(idx), icon);
        }
		
		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Schedule rows go to scheduleListener, and extra rows go to listOptionListener with their
        // label; with 3 schedules, position 4 passes extraLabels index 1.
        if (position < schedules.size() && scheduleListener != null) {
            scheduleListener.onScheduleSelected(schedules.get(position));
        }

        if (position >= schedules.size() && listOptionListener != null) {
            String label = extraLabels.get(position - schedules.size());
            listOptionListener.onListOptionSelected(label);
        }
    }
	
	public void setOnScheduleListener(OnScheduleListener listener) {
		this.scheduleListener = listener;
	}

    public void setOnScheduleOptionListener(OnScheduleOptionListener listener) {
        this.scheduleOptionListener = listener;
    }

    public void setOnListOptionListener(OnListOptionListener listener) {
        this.listOptionListener = listener;
    }

	/**
	 * The button's visibility is set on every bind because an extra row may have hidden it in this
	 * recycled view.
	 */
	public final void bindView(final ScheduleViewHolder holder, final Schedule schedule) {
		holder.titleView.setText(schedule.getName());

		// Set the more options button
		if (options == null) {
            holder.moreButton.setVisibility(View.GONE);
        } else {
            holder.moreButton.setVisibility(View.VISIBLE);
            // The click listener is replaced on every bind so the popup reports the schedule now
            // shown, not one this view showed earlier; the same options list serves every row.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ListOptionsPopup(context, options, new ListOptionsPopup.ListOptionsHandler() {
                        @Override
                        public void handleOption(String option) {
                            if (scheduleOptionListener != null) {
                                scheduleOptionListener.onScheduleOptionSelected(schedule, option);
                            }
                        }
                    }).show(v);
                }
            });

            // A focusable button inside a list row keeps the row itself from receiving item
            // clicks, so the button is made non-focusable to keep onItemClick working.
            holder.moreButton.setFocusable(false);
        }
		
		// Set the selected icon
		if(schedule.getName().equals(selectedName)) {
			holder.iconView.setImageResource(R.drawable.btn_check_buttonless_on);
			holder.iconView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space so titles line up across rows. A
			// null selectedName never matches any schedule.
			holder.iconView.setVisibility(View.INVISIBLE);
		}
	}

    /**
     * Extra rows never show the overflow button; hiding it here matters when the recycled view
     * last showed a schedule.
     */
    public final void bindExtra(ScheduleViewHolder holder, String label, Integer icon) {
        if (icon != null) {
            holder.iconView.setImageResource(icon);
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setVisibility(View.INVISIBLE);
        }

        holder.titleView.setText(label);
        holder.moreButton.setVisibility(View.GONE);
    }
	
	public static class ScheduleViewHolder {
		public ImageView iconView;
		public TextView titleView;
		public ImageButton moreButton;
	}
}
