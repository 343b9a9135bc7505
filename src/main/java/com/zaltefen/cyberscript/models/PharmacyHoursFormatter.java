package com.zaltefen.cyberscript.models;

import android.content.Context;
import android.util.Log;

import com.zaltefen.cyberscript.activities.base;
import com.yalehealth.cyberscript.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Turns a pharmacy's per-day open and close slot strings into display text. Slots are half-hour
 * indexes from midnight, so 0 is 12:00 AM and 17 is 8:30 AM.
 */
public class PharmacyHoursFormatter {

    public List<DailyPharmacyHours> dailyHours;

    // Constructor
    public PharmacyHoursFormatter(CsPharmacy pharmacy) {
        // Create a DailyPharmacyHours for each day of the week
        DailyPharmacyHours sunHours = new DailyPharmacyHours(DaysOfTheWeek.SUN, pharmacy.SunOpenTime, pharmacy.SunCloseTime);
        DailyPharmacyHours monHours = new DailyPharmacyHours(DaysOfTheWeek.MON, pharmacy.MonOpenTime,pharmacy.MonCloseTime);
        DailyPharmacyHours tueHours = new DailyPharmacyHours(DaysOfTheWeek.TUE, pharmacy.TueOpenTime,pharmacy.TueCloseTime);
        DailyPharmacyHours wedHours = new DailyPharmacyHours(DaysOfTheWeek.WED, pharmacy.WedOpenTime,pharmacy.WedCloseTime);
        DailyPharmacyHours thuHours = new DailyPharmacyHours(DaysOfTheWeek.THU, pharmacy.ThuOpenTime,pharmacy.ThuCloseTime);
        DailyPharmacyHours friHours = new DailyPharmacyHours(DaysOfTheWeek.FRI, pharmacy.FriOpenTime,pharmacy.FriCloseTime);
        DailyPharmacyHours satHours = new DailyPharmacyHours(DaysOfTheWeek.SAT, pharmacy.SatOpenTime,pharmacy.SatCloseTime);

        // Order must stay Sunday through Saturday so that position matches Calendar.DAY_OF_WEEK
        // minus one, which dailyHoursStartingAt relies on.
        dailyHours = new ArrayList<DailyPharmacyHours>();
        dailyHours.add(sunHours);
        dailyHours.add(monHours);
        dailyHours.add(tueHours);
        dailyHours.add(wedHours);
        dailyHours.add(thuHours);
        dailyHours.add(friHours);
        dailyHours.add(satHours);
    }

    /******************
     Access methods
     ******************/
    public String todaysHours(Context context) {

        // Determine the current day and time, and get the list of daily hours starting
        // with the current day
        Calendar now = Calendar.getInstance();
        List<DailyPharmacyHours> daysList = dailyHoursStartingAt(now);
        DailyPharmacyHours todaysHours = daysList.get(0);
        // Get current time as an index
        int currentTime =  (now.get(Calendar.HOUR_OF_DAY) * 2) + (now.get(Calendar.MINUTE) / 30);

        // If before todays start time, established that we're closed for the day and return
        if (currentTime < todaysHours.getOpenIndex(todaysHours)
            && todaysHours.getOpenIndex(todaysHours) < 48) {
            return base.MsgOvr.getString(context,R.string.closedUntil) +
                            " " +
                            formatTimeSlot(todaysHours.getOpenIndex(todaysHours)) +
                            " " +
                            base.MsgOvr.getString(context, R.string.today);
        }
        // If we're within normal hours, return the closing time
        else if (currentTime >= todaysHours.getOpenIndex(todaysHours) && currentTime < todaysHours.getCloseIndex(todaysHours)) {
            return base.MsgOvr.getString(context,R.string.openUntil) +
                    " " +
                    formatTimeSlot(todaysHours.getCloseIndex(todaysHours)) +
                    " " +
                    base.MsgOvr.getString(context, R.string.today);
        }

        // If we're after todays closing time (first two conditions now failed),
        // search for the next open day
        else {
            DailyPharmacyHours nextOpenDay = null;
            // Starts at 1 because position 0 is today, already handled above; the search covers
            // the next six days and then today's weekday next week.
            for (int i= 1; i <= daysList.size(); i++) {
                DailyPharmacyHours nextOpenSearchDay = daysList.get(i % daysList.size());
                // Indexes of 48 and above (98, 99) mark days without regular hours.
                // Take the first day with a real opening time.
                if (nextOpenSearchDay.getOpenIndex(nextOpenSearchDay) < 48) {
                    nextOpenDay = nextOpenSearchDay;
                    break;
                }
            }

            // No day in the coming week has a real opening time
            if (nextOpenDay == null) {
                return base.MsgOvr.getString(context,R.string.R10003);
            }

            // Let the user know the next time we open
            return base.MsgOvr.getString(context, R.string.closedUntil) +
                      " " +
                      formatTimeSlot(nextOpenDay.getOpenIndex(nextOpenDay)) +
                      " " +
                      localizedDayName(nextOpenDay.getDay(nextOpenDay), context);
        }
    }

    public String weeklyHours(Context context) {
        // Determine the current day and time, and get the list of daily hours starting
        // with the current day
        Calendar now = Calendar.getInstance();

        List<DailyPharmacyHours> daysList = dailyHoursStartingAt(now);
        StringBuilder dailyStringBuilder = new StringBuilder();
        for (DailyPharmacyHours day: daysList) {
            dailyStringBuilder.append(day.toDayString(context));
            dailyStringBuilder.append(" : ");
            dailyStringBuilder.append(day.toTimeString(context));
            dailyStringBuilder.append("<br>");
        }
        return dailyStringBuilder.toString();
    }

    /**
     * Returns all seven days rotated so today comes first; a Wednesday gives Wed, Thu, Fri, Sat,
     * Sun, Mon, Tue.
     */
    public List<DailyPharmacyHours> dailyHoursStartingAt(Calendar today) {

        List<DailyPharmacyHours> daysList = new ArrayList<DailyPharmacyHours>();

        // Get index of today (zero indexed)
        int todayIndex = today.get(Calendar.DAY_OF_WEEK) - 1;
        // Add all days starting with today up to Saturday (6). This works because the DailyPharmacyHours
        // list is also arranged by day index
        for (int i = todayIndex; i < 7; i++) {
            daysList.add(dailyHours.get(i));
        }
        // Starting back at Sunday (0), add all days up to (but not including) todays
        // index. This allows us to wrap weeks properly
        for (int i = 0; i < todayIndex; i++) {
            daysList.add(dailyHours.get(i));
        }
        return daysList;
    }

    public static String dayNameFor(DaysOfTheWeek day, Context context) {
        return localizedDayName(day, context);
    }

    public static String localizedDayName(DaysOfTheWeek day, Context context) {
        switch (day) {
            case SUN:
                return(base.MsgOvr.getString(context,R.string.R10022));
            case MON:
                return(base.MsgOvr.getString(context,R.string.R10023));
            case TUE:
                return(base.MsgOvr.getString(context,R.string.R10024));
            case WED:
                return(base.MsgOvr.getString(context,R.string.R10025));
            case THU:
                return(base.MsgOvr.getString(context,R.string.R10026));
            case FRI:
                return(base.MsgOvr.getString(context,R.string.R10027));
            case SAT:
                return(base.MsgOvr.getString(context,R.string.R10028));
            default:
                // Unreachable while the enum has only the seven days; an added constant would show
                // as an empty name.
                return("");
        }
    }

    public static String timeSlotLabel(int timeSlotIndex) {
        return formatTimeSlot(timeSlotIndex);
    }

    /**
     * Slot 0 gives 12:00 AM and slot 27 gives 1:30 PM. The US locale keeps the AM/PM marker in
     * English whatever the device locale.
     */
    public static String formatTimeSlot(int timeSlotIndex) {
        int hour = timeSlotIndex / 2;
        int minute = (timeSlotIndex % 2 == 0) ? 0 : 30;
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute reach the output, so the placeholder date does not matter.
        calendar.set(0,0,0, hour, minute);
        DateFormat formatter = new SimpleDateFormat("h:mm aa", Locale.US);
        return formatter.format(calendar.getTime());
    }

    /****************************
    DailyPharmacyHours
     ****************************/
    public class DailyPharmacyHours {
        public DaysOfTheWeek day;
        public int openIndex;
        public int closeIndex;

        /**
         * Open and close are parsed as slot indexes. Any unparsable value marks the whole day with
         * open index 99, which shows the closed text; close then keeps its default of 0.
         */
        public DailyPharmacyHours(DaysOfTheWeek day, String open, String close) {
            this.day = day;
            try {
                this.openIndex = Integer.parseInt(open);
                this.closeIndex = Integer.parseInt(close);
            } catch (NumberFormatException e) {
                Log.e("CyberScript", "Failed to parse pharmacy hour.", e);
                this.openIndex = 99;
            }
        }

        public int getOpenIndex(DailyPharmacyHours thisPharmacyHour) {
            return thisPharmacyHour.openIndex;
        }
        public int getCloseIndex(DailyPharmacyHours thisPharmacyHour) {
            return thisPharmacyHour.closeIndex;
        }
        public DaysOfTheWeek getDay(DailyPharmacyHours thisPharmacyHour) { return thisPharmacyHour.day; }
        public DaysOfTheWeek GetDayOfWeek() {
            return day;
        }
        public String toTimeString(Context context) {
            // 99 and 98 are sentinel open indexes for days without regular hours, each with its
            // own message, and are never formatted as times.
            if (this.openIndex == 99) {
                return (base.MsgOvr.getString(context,R.string.R10003));
            } else if (this.openIndex == 98) {
                return (base.MsgOvr.getString(context,R.string.R10002));
            } else {
                return PharmacyHoursFormatter.timeSlotLabel(this.openIndex) + " - " + PharmacyHoursFormatter.timeSlotLabel(this.closeIndex);
            }
        }
        public String toDayString(Context context) {
            return PharmacyHoursFormatter.dayNameFor(this.day, context);
        }
    }
}
