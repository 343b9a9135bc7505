/*
 * Robolectric tests of medication reminder schedules, from setting one up on RxInfo to the alarms
 * and notifications it produces and the copy kept on the test server. Setup walks a chain of
 * screens: RxInfo, ReminderSetup, then either DailyScheduleSetup or SelectSchedulePeriod,
 * PeriodScheduleSetup and SelectScheduleStartDate. passBack returns each finished screen's result
 * to the screen that started it, innermost screen first. Checks read RxInfo's texts, the alarms
 * held by the shadow AlarmManager, the notifications posted after one alarm fires, and the
 * schedule stored under the user's SchedulesInfo parameter. Other tests seed schedules straight
 * into that parameter, then check that sign-in, a boot broadcast or a fresh-process reset arms the
 * expected alarms.
 */
package com.zaltefen.cyberscript.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.yalehealth.cyberscript.R;
import com.zaltefen.cyberscript.AccountMgr;
import com.zaltefen.cyberscript.AppTest;
import com.zaltefen.cyberscript.GsonSerializer;
import com.zaltefen.cyberscript.Scheduler;
import com.zaltefen.cyberscript.UserSchedules;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CUser;
import com.zaltefen.cyberscript.models.DosageSchedule;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pharmacyserver.AccountData;

public class ScheduleTest extends AppTest {
    /**
     * Prescription number on the default account that most of these tests set reminders for.
     */
    private static final String RX = "6000002";

    @Test
    public void newDailyScheduleComesBackToRxInfoArmsAWeekOfAlarmsAndNotifies() {
        RxInfo rx = openRxInfo();
        assertEquals("No schedule set", scheduleText(rx));
        click(rx.findViewById(R.id.RxInfo_ReminderBtn));
        // Without the HideDosageDisclaimer setting, the reminder button first asks for consent.
        // Agreeing opens ReminderSetup for this prescription.
        AlertDialog consent = (AlertDialog) waitForDialog();
        assertTrue(texts(consent).toString().contains("Do you agree?"));
        click(consent.getButton(AlertDialog.BUTTON_POSITIVE));
        ReminderSetup setup = follow(rx, ReminderSetup.class);
        assertEquals(RX, ((CPrescription) setup.getIntent().getSerializableExtra("Prescription")).RxNumber);

        click(setup.findViewById(R.id.reminderSetup_dailyBtn));
        DailyScheduleSetup daily = follow(setup, DailyScheduleSetup.class);
        click(daily.findViewById(R.id.dailyScheduleSetup_doneBtn));
        // Pressing done with an empty list is refused with a toast.
        assertEquals("Please add at least one time.", ShadowToast.getTextOfLatestToast());
        addDailyTime(daily, 8, 30);
        // Adding the same 8:30 twice is refused, which leaves one time in the list.
        addDailyTime(daily, 8, 30);
        assertEquals("This time is already in the list.", ShadowToast.getTextOfLatestToast());
        // The list's last row is the add-time entry that addDailyTime clicks, so the number of
        // times is the count minus one; here 2 - 1 = 1.
        assertEquals(1, ((ListView) daily.findViewById(R.id.dailyScheduleSetup_timesList)).getAdapter().getCount() - 1);
        click(daily.findViewById(R.id.dailyScheduleSetup_doneBtn));
        // Results go back innermost first: the daily setup to ReminderSetup, then ReminderSetup to
        // RxInfo.
        passBack(daily, setup);
        passBack(setup, rx);

        assertEquals("Daily", scheduleText(rx));
        assertEquals("Edit Schedule", ((TextView) rx.findViewById(R.id.RxInfo_ReminderBtn)).getText().toString());
        assertEquals("Suspend", ((TextView) rx.findViewById(R.id.RxInfo_SuspendReminderBtn)).getText().toString());
        List<ScheduledAlarm> alarms = alarms();
        // One daily time gives seven alarms, each of them at 8:30.
        assertEquals(7, alarms.size());
        for (ScheduledAlarm a : alarms)
            assertTime(a, 8, 30);
        // The server copy is saved asynchronously, so the test polls until a Daily schedule
        // appears.
        waitUntil("the schedule saved on the server", () -> storedSchedule() != null
                && storedSchedule().getType() == DosageSchedule.ScheduleType.Daily);

        // Firing the first alarm posts one notification, and its title counts the single reminder
        // that is due.
        shadowOf(alarmManager()).fireAlarm(alarms.get(0));
        idle();
        List<Notification> posted = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("1 medication reminder", shadowOf(posted.get(0)).getContentTitle().toString());
    }

    @Test
    public void newMonthlyScheduleBuiltOnTheGridComesBackToRxInfo() {
        // With the disclaimer hidden, the reminder button goes straight to ReminderSetup without
        // the consent dialog.
        server.data.setSetting("HideDosageDisclaimer", "Y");
        RxInfo rx = openRxInfo();
        click(rx.findViewById(R.id.RxInfo_ReminderBtn));
        ReminderSetup setup = follow(rx, ReminderSetup.class);
        click(setup.findViewById(R.id.reminderSetup_periodBtn));
        SelectSchedulePeriod period = follow(setup, SelectSchedulePeriod.class);
        click(period.findViewById(R.id.selectPeriod_continueBtn));
        // The period screen refuses to continue with no choice made, then refuses 1000 in the
        // other-period field. Monthly is then accepted.
        assertEquals("Please choose a schedule.", ShadowToast.getTextOfLatestToast());
        click(period.findViewById(R.id.selectPeriod_otherRadioBtn));
        ((EditText) period.findViewById(R.id.selectPeriod_otherPeriodField)).setText("1000");
        click(period.findViewById(R.id.selectPeriod_continueBtn));
        assertEquals("Please enter a valid number of days.", ShadowToast.getTextOfLatestToast());
        click(period.findViewById(R.id.selectPeriod_monthlyRadioBtn));
        click(period.findViewById(R.id.selectPeriod_continueBtn));
        PeriodScheduleSetup grid = follow(period, PeriodScheduleSetup.class);
        // The grid opens with a dialog that must be accepted before the cells can be used.
        click(((AlertDialog) waitForDialog()).getButton(AlertDialog.BUTTON_POSITIVE));

        click(grid.findViewById(R.id.periodSetup_addTimeBtn));
        // Adding a time needs a selected day, and continuing needs at least one time.
        assertEquals("Please select at least one day.", ShadowToast.getTextOfLatestToast());
        click(grid.findViewById(R.id.periodSetup_continueBtn));
        assertEquals("Please add at least one time.", ShadowToast.getTextOfLatestToast());
        // The days of the month two and three days from now: on the 10th these are 12 and 13, and
        // on the 30th of a 31-day month they wrap to 1 and 2.
        int day = dayOfMonthIn(2), nextDay = dayOfMonthIn(3);
        click(cell(grid, day));
        click(cell(grid, nextDay));
        click(grid.findViewById(R.id.periodSetup_addTimeBtn));
        // The picked 9:15 is added to both selected cells.
        pickTime(9, 15);
        assertTrue(texts(cell(grid, day)).contains("9:15 AM"));
        assertTrue(texts(cell(grid, nextDay)).contains("9:15 AM"));
        // Clicking the time chip in a cell removes it from that cell only, so only the first day
        // keeps 9:15.
        click(((ViewGroup) cell(grid, nextDay).findViewById(R.id.scheduleGridItem_times)).getChildAt(0));
        assertFalse(texts(cell(grid, nextDay)).contains("9:15 AM"));
        click(grid.findViewById(R.id.periodSetup_continueBtn));
        SelectScheduleStartDate start = follow(grid, SelectScheduleStartDate.class);
        // Done on the start-date screen finishes it, and the four results are then handed back one
        // level at a time.
        click(start.findViewById(R.id.selectStartDate_doneBtn));
        passBack(start, grid);
        passBack(grid, period);
        passBack(period, setup);
        passBack(setup, rx);

        assertEquals("Monthly", scheduleText(rx));
        List<ScheduledAlarm> alarms = alarms();
        // One remaining time on one day of the month gives a single alarm, on that day at 9:15.
        assertEquals(1, alarms.size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.get(0).getTriggerAtMs());
        assertEquals(day, at.get(Calendar.DAY_OF_MONTH));
        assertTime(alarms.get(0), 9, 15);
        waitUntil("the schedule saved on the server", () -> storedSchedule() != null
                && storedSchedule().getType() == DosageSchedule.ScheduleType.Monthly);
    }

    @Test
    public void periodGridSelectsAllUndoesAndClears() {
        signIn("jane", "Harbor2024");
        // The grid is launched directly with a ScheduleType extra of 2 and the signed-in user's
        // prescription. The schedule it builds is Custom with a period of 2, shown as the two
        // cells labelled 1 and 2.
        PeriodScheduleSetup grid = launch(PeriodScheduleSetup.class, new Intent(RuntimeEnvironment.getApplication(),
                PeriodScheduleSetup.class).putExtra("ScheduleType", 2).putExtra("Prescription", base.user.getPrescriptionForNumber(RX)));
        click(((AlertDialog) waitForDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // The select button picks every cell, so 10:00 lands on both. Removing it from cell 2
        // gives the first expected text.
        click(grid.findViewById(R.id.periodSetup_selectBtn));
        click(grid.findViewById(R.id.periodSetup_addTimeBtn));
        pickTime(10, 0);
        click(((ViewGroup) cell(grid, 2).findViewById(R.id.scheduleGridItem_times)).getChildAt(0));
        assertEquals("[1, 10:00 AM, 2]", texts(grid.findViewById(R.id.periodSetup_gridView)).toString());
        // Each undo reverses one step: the first undoes the removal from cell 2, the second undoes
        // the addition to both cells.
        click(grid.findViewById(R.id.periodSetup_undoBtn));
        assertEquals("[1, 10:00 AM, 2, 10:00 AM]", texts(grid.findViewById(R.id.periodSetup_gridView)).toString());
        click(grid.findViewById(R.id.periodSetup_undoBtn));
        assertEquals("[1, 2]", texts(grid.findViewById(R.id.periodSetup_gridView)).toString());

        click(grid.findViewById(R.id.periodSetup_addTimeBtn));
        pickTime(10, 0);
        // Clear asks for confirmation and then removes all times.
        click(grid.findViewById(R.id.periodSetup_clearBtn));
        click(((AlertDialog) waitForDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("[1, 2]", texts(grid.findViewById(R.id.periodSetup_gridView)).toString());
        // The select button alternates. This click leaves no day selected, so adding a time is
        // refused, and the next click selects every cell again.
        click(grid.findViewById(R.id.periodSetup_selectBtn));
        click(grid.findViewById(R.id.periodSetup_addTimeBtn));
        assertEquals("Please select at least one day.", ShadowToast.getTextOfLatestToast());

        click(grid.findViewById(R.id.periodSetup_selectBtn));
        click(grid.findViewById(R.id.periodSetup_addTimeBtn));
        pickTime(10, 0);
        click(grid.findViewById(R.id.periodSetup_continueBtn));
        // Continue starts the start-date screen, and the Schedule extra on that intent holds one
        // 10:00 time on each of the two days.
        DosageSchedule schedule = (DosageSchedule) waitForStart(grid).getSerializableExtra("Schedule");
        assertEquals(DosageSchedule.ScheduleType.Custom, schedule.getType());
        assertEquals(2, schedule.getPeriod());
        assertEquals(1, schedule.getTimesForDay(1).size());
        assertEquals(1, schedule.getTimesForDay(2).size());
    }

    @Test
    public void savedScheduleIsEditedSuspendedResumedAndDeletedOnRxInfo() {
        // A daily 7:45 schedule is seeded on the server, so signing in arms its alarms and RxInfo
        // shows it as Daily.
        saveDailySchedulesOnServer(7, 45, RX);
        RxInfo rx = openRxInfo();
        assertEquals("Daily", scheduleText(rx));
        int oneTimeADay = alarms().size();
        click(rx.findViewById(R.id.RxInfo_ReminderBtn));
        // For an existing daily schedule, the reminder button, after consent, opens
        // DailyScheduleSetup directly, preloaded with the saved time.
        click(((AlertDialog) waitForDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        DailyScheduleSetup edit = follow(rx, DailyScheduleSetup.class);
        assertTrue(texts(edit.findViewById(R.id.dailyScheduleSetup_timesList)).contains("7:45 AM"));
        addDailyTime(edit, 20, 0);
        click(edit.findViewById(R.id.dailyScheduleSetup_doneBtn));
        passBack(edit, rx);
        int twoTimesADay = alarms().size();
        // Adding 20:00 leaves more alarms than the schedule with one time had.
        assertTrue(twoTimesADay > oneTimeADay);

        // Suspend cancels every alarm and marks the schedule inactive on the server. Resume
        // restores exactly the count from before.
        click(rx.findViewById(R.id.RxInfo_SuspendReminderBtn));
        assertEquals("Daily (suspended)", scheduleText(rx));
        assertEquals("Resume", ((TextView) rx.findViewById(R.id.RxInfo_SuspendReminderBtn)).getText().toString());
        assertEquals(0, alarms().size());
        waitUntil("the suspension saved on the server", () -> !storedSchedule().isActive());
        click(rx.findViewById(R.id.RxInfo_SuspendReminderBtn));
        assertEquals("Daily", scheduleText(rx));
        assertEquals(twoTimesADay, alarms().size());

        // Delete asks for confirmation. It then resets the text, hides the delete button, cancels
        // all alarms and removes the server copy.
        click(rx.findViewById(R.id.RxInfo_DeleteReminderBtn));
        click(((AlertDialog) waitForDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("No schedule set", scheduleText(rx));
        assertEquals(View.INVISIBLE, rx.findViewById(R.id.RxInfo_DeleteReminderBtn).getVisibility());
        assertEquals(0, alarms().size());
        waitUntil("the deletion saved on the server", () -> storedSchedule() == null);
    }

    @Test
    public void loginArmsOneAlarmPerSharedTimeAndARebootRebuildsThem() {
        // Both prescriptions share 21:00, yet sign-in arms seven alarms rather than fourteen.
        saveDailySchedulesOnServer(21, 0, RX, "6000001");
        signIn("jane", "Harbor2024");
        assertEquals(7, alarms().size());
        for (ScheduledAlarm a : alarms())
            alarmManager().cancel(a.operation);
        assertEquals(0, alarms().size());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(7, alarms().size());
        assertTime(alarms().get(0), 21, 0);
        // Firing one shared alarm gives a single notification that counts both prescriptions.
        shadowOf(alarmManager()).fireAlarm(alarms().get(0));
        idle();
        assertEquals("2 medication reminders", shadowOf(shadowOf(notificationManager()).getAllNotifications().get(0)).getContentTitle().toString());
    }

    @Test
    public void eachSavedUsersAlarmsStayAndANewProcessCancelsTheOldOnes() {
        // The default account gets 21:00 on RX and the other account gets 8:00 on its own
        // prescription. Signing both in, with a reset between them, keeps fourteen alarms, and a
        // boot broadcast leaves the same fourteen.
        saveDailySchedulesOnServer(21, 0, RX);
        saveDailySchedulesOnServer(storedUser("jsmith"), 8, 0, "6100001");
        signIn("jane", "Harbor2024");
        newProcess();
        signIn("jsmith", "Hamden1960");
        assertEquals(14, alarms().size());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(14, alarms().size());

        storedUser().UserParams.remove("SchedulesInfo");   // jane's schedule deleted elsewhere
        // Once the default account's schedule is gone from the server, a reset and sign-in leave
        // only the seven 8:00 alarms of the other account.
        newProcess();
        signIn("jane", "Harbor2024");
        assertEquals(7, alarms().size());
        for (ScheduledAlarm a : alarms())
            assertTime(a, 8, 0);
    }

    /**
     * Clears the static signed-in user and sets the alarm id counter back to 1, so the next
     * sign-in starts as a new process would. Alarms already held by the shadow AlarmManager stay.
     */
    private static void newProcess() {
        base.user = null;
        AccountMgr.currentUser = null;
        Scheduler.alarmId = 1;
    }

    private static void saveDailySchedulesOnServer(int hour, int minute, String... rxNumbers) {
        saveDailySchedulesOnServer(storedUser(), hour, minute, rxNumbers);
    }

    /**
     * Builds one Daily schedule per prescription number, each starting now with the given time,
     * named by its number and mapped to itself. The JSON is stored under the user's SchedulesInfo
     * parameter and replaces any earlier value.
     */
    private static void saveDailySchedulesOnServer(CUser user, int hour, int minute, String... rxNumbers) {
        UserSchedules saved = new UserSchedules();
        for (String rxNumber : rxNumbers) {
            DosageSchedule daily = new DosageSchedule(DosageSchedule.ScheduleType.Daily, new Date());
            daily.addDailyTime(hour, minute);
            daily.setScheduleName(rxNumber);
            saved.Schedules.add(daily);
            saved.ScheduleNamesToRxNumbers.put(rxNumber, rxNumber);
        }
        user.UserParams.put("SchedulesInfo", GsonSerializer.toJson(saved));
    }

    private static RxInfo openRxInfo() {
        signIn("jane", "Harbor2024");
        return launch(RxInfo.class, new Intent(RuntimeEnvironment.getApplication(), RxInfo.class)
                .putExtra(RxInfo.PRESCRIPTION_NUMBER_KEY, RX));
    }

    /** Hands a finished screen's result to the screen that started it for result. */
    private static void passBack(Activity child, Activity parent) {
        // The child must have finished, or it has no result to hand back yet.
        assertTrue(child.getClass().getSimpleName() + " finished", child.isFinishing());
        // The parent receives the child's result code and data as the result for the child's
        // starting intent.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    private static void addDailyTime(DailyScheduleSetup daily, int hour, int minute) {
        ListView list = daily.findViewById(R.id.dailyScheduleSetup_timesList);
        // The last adapter position is the add-time row. ListView children cover only the visible
        // rows, so the child index subtracts the first visible position.
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getChildAt(last - list.getFirstVisiblePosition()), last, last);
        // idle() lets the click open the time picker before pickTime looks for it.
        idle();
        pickTime(hour, minute);
    }

    /**
     * Takes an hour from 0 to 23 and a minute, sets them on the open TimePickerDialog and
     * confirms.
     */
    private static void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) waitForDialog();
        picker.updateTime(hour, minute);
        click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static View cell(PeriodScheduleSetup grid, int day) {
        GridView view = grid.findViewById(R.id.periodSetup_gridView);
        // Grid days are 1-based while positions are 0-based. Selecting the position brings that
        // cell into view before its child index, the position minus the first visible position, is
        // taken.
        view.setSelection(day - 1);
        idle();
        return view.getChildAt(day - 1 - view.getFirstVisiblePosition());
    }

    /**
     * Returns the day of the month that falls the given number of days from now.
     */
    private static int dayOfMonthIn(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    private static String scheduleText(RxInfo rx) {
        return ((TextView) rx.findViewById(R.id.RxInfo_ScheduleName)).getText().toString();
    }

    private static CUser storedUser() {
        return storedUser("jane");
    }

    private static CUser storedUser(String username) {
        return AccountData.of(server.data).find(username).user;
    }

    private static DosageSchedule storedSchedule() {
        UserSchedules stored = storedUser().getSchedulesInfo();
        // Only the first stored schedule is checked. Null stands for either a missing
        // SchedulesInfo or an empty list.
        return stored == null || stored.Schedules.isEmpty() ? null : stored.Schedules.get(0);
    }

    private static void assertTime(ScheduledAlarm alarm, int hour, int minute) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Times are compared as minutes since midnight in the default time zone, so 8:30 gives
        // 510.
        assertEquals(hour * 60 + minute, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<ScheduledAlarm> alarms() {
        // The alarms still registered with the shadow AlarmManager; cancelled ones drop out of
        // this list.
        return shadowOf(alarmManager()).getScheduledAlarms();
    }
}
