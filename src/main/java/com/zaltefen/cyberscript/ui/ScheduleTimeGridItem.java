/*
 * Holds a day number, that day's list of dose times and a selection flag, and binds them to a grid
 * cell view. Each getView call binds either a recycled view or a newly inflated one, replacing its
 * background, click handlers and time rows, so the view reflects the item only as of its last
 * bind. Taps change the item's own list or flag first and only then tell the listener. Changes
 * made through addTime, removeTime or clear show up only after getView is called again.
 */
package com.zaltefen.cyberscript.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltefen.cyberscript.models.DosageSchedule;
import com.zaltefen.cyberscript.models.ScheduleTime;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One day cell of the period grid: a tap toggles its selection, a tap on one of its times removes
 * that time; both are told to the listener.
 */
public class ScheduleTimeGridItem {
    /**
     * Background of a selected cell; unselected cells are transparent.
     */
    private static final int SELECTED_COLOR = Color.rgb(179, 213, 240);
    private int day;
    private List<ScheduleTime> times;
    private boolean selected = false;
    private GridItemListener listener;

    public interface GridItemListener {
        void onDataChanged();
        void onItemRemoved(ScheduleTimeGridItem item, ScheduleTime time);
        void onSelected(ScheduleTimeGridItem item, boolean selected);
    }

    public ScheduleTimeGridItem(int day, List<ScheduleTime> times, DosageSchedule.ScheduleType type, GridItemListener listener) {
        this.day = day;
        // A copy, so adding or removing times here leaves the caller's list unchanged.
        this.times = new ArrayList<>(times);
        this.listener = listener;
    }

    public int getDay() {
        return day;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change this item.
     */
    public List<ScheduleTime> getTimes() {
        return times;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * A time already present by equals is refused with false. Otherwise the list is sorted again
     * by ScheduleTime's compareTo, so the rows keep that order.
     */
    public boolean addTime(ScheduleTime time) {
        if (times.contains(time)) {
            return false;
        }
        times.add(time);
        Collections.sort(times);
        return true;
    }

    /**
     * Returns false when the time is not in the list.
     */
    public boolean removeTime(ScheduleTime time) {
        return times.remove(time);
    }

    public void clear() {
        times.clear();
    }

    public View getView(Context context, View convertView) {
        // Reuses the view the adapter passes back, if any. Inflating with a null parent leaves
        // layout params to the grid.
        final View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.schedule_time_grid_item, null);

        TextView dayLabel = (TextView) view.findViewById(R.id.scheduleGridItem_day);
        dayLabel.setText(String.valueOf(day));
        // Set on every bind because a recycled view may still have another item's color.
        view.setBackgroundColor(selected ? SELECTED_COLOR : Color.TRANSPARENT);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag changes before the listener is called, so isSelected already gives the
                // new value inside onSelected.
                selected = !selected;
                v.setBackgroundColor(selected ? SELECTED_COLOR : Color.TRANSPARENT);
                listener.onSelected(ScheduleTimeGridItem.this, selected);
            }
        });

        LinearLayout timesLayout = (LinearLayout) view.findViewById(R.id.scheduleGridItem_times);
        // A recycled view may still hold another item's time rows.
        timesLayout.removeAllViews();
        for (final ScheduleTime time : times) {
            TextView timeView = new TextView(context);
            timeView.setText(time.toDisplayTime());
            // Small enough for a day cell: the grid lays its rows out at the height of the row's last cell.
            timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            Drawable remove = context.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
            // The 12 dp icon size is converted with the screen density; at density 2.0 it is 24
            // px. setCompoundDrawables uses the drawable's bounds as given, so setBounds must come
            // first.
            int size = Math.round(12 * context.getResources().getDisplayMetrics().density);
            remove.setBounds(0, 0, size, size);
            timeView.setCompoundDrawables(null, null, remove, null);
            timeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the list changes here; the row stays on screen until the next getView.
                    // The listener hears onItemRemoved first, then onDataChanged.
                    times.remove(time);
                    listener.onItemRemoved(ScheduleTimeGridItem.this, time);
                    listener.onDataChanged();
                }
            });
            timesLayout.addView(timeView);
        }
        return view;
    }
}
