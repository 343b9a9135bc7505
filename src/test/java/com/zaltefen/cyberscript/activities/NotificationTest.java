/*
 * Covers push and reminder notices under Robolectric: device registration at sign-in, a push
 * broadcast that posts a notification whose tap opens NotificationActivity, refill requests with
 * their selection rules, ready notices, notices that cannot be shown, and dosage reminders. Tests
 * sign in, then launch NotificationActivity with an intent built by notice or by hand, and read
 * its card list through the adapter and its texts from the whole window. Server-side state is read
 * from server.data under its lock, and dosage schedules are attached through base.scheduleMgr
 * before the screen opens.
 */
package com.zaltefen.cyberscript.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.yalehealth.cyberscript.R;
import com.zaltefen.cyberscript.AppTest;
import com.zaltefen.cyberscript.GcmIntentService;
import com.zaltefen.cyberscript.GcmRegistration;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.DosageSchedule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import pharmacyserver.AccountData;

public class NotificationTest extends AppTest {

    @Test
    public void gcmRegistrationAtLoginSendsTheDeviceIdToTheServer() {
        signIn("jane", "Harbor2024");
        String regId = GcmRegistration.getRegistrationId(RuntimeEnvironment.getApplication());
        assertFalse(regId.isEmpty());
        // The device id is the registration id with the platform prefix, and the same value must
        // reach the server's user parameters.
        assertEquals("ANDROID" + regId, base.user.getDeviceId());
        waitUntil("the device id on the server", () -> ("ANDROID" + regId).equals(storedParam("jane", "AndroidDeviceId")));
    }

    @Test
    public void aPushMessagePostsANotificationWhoseTapOpensIt() {
        signIn("jane", "Harbor2024");
        Application app = RuntimeEnvironment.getApplication();
        // A message broadcast whose category is the app's package, as a push delivery carries it,
        // with the fields the service reads as extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("title", "Order ready").putExtra("messageId", "101").putExtra("messageType", "R")
                .putExtra("message", "Pick up today").putExtra("username", "jane").putExtra("storeNumber", "1001");
        app.sendBroadcast(push);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // The broadcast only asks for the service; the test builds it and calls onHandleIntent
        // itself to do the work.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);

        // The notification is looked up by the id the service posts it under.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(201);
        assertEquals("Order ready", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        try {
            // send throws a checked exception, so it is rethrown as an assertion failure.
            n.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        NotificationActivity screen = launch(NotificationActivity.class, tap);
        // The tap must open a screen that lists both prescriptions and shows the pushed message.
        waitUntil("the ready list", () -> listed(screen).size() == 2 && shown(screen).contains("Pick up today"));
    }

    @Test
    public void aRefillRequestOrdersTheChosenPrescriptions() {
        signIn("jane", "Harbor2024");
        // Type L is a refill request; its list waits for both prescriptions before choosing.
        NotificationActivity screen = launch(NotificationActivity.class, notice("L", "102", "1001"));
        waitUntil("the refill list", () -> listed(screen).size() == 2);
        assertTrue(shown(screen).contains(screen.getString(R.string.SelectPrescriptions)));
        // Tapping the card chooses it; only the chosen prescription is handed to DeliveryOptions.
        tapCard(screen, "Metformin");
        click(screen.findViewById(R.id.notification_activity_continueBtn));
        Intent order = waitForStart(screen);
        assertEquals(DeliveryOptions.class.getName(), order.getComponent().getClassName());
        // The extra comes back as Serializable and is cast to the list type.
        List<CPrescription> chosen = (List<CPrescription>) order.getSerializableExtra("Prescriptions");
        assertEquals(1, chosen.size());
        assertEquals("6000001", chosen.get(0).RxNumber);
    }

    @Test
    public void refillContinueEnforcesTheOrderLimitAndASelection() {
        // An order limit of one makes choosing two prescriptions go over it.
        server.data.setSetting("MaxOrderQty", "1");
        signIn("jane", "Harbor2024");
        NotificationActivity screen = launch(NotificationActivity.class, notice("L", "102", "1001"));
        waitUntil("the refill list", () -> listed(screen).size() == 2);
        View cont = screen.findViewById(R.id.notification_activity_continueBtn);
        // Pressing Continue with no card chosen shows the limit message.
        click(cont);
        assertEquals("You can order at most 1 prescriptions at a time.", ShadowToast.getTextOfLatestToast());
        tapCard(screen, "Metformin");
        tapCard(screen, "Lisinopril");
        click(cont);
        // With two chosen the selection warning is shown and nothing starts.
        assertEquals(screen.getString(R.string.PresSelectWarning), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(screen));
    }

    @Test
    public void aReadyNoticeListsThePrescriptionsWithThePharmacy() {
        signIn("jane", "Harbor2024");
        NotificationActivity screen = launch(NotificationActivity.class, notice("R", "101", "1001"));
        waitUntil("the pharmacy card", () -> shown(screen).contains("120 Chapel St"));
        // Ready notices list prescriptions in the order the server returns them, here the second
        // before the first.
        assertEquals(Arrays.asList("6000002", "6000001"), listed(screen));
        String shown = shown(screen);
        assertTrue(shown, shown.contains(screen.getString(R.string.notification_from_pharmacy_title)) && shown.contains("Pick up today"));
        // Ready notices need no choice, so Continue is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.notification_activity_continueBtn).getVisibility());
    }

    @Test
    public void noticesThatCannotBeShownSayWhy() {
        signIn("jane", "Harbor2024");
        // Kept as a controller so later notices can be sent to the same screen with newIntent.
        ActivityController<NotificationActivity> c = Robolectric.buildActivity(NotificationActivity.class, notice("R", "999", "1001")).setup();
        NotificationActivity screen = c.get();
        // An unknown message id gives the not-found text.
        waitUntil("not found", () -> shown(screen).contains(screen.getString(R.string.call_request_not_found)));

        // A notice for a different user than the one signed in is refused with the mismatch text.
        c.newIntent(notice("R", "101", "1001").putExtra("Username", "jsmith"));
        waitUntil("mismatch", () -> shown(screen).contains(screen.getString(R.string.reminder_usernames_dont_match)));

        c.newIntent(notice("L", "102", ""));
        waitUntil("failed", () -> shown(screen).contains(screen.getString(R.string.notification_failed)));
        // The mismatch text is gone, so each new notice replaces what the screen showed.
        assertFalse(shown(screen).contains(screen.getString(R.string.reminder_usernames_dont_match)));
    }

    @Test
    public void aDosageReminderShowsThePrescriptionsDueThen() {
        signIn("jane", "Harbor2024");
        Calendar start = Calendar.getInstance();
        // Two daily schedules, one at 8:00 and one at 20:00, each tied to its own prescription.
        schedule("Morning", "6000001", start, 8);
        schedule("Evening", "6000002", start, 20);
        Calendar due = (Calendar) start.clone();
        // The fire time is 8:00 exactly on the next day, so only the morning schedule is due.
        due.add(Calendar.DAY_OF_MONTH, 1);
        due.set(Calendar.HOUR_OF_DAY, 8);
        due.set(Calendar.MINUTE, 0);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
                .putExtra("WithNotification", true).putExtra("NotificationType", "Dosage")
                .putExtra("FireDate", due.getTime()).putExtra("Username", "jane");
        NotificationActivity screen = launch(NotificationActivity.class, intent);
        waitUntil("the due prescriptions", () -> !listed(screen).isEmpty());
        assertEquals(Arrays.asList("6000001"), listed(screen));
        String shown = shown(screen);
        // The due time and the dosing text are both shown with the prescription.
        assertTrue(shown, shown.contains("8:00 AM") && shown.contains("Take 1 tablet by mouth daily"));
    }

    private static void schedule(String name, String rx, Calendar start, int hour) {
        DosageSchedule s = new DosageSchedule(DosageSchedule.ScheduleType.Daily, start.getTime());
        s.setScheduleName(name);
        s.addDailyTime(hour, 0);
        // Links the schedule to the prescription number in the app's schedule manager, which the
        // reminder screen reads.
        base.scheduleMgr.attachRxNumberToSchedule(s, rx);
    }

    private static Intent notice(String type, String messageId, String store) {
        // Builds a notice of the given type, message and store for the signed-in user, always with
        // the same message text.
        return new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
                .putExtra("WithNotification", true).putExtra("NotificationType", type).putExtra("MessageId", messageId)
                .putExtra("StoreNumber", store).putExtra("Username", "jane").putExtra("Message", "Pick up today");
    }

    private static String shown(Activity a) {
        // Joins every text in the window, so checks see cards and labels alike.
        return texts(a.getWindow().getDecorView()).toString();
    }

    /** The Rx numbers of the list's cards, in list order. */
    private static List<String> listed(Activity a) {
        ListView list = a.findViewById(R.id.cardList_listview);
        List<String> out = new ArrayList<>();
        // The adapter is checked each pass, so the list reads as empty until one is set; items
        // that are not prescriptions are skipped.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof CPrescription)
                out.add(((CPrescription) list.getAdapter().getItem(i)).RxNumber);
        return out;
    }

    private static void tapCard(Activity a, String drug) {
        ListView list = a.findViewById(R.id.cardList_listview);
        // Only cards laid out as children are searched; the first whose texts mention the drug is
        // clicked by its adapter position.
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (texts(card).toString().contains(drug)) {
                int pos = list.getPositionForView(card);
                list.performItemClick(card, pos, list.getItemIdAtPosition(pos));
                idle();
                return;
            }
        }
        // Fails the test when no card on screen names the drug.
        throw new AssertionError("no card for " + drug);
    }

    private static String storedParam(String user, String key) {
        // Locks server.data while reading, as the writes elsewhere do.
        synchronized (server.data) {
            return AccountData.of(server.data).find(user).user.getUserParam(key);
        }
    }
}
