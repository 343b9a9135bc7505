/*
 * Lays out a dosing schedule as a grid with one item per day and lets the user add a time to many
 * selected days at once. The adapter builds the items from the schedule and keeps its own list of
 * selected items, which is updated as the items report through the GridItemListener callbacks. It
 * tells its GridAdapterListener when everything or nothing is selected. Additions and single
 * removals are pushed onto an undo stack as day indices plus a time, and undo reverses the newest
 * entry; clearTimes empties that stack.
 */
package com.zaltefen.cyberscript.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zaltefen.cyberscript.models.DosageSchedule;
import com.zaltefen.cyberscript.models.ScheduleTime;
import com.zaltefen.cyberscript.ui.ScheduleTimeGridItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ScheduleTimeGridAdapter extends BaseAdapter implements ScheduleTimeGridItem.GridItemListener {

    public interface GridAdapterListener {
        public void onAllGridItemsSelected();
        public void onNoneGridItemsSelected();
    }

    /**
     * Day indices here are zero-based grid positions, and the ScheduleTime rebuilt from them uses
     * the one-based day i + 1.
     */
    public class UndoEntry {
        public boolean added;
        public List<Integer> dayIndices;
        public int hour, minute;

        public UndoEntry(boolean added, List<Integer> dayIndices, int hour, int minute) {
            this.added = added;
            this.dayIndices = dayIndices;
            this.hour = hour;
            this.minute = minute;
        }
    }

    public Context context;
    public List<ScheduleTimeGridItem> gridItems;
    public List<ScheduleTimeGridItem> selectedItems;
    public GridAdapterListener gridListener;
    public DosageSchedule.ScheduleType scheduleType;
    public Stack<UndoEntry> undoStack;

    public ScheduleTimeGridAdapter(Context context, DosageSchedule schedule) {
        this.context = context;
        scheduleType = schedule.getType();

        // Create data structure to hold schedule data
        gridItems = new ArrayList<>();
        selectedItems = new ArrayList<>();
        undoStack = new Stack<>();

        // Create grid items
        int daysInPeriod = schedule.getType() == DosageSchedule.ScheduleType.Monthly ? 31 : schedule.getPeriod();
        // Monthly schedules always get 31 days whatever their period; other types get one item per
        // day of the period, so a period of 7 gives days 1 to 7.
        for (int i = 1; i <= daysInPeriod; i++) {
            gridItems.add(new ScheduleTimeGridItem(i, schedule.getTimesForDay(i), schedule.getType(), this));
        }
    }

    public void addTimeToSelected(int hour, int minute) {
        List<Integer> dayIndices = new ArrayList<>();
        for (int i = 0; i < gridItems.size(); i++) {
            ScheduleTimeGridItem item = gridItems.get(i);
            // Only days where addTime returns true are recorded, so undo later removes the time
            // from just those days. For example, with days 1 and 2 selected and addTime returning
            // false on day 2, the entry holds [0].
            if (item.isSelected() && item.addTime(new ScheduleTime(i + 1, hour, minute))) {
                dayIndices.add(i);
            }
        }
        // An entry is pushed even when no day changed, and undoing such an entry changes nothing.
        undoStack.push(new UndoEntry(true, dayIndices, hour, minute));
        notifyDataSetChanged();
    }

    public void clearTimes() {
        // After clearing, older entries would name times that no longer exist, so they are
        // discarded.
        undoStack.clear();
        for (ScheduleTimeGridItem item : gridItems) {
            item.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return gridItems.size();
    }

    @Override
    public Object getItem(int i) {
        return gridItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Times come out in day order, with each day's list appended in turn.
     */
    public List<ScheduleTime> getTimes() {
        List<ScheduleTime> times = new ArrayList<>();
        for (ScheduleTimeGridItem item : gridItems) {
            times.addAll(item.getTimes());
        }
        return times;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return gridItems.get(i).getView(context, view);
    }

    public boolean isNotSelected() {
        return selectedItems.size() == 0;
    }

    @Override
    public void onDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void onItemRemoved(ScheduleTimeGridItem item, ScheduleTime time) {
        List<Integer> dayIndices = new ArrayList<>();
        dayIndices.add(item.getDay() - 1);
        // A removal made on one item is recorded so that undo can add the same time back to that
        // single day.
        undoStack.push(new UndoEntry(false, dayIndices, time.hour, time.minute));
    }

    @Override
    public void onSelected(ScheduleTimeGridItem item, boolean selected) {
        // The list is kept free of duplicates. The listener must be set through setListener before
        // any item reports a selection. A full list, or 28 days in a monthly schedule, reports all
        // selected, an empty list reports none, and other sizes report nothing.
        if (selected && !selectedItems.contains(item)) {
            selectedItems.add(item);
        } else if (!selected && selectedItems.contains(item)) {
            selectedItems.remove(item);
        }

        // Notify listener to take action based on selection
        if (selectedItems.size() == gridItems.size()) {
            gridListener.onAllGridItemsSelected();
        } else if (scheduleType == DosageSchedule.ScheduleType.Monthly && selectedItems.size() == 28) {
            gridListener.onAllGridItemsSelected();
        } else if (selectedItems.size() == 0) {
            gridListener.onNoneGridItemsSelected();
        }
    }

    public void setAllSelected(boolean value) {
        for (ScheduleTimeGridItem item : gridItems) {
            item.setSelected(value);
        }

        // Update selected items list
        selectedItems.clear();
        // The selected list is rebuilt from each item's own state after setting, so it matches the
        // items whatever setSelected did.
        for (ScheduleTimeGridItem item : gridItems) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }

        notifyDataSetChanged();
    }

    public void setListener(GridAdapterListener listener) {
        this.gridListener = listener;
    }

    public void undo() {
        if (undoStack.isEmpty())
            return;

        UndoEntry entry = undoStack.pop();

        for (int i = 0; i < gridItems.size(); i++) {
            if (entry.dayIndices.contains(i)) {
                ScheduleTimeGridItem item = gridItems.get(i);
                // An added entry is reversed by removing its time, and a removal entry by adding
                // the time back.
                if (entry.added) {
                    item.removeTime(new ScheduleTime(i + 1, entry.hour, entry.minute));
                } else {
                    item.addTime(new ScheduleTime(i + 1, entry.hour, entry.minute));
                }
            }
        }

        notifyDataSetChanged();
    }
}
