/*
 * Tests the app's rule code without opening screens: input validators, counting calendar days,
 * expanding dose schedules, message overrides loaded from the server, and failed HTTP requests.
 * Each test runs with the default time zone set to one that has daylight saving, and the dates
 * built by at() fall on both sides of its spring and autumn clock changes. Because it extends
 * AppTest, the pharmacy test server is started and reset before each test and can be given data,
 * as the override test does.
 */
package com.zaltefen.cyberscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.yalehealth.cyberscript.R;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.DosageSchedule;
import com.zaltefen.cyberscript.models.DosageSchedule.ScheduleType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

public class CoreRulesTest extends AppTest {
    /**
     * Restored after each test so other test classes see the default zone they started with.
     */
    private TimeZone savedZone;

    @Before
    public void useZoneWithDst() {
        savedZone = TimeZone.getDefault();
        // US Eastern time changes its clocks in March and November, and the days the tests cross
        // include both change days.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void phoneNumbersAreAcceptedRawOrAsTheAppFormatsThem() {
        // The raw ten digits and the app's own formatted version of them both pass both checks.
        for (String ok : new String[] {"2035550100", base.FormatPhoneNum("2035550100")})
            assertTrue(ok, Validator.validate10DigitPhoneNum(ok) && Validator.validatePhoneNum(ok));
        // Seven digits pass the general check but fail the ten-digit one, in both raw and
        // formatted form.
        for (String ok : new String[] {"5550100", base.FormatPhoneNum("5550100")})
            assertTrue(ok, Validator.validatePhoneNum(ok) && !Validator.validate10DigitPhoneNum(ok));
        // Covers empty, eight digits, eleven digits, letter O in place of zeros, and nine digits.
        for (String bad : new String[] {"", "55501000", "20355501001", "(203)555-01OO", "203555010"})
            assertFalse(bad, Validator.validatePhoneNum(bad) || Validator.validate10DigitPhoneNum(bad));
    }

    @Test
    public void fieldRulesForEmailPasswordCodeAndZip() {
        assertTrue(Validator.validateEmail("jane.doe@example.org"));
        for (String bad : new String[] {"", "jane.doe", "jane@", "@example.org"})
            assertFalse(bad, Validator.validateEmail(bad));
        // Any non-empty password passes.
        assertTrue(Validator.validatePassword("x"));
        assertFalse(Validator.validatePassword(""));
        assertTrue(Validator.validateLast4Digits("0142"));
        for (String bad : new String[] {"142", "01423", "01a2", ""})
            assertFalse(bad, Validator.validateLast4Digits(bad));
        // Five digits, or five digits plus a dash and four more.
        assertTrue(Validator.validateZipCode("06510") && Validator.validateZipCode("06510-1234"));
        for (String bad : new String[] {"0651", "06510-12", "ABCDE", "065101"})
            assertFalse(bad, Validator.validateZipCode(bad));
    }

    @Test
    public void daysBetweenCountsCalendarDaysAcrossDstChanges() {
        // Counts calendar-day boundaries, not 24-hour spans: from 18:00 to 06:00 two and a half
        // days later is 60 hours, yet the answer is 3.
        assertEquals(3, DateUtil.daysBetween(at(2024, 3, 4, 18, 0), at(2024, 3, 7, 6, 0)));
        // Midnight to midnight across the spring change is only 47 hours, and whole 24-hour units
        // would give 1, yet the answer is 2.
        assertEquals(2, DateUtil.daysBetween(at(2024, 3, 9, 0, 0), at(2024, 3, 11, 0, 0)));
        // Only three hours pass from 23:30 to 03:30 across the spring change, but midnight is
        // crossed once, so the answer is 1.
        assertEquals(1, DateUtil.daysBetween(at(2024, 3, 9, 23, 30), at(2024, 3, 10, 3, 30)));
        // The autumn change day lasts 25 hours and still counts as one day.
        assertEquals(1, DateUtil.daysBetween(at(2024, 11, 3, 0, 0), at(2024, 11, 4, 0, 0)));
        // Drops the time of day to midnight, even on the 23-hour day.
        assertEquals(at(2024, 3, 10, 0, 0), DateUtil.stripHoursAndDown(at(2024, 3, 10, 15, 45)));
    }

    @Test
    public void customScheduleCycleDaysFollowTheCalendarAcrossDst() {
        // The asserts show that custom day 1 is the start day and every third day after it, and
        // day 2 is the day after those. Starting on day 4 at 15:00, 7:00 falls on days 7, 10 and
        // 13, and 0:30 on days 8, 11 and 14. Day 4's own 7:00 comes before the start, so it is not
        // listed.
        DosageSchedule s = new DosageSchedule(ScheduleType.Custom, at(2024, 3, 4, 15, 0));
        s.setPeriod(3);
        s.addCustomTime(1, 7, 0);
        s.addCustomTime(2, 0, 30);
        assertTrue(s.containsFireDate(at(2024, 3, 7, 7, 0)));
        // Day 7 is a cycle day 1, which has only the 7:00 time.
        assertFalse(s.containsFireDate(at(2024, 3, 7, 0, 30)));
        // From day 4 at midnight to day 11 at 0:30 is 167.5 hours across the spring change, which
        // 24-hour units would count as 6 days, making it cycle day 1. Counting calendar days gives
        // 7, so it stays cycle day 2.
        assertTrue(s.containsFireDate(at(2024, 3, 11, 0, 30)));
        // A match needs the exact minute.
        assertFalse(s.containsFireDate(at(2024, 3, 11, 0, 31)));
        // The window's start at 0:00 on day 8 lets 0:30 that day in. The dates come back in time
        // order, mixing both cycle days.
        assertEquals(Arrays.asList(at(2024, 3, 8, 0, 30), at(2024, 3, 10, 7, 0), at(2024, 3, 11, 0, 30),
                        at(2024, 3, 13, 7, 0), at(2024, 3, 14, 0, 30)),
                s.getFireDates(at(2024, 3, 8, 0, 0), at(2024, 3, 15, 0, 0)));
        // The window's last day keeps its times before the window's end, after a later time the day before.
        assertEquals(Arrays.asList(at(2024, 3, 13, 7, 0), at(2024, 3, 14, 0, 30)),
                s.getFireDates(at(2024, 3, 12, 0, 0), at(2024, 3, 14, 5, 0)));
    }

    @Test
    public void dailyAndMonthlySchedulesKeepToTheirDays() {
        // With a single 8:00 time, a window from 8:00 to 8:00 two days later yields only the
        // middle day. So a time equal to either end of the window is left out, and the spring
        // change on that middle day does not shift it.
        DosageSchedule daily = new DosageSchedule(ScheduleType.Daily, at(2024, 3, 1, 12, 0));
        daily.addDailyTime(8, 0);
        assertEquals(Arrays.asList(at(2024, 3, 10, 8, 0)), daily.getFireDates(at(2024, 3, 9, 8, 0), at(2024, 3, 11, 8, 0)));
        daily.addDailyTime(20, 0);
        // With two times a day, a window from 14:23 to 14:23 two days later gives four dates, in
        // order across days.
        assertEquals(Arrays.asList(at(2024, 3, 4, 20, 0), at(2024, 3, 5, 8, 0), at(2024, 3, 5, 20, 0), at(2024, 3, 6, 8, 0)),
                daily.getFireDates(at(2024, 3, 4, 14, 23), at(2024, 3, 6, 14, 23)));
        DosageSchedule monthly = new DosageSchedule(ScheduleType.Monthly, at(2024, 3, 1, 0, 0));
        monthly.addMonthlyTime(31, 8, 0);
        // Day 31 fires only in months that have one: April is skipped, not moved to its 30th.
        assertEquals(Arrays.asList(at(2024, 3, 31, 8, 0), at(2024, 5, 31, 8, 0)),
                monthly.getFireDates(at(2024, 3, 1, 0, 0), at(2024, 6, 1, 0, 0)));
        monthly.addMonthlyTime(30, 20, 0);
        // The day-30 time at 20:00 comes before the day-31 time at 8:00, and the 12:00 end keeps
        // the day-31 time.
        assertEquals(Arrays.asList(at(2024, 3, 30, 20, 0), at(2024, 3, 31, 8, 0)),
                monthly.getFireDates(at(2024, 3, 30, 0, 0), at(2024, 3, 31, 12, 0)));
        // An inactive schedule has no fire dates, and no date matches it.
        monthly.setActive(false);
        assertTrue(monthly.getFireDates(at(2024, 3, 1, 0, 0), at(2024, 6, 1, 0, 0)).isEmpty());
        assertFalse(monthly.containsFireDate(at(2024, 5, 31, 8, 0)));
    }

    @Test
    public void messageOverridesReplaceResourcesByEntryName() {
        Context context = RuntimeEnvironment.getApplication();
        // Before Load, overrides fall back to the app's own strings.
        MsgOverride ovr = new MsgOverride();
        assertEquals(context.getString(R.string.login_failed), ovr.getString(context, R.string.login_failed));

        // Entries are keyed by the resource's entry name. The empty value set for R10006 checks
        // that an empty override replaces the text rather than falling back.
        server.data.messages.get("").put("login_failed", "Try again, please.");
        server.data.messages.get("").put("R10006", "");
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        // Load finishes asynchronously and passes a success flag to the callback. waitUntil keeps
        // running the main looper until the flag arrives.
        ovr.Load(context, loaded::set);
        waitUntil("the message table", () -> loaded.get() != null);
        assertTrue(loaded.get());
        assertEquals("Try again, please.", ovr.getString(context, R.string.login_failed));
        assertEquals("", ovr.getString(context, R.string.R10006));
        // Names missing from the table keep the app's own text.
        assertEquals(context.getString(R.string.Loading), ovr.getString(context, R.string.Loading));
    }

    @Test
    public void aFailedRequestGivesAnEmptyAnswer() {
        HttpObj http = new HttpObj();
        String base = RuntimeEnvironment.getApplication().getString(R.string._URLBase);
        // One request goes to a page the server lacks and one to a port with nothing listening;
        // both come back as an empty string rather than an exception.
        assertEquals("", http.transmitRequest(base + "NoSuchPage.aspx", "<Lookup_Req/>"));
        assertEquals("", http.transmitRequest("http://localhost:1/XMLTrans.aspx", "<Lookup_Req/>"));
    }

    /**
     * Month is 1-based here and turned into Calendar's 0-based month. clear() zeroes the seconds
     * and milliseconds, so equal arguments give equal Dates. The zone used is the default at call
     * time, set before each test.
     */
    private static Date at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTime();
    }
}
