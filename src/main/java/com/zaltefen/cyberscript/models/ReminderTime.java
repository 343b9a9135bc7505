/*
 * Models a weekly reminder as a set of weekdays plus an hour and minute. Callers build it with
 * setTime and the day methods. equals needs the same time and exactly the same day set, while
 * equivalent needs only the same time and one shared day. getDate and isValidToday together decide
 * whether the reminder still lies ahead today. compareTo orders reminders by time of day only,
 * ignoring days.
 */
package com.zaltefen.cyberscript.models;

import android.content.Context;

import com.zaltefen.cyberscript.activities.base;
import com.yalehealth.cyberscript.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class ReminderTime implements Comparable<ReminderTime>,Serializable {

    public static final long serialVersionUID = -6594083791271643340L;
    public EnumSet<DaysOfTheWeek> Days = EnumSet.noneOf(DaysOfTheWeek.class);
    public int Hour = 0;
    public int Minute = 0;
    /**
     * Being transient, this count is not restored on deserialization and comes back as 0.
     */
    public transient int mNumPrescriptions = 0; // not serialized

    public void addAllDays() {
        Days = EnumSet.allOf(DaysOfTheWeek.class);
    }

    public void addDay(DaysOfTheWeek day) {
        Days.add(day);
    }

    /**
     * The copy gets its own EnumSet filled day by day, so editing its days leaves the original
     * untouched. mNumPrescriptions is not copied and stays 0.
     */
    public ReminderTime deepCopy() {
        ReminderTime copy = new ReminderTime();
        copy.setTime(Hour, Minute);
        for (DaysOfTheWeek day : Days) {
            copy.addDay(day);
        }
        return copy;
    }

    @Override
    public boolean equals(Object o) {
    	if (this == o) return true;
    	if (!(o instanceof ReminderTime)) return false;
        ReminderTime rt = (ReminderTime) o;
        // The day sets must match exactly. At the same time, {MON} and {MON, TUE} are not equal,
        // though equivalent treats them as a match.
        if (rt.getHour() == Hour && rt.getMinute() == Minute
                && rt.getDays().equals(Days))
            return true;
        return false;
    }

    /*
     * If o has the same time as this Reminder Time and the same 
     * day as one of the days on this Reminder Time return true
     */
        
    public boolean equivalent(Object o) {
    	if (this == o) return true;
    	if (!(o instanceof ReminderTime)) return false;
    	ReminderTime rt = (ReminderTime) o;
    	if (rt.getHour() == Hour && rt.getMinute() == Minute)
    	{
    		// Returns on the first day the two sets share. If either set is empty, the method
    		// falls through to false.
    		for (DaysOfTheWeek day : Days){
    			for (DaysOfTheWeek day2 :  rt.getDays())
    			{
    				if (day2.equals(day))
    					return true;
    			}
    		}
    	}
        return false;
    }

    public Date getDate() {
        Calendar instance = Calendar.getInstance(TimeZone.getDefault());
        int dayOfWeek = instance.get(Calendar.DAY_OF_WEEK);
        int hour = instance.get(Calendar.HOUR_OF_DAY);
        // Example: at 08:30 a reminder set for 08:30 is checked as if it were 08:31, so
        // isValidToday fails and getDate returns null.
        int minute = instance.get(Calendar.MINUTE) + 1;// One minute ahead, so a
                                                       // reminder for the current
                                                       // minute counts as past
        if (!isValidToday(dayOfWeek, hour, minute)) {
            return null;
        }else
        instance.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        // Only hour, minute and second are replaced, so the result keeps today's date.
        instance.set(Calendar.HOUR_OF_DAY, Hour);
        instance.set(Calendar.MINUTE, Minute);
        instance.set(Calendar.SECOND, 0);
        
        return instance.getTime();
    }

    public EnumSet<DaysOfTheWeek> getDays() {
        return Days;
    }

    public String getDisplayDays(Context context) {
        String days = "";
        // All seven days show as the daily label. Otherwise the names are joined in enum order,
        // EnumSet's iteration order, with the trailing ", " cut off. An empty set yields "".
        if (Days.equals(EnumSet.allOf(DaysOfTheWeek.class)))
            return (base.MsgOvr.getString(context,R.string.daily_reminder));
        else {
            for (DaysOfTheWeek day : Days) {
                days += day.getDisplayName() + ", ";
            }
            if (days.length() != 0)
                days = days.substring(0, days.lastIndexOf(", "));
        }
        return days;
    }

    public String getDisplayTime() {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.set(Calendar.HOUR_OF_DAY, Hour);
        c.set(Calendar.MINUTE, Minute);
        // "hh" pads the hour, so 9:05 shows as "09:05 AM".
        return new SimpleDateFormat("hh:mm a",Locale.US).format(c.getTime());
    }

    public int getHour() {
        return Hour;
    }

    public int getMinute() {
        return Minute;
    }

    public int getNumPrescriptions() {
        return mNumPrescriptions;
    }

    public boolean includesDay(DaysOfTheWeek day) {
        if (Days.contains(day))
            return true;
        return false;
    }

    /**
     * hour and minute are the current time. The method returns false once the reminder time is
     * earlier than that. Otherwise a day matches when its getDayNumber() plus one equals the
     * Calendar DAY_OF_WEEK value, where Sunday is 1.
     */
    public final boolean isValidToday(int dayOfWeek, int hour, int minute) {
        if (hour > Hour)
            return false;
        if (hour == Hour && minute > Minute)
            return false;
        for (DaysOfTheWeek day : Days) {
            if (day.getDayNumber() + 1 == dayOfWeek)
                return true;
        }
        return false;
    }

    public void removeAllDays() {
        Days = EnumSet.noneOf(DaysOfTheWeek.class);
    }

    public void setNumPrescriptions(int numPrescriptions) {
        mNumPrescriptions = numPrescriptions;
    }

    public void setTime(int hour, int minute) {
        Hour = hour;
        Minute = minute;
    }

	@Override
	public int compareTo(ReminderTime another) {
		// Example: 9:15 against 9:40 gives -25, and 10:00 against 9:40 gives 1. Reminders at the
		// same time on different days compare as 0.
		if (another.getHour() == this.Hour){
			return this.Minute - another.getMinute();
		} else {
			return this.Hour - another.getHour();
		}
	}

}
