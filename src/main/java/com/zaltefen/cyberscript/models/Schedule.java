/*
 * Groups ReminderTime entries under a name. Adding rejects null and any reminder equal to one
 * already present. Conflict checks use the looser ReminderTime.equivalent. generateDailyReminders
 * turns today's still-upcoming reminders into epoch-millisecond timestamps. equals compares only
 * names, so two schedules with the same name but different reminders are equal.
 */
package com.zaltefen.cyberscript.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Schedule implements Serializable {

    public static final long serialVersionUID = -552092763645251582L;
    public String Name = "";
    public List<ReminderTime> Reminders = new ArrayList<ReminderTime>();
    public transient int mNumPrescriptions = 0; // not serialized

    public boolean addReminderTime(ReminderTime reminderTime) {
        if (reminderTime == null)
            return false;
        // contains relies on ReminderTime.equals, so the same time with a different day set is
        // still added.
        if (Reminders.contains(reminderTime))
            return false;
        Reminders.add(reminderTime);
        return true;
    }

    public boolean containsConflictsWith(ReminderTime reminderTime) {
        for (ReminderTime rt : Reminders)
            if (rt.equivalent(reminderTime))
                return true;
        return false;
    }

    public Schedule deepCopy() {
        Schedule copy = new Schedule();
        copy.setName(Name);
        for (ReminderTime reminderTime : Reminders) {
            // Each reminder is copied on its own, so the copy never shares ReminderTime objects
            // with the original.
            copy.addReminderTime(reminderTime.deepCopy());
        }
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Schedule)) return false;

        String otherName = ((Schedule) o).getName();
        if (Name == null ? otherName == null : Name.equals(otherName))
            return true;
        return false;
    }

    public ArrayList<Long> generateDailyReminders() {

        ArrayList<Long> reminders = new ArrayList<>();
        for (ReminderTime reminder : Reminders) {
            // getDate returns null for reminders not set for today or already past, and those are
            // skipped.
            Date d = reminder.getDate();
            if (d == null)
                continue;
            reminders.add(d.getTime());
        }
        return reminders;
    }

    public List<ReminderTime> getAllReminderTimes() {
        // Sorts the live list in place and returns it, so callers see and can change the
        // schedule's own list.
        Collections.sort(Reminders);
        return Reminders;
    }

    public String getName() {
        return Name;
    }

    public int getNumPrescriptions() {
        return mNumPrescriptions;
    }

    public ArrayList<ReminderTime> getTimesForToday(DaysOfTheWeek day) {
        ArrayList<ReminderTime> list = new ArrayList<ReminderTime>();
        for (ReminderTime reminderTime : Reminders)
            if (reminderTime.includesDay(day))
                list.add(reminderTime);

        return list;
    }

    public void removeReminderTime(ReminderTime reminderTime) {
        if (reminderTime == null)
            return;
        Reminders.remove(reminderTime);
    }

    public void setName(String name) {
        Name = name;
    }

    public void setNumPrescriptions(int numPrescriptions) {
        mNumPrescriptions = numPrescriptions;
    }

    public void updateReminderTime(ReminderTime oldReminderTime,
                                   ReminderTime newReminderTime) {
        if (oldReminderTime != null) {
            if (Reminders.contains(oldReminderTime))
                Reminders.remove(oldReminderTime);
        }
        // Unlike addReminderTime, this appends without any null or duplicate check.
        Reminders.add(newReminderTime);
    }
}
