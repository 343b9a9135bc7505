package com.zaltefen.cyberscript;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

    /**
     * Local midnight of the same day in the default time zone: 14:35:12.250 becomes 00:00:00.000.
     */
    public static Date stripHoursAndDown(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(stripMinutesAndDown(date));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return cal.getTime();
    }

    /**
     * Zeroes minutes, seconds and milliseconds but keeps the hour: 14:35:12.250 becomes
     * 14:00:00.000.
     */
    public static Date stripMinutesAndDown(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Calendar days from one date to the other (Monday to Thursday is 3), whatever the times of
     * day; a DST change between them does not shift the count.
     */
    public static int daysBetween(Date from, Date to) {
        return (int) (dayNumber(to) - dayNumber(from));
    }

    // The local calendar date as a day count, taken in UTC where every day is 24 hours long.
    private static long dayNumber(Date date) {
        Calendar local = Calendar.getInstance();
        local.setTime(date);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Clearing first leaves exactly midnight UTC, so the millis divide evenly by a day. This
        // also holds before 1970, where a remainder would round towards zero.
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis() / (24L * 60 * 60 * 1000);
    }
}
