/*
 * Represents a point in the week as day, hour and minute with value equality, an ordering and a
 * display string. compareTo sorts by day, then hour, then minute.
 */
package com.zaltefen.cyberscript.models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ScheduleTime implements Comparable<ScheduleTime>, Serializable {

    public static final long serialVersionUID = 7858827068712307941L;
    public int day;
    public int hour;
    public int minute;

    public ScheduleTime(int day, int hour, int minute) {
        this.day = day;
        this.hour = hour;
        this.minute = minute;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScheduleTime)) return false;
        ScheduleTime st = (ScheduleTime) o;
        if (st.hour == hour && st.minute == minute && st.day == day)
            return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Counts minutes from the start of day 0. Example: day 2 at 14:30 gives (2*24+14)*60+30 =
        // 3750. The value is unique while hour < 24 and minute < 60.
        return (day * 24 + hour) * 60 + minute;
    }

    public String toDisplayTime() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // The unpadded "h" shows 14:05 as "2:05 PM". Only the time of day is shown, never the day.
        return new SimpleDateFormat("h:mm a",Locale.US).format(c.getTime());
    }

    @Override
    public int compareTo(ScheduleTime another) {
        if (another.day != day) {
            return day - another.day;
        } else if (another.hour != hour) {
            return hour - another.hour;
        } else {
            return minute - another.minute;
        }
    }
}
