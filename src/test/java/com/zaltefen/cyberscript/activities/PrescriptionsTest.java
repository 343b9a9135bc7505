/*
 * Robolectric tests for the My Prescriptions list (EditList), adding a prescription by number and
 * code, a card's option menu, the RxInfo screen and quick refill. Each checks the screen and,
 * through storedRx, the account data the server holds. myPrescriptions signs in and opens the
 * list, row finds a card and scrolls to it, tap clicks it, and options and chooseOption work the
 * card's popup menu. The code reads and changes server.data only while holding its monitor. The
 * helpers marked below are shared with ProfileTest, and spinner choices go through
 * OrderTest.select and indexOf.
 */
package com.zaltefen.cyberscript.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.yalehealth.cyberscript.R;
import com.zaltefen.cyberscript.AppTest;
import com.zaltefen.cyberscript.adapters.ProfileListAdapter;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CProfile;
import com.zaltefen.cyberscript.models.CUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

import pharmacyserver.AccountData;
import pharmacyserver.ServerData;

public class PrescriptionsTest extends AppTest {

    @Test
    public void myPrescriptionsListsTheUsersPrescriptionsAndATapOpensRxInfo() {
        EditList list = myPrescriptions("jane", "Harbor2024");
        int listed = 0;
        // Only CPrescription items are counted, so rows of other kinds, such as the add card whose
        // item is null, are left out; the account lists six.
        for (int pos = 0; pos < list(list).getCount(); pos++)
            if (list(list).getItemAtPosition(pos) instanceof CPrescription)
                listed++;
        assertEquals(6, listed);
        View card = row(list, rx("6000004"));
        assertTrue(texts(card).containsAll(List.of("Metformin 500 mg tablet", "Rx # 6000004", "Dr. Alan Reyes")));

        tap(card);
        // waitForStart gives the intent the tap started, which must target RxInfo and carry the
        // prescription number.
        Intent intent = waitForStart(list);
        assertEquals(RxInfo.class.getName(), intent.getComponent().getClassName());
        assertEquals("6000004", intent.getStringExtra("PrescriptionNumber"));
    }

    @Test
    public void aPrescriptionTheServerRefusesToLookUpShowsItsStatusMessage() {
        EditList list = myPrescriptions("jane", "Harbor2024");
        // Clearing userPatients under the data's lock makes the server refuse the lookup the tap
        // sends.
        synchronized (server.data) {
            server.data.userPatients.clear();
        }
        tap(row(list, rx("6000001")));
        // the refused answer carries no patient name, which the lookup marks as status A
        expectToast(msg(R.string.R29008));
        assertNull(nextStarted(list));
    }

    @Test
    public void theOptionMenuHidesAndShowsAPrescription() {
        EditList list = myPrescriptions("jane", "Harbor2024");
        // Hiding goes through the popup; the test waits for the server flag, after which the card
        // is gone from the list.
        chooseOption(row(list, rx("6000002")), msg(R.string.popup_hide));
        waitUntil("the hidden flag on the server", () -> storedRx("jane", "6000002").IsHidden);
        assertNull(row(list, rx("6000002")));

        // Tapping the hidden-prescriptions row brings the hidden card back, with the hidden label
        // after its Rx number.
        tap(row(list, o -> o instanceof ProfileListAdapter.HiddenPrescriptionsRow));
        View card = row(list, rx("6000002"));
        assertTrue(texts(card).contains("Rx # 6000002 " + msg(R.string.hidden_prescription_label)));
        chooseOption(card, msg(R.string.popup_unhide));
        waitUntil("the flag cleared on the server", () -> !storedRx("jane", "6000002").IsHidden);
        assertTrue(texts(row(list, rx("6000002"))).contains("Rx # 6000002"));
    }

    @Test
    public void addingAPrescriptionByNumberAndSecurityCode() {
        EditList list = myPrescriptions("jane", "Harbor2024");
        // The row whose item is null is the add card, which opens AddNewPrescription.
        tap(row(list, Objects::isNull));
        AddNewPrescription add = follow(list, AddNewPrescription.class);
        enter(add, "6100001", "0187");
        expectToast("Prescription 6100001 has been added.");
        // A successful add shows the toast, finishes the screen and stores the prescription on the
        // server.
        assertTrue(add.isFinishing());
        waitUntil("the prescription on the server", () -> storedRx("jane", "6100001") != null);
        // A fresh EditList is launched so the new card is built from what the server now returns.
        View card = row(launch(EditList.class, null), rx("6100001"));
        assertTrue(texts(card).contains("Levothyroxine 50 mcg tablet"));
    }

    @Test
    public void addingIsRefusedForAnUnknownOrListedNumberOrAWrongCode() {
        // Three refusals are tried in turn: an unknown number, one already listed and a wrong
        // code; enter resets the toast each time, so each check sees only its own message.
        AddNewPrescription add = addScreen();
        enter(add, "9999999", "0142");
        expectToast(msg(R.string.R26005));
        enter(add, "6000001", "0142");
        expectToast("Prescription 6000001 " + msg(R.string.AlreadyPresent));
        enter(add, "6100001", "9999");
        expectToast(msg(R.string.secCodeError_last4Digits));
        assertFalse(add.isFinishing());
        assertNull(storedRx("jane", "6100001"));
    }

    @Test
    public void aCardReusedBeforeItsPillImageArrivesKeepsItsOwnImage() {
        EditList list = myPrescriptions("jane", "Harbor2024");
        ListView view = list(list);
        int pos = 0;
        // Walks to the 6000001 position and assumes it is present; without it the walk runs past
        // the list's end and fails.
        while (!rx("6000001").test(view.getItemAtPosition(pos)))
            pos++;
        View card = view.getAdapter().getView(pos, null, view);
        // The card is reused for the last position, the add card, before its pill image request
        // finishes; once finishRequests lets that request complete, the card must keep the add
        // icon.
        view.getAdapter().getView(view.getCount() - 1, card, view);   // reused for the "add new" card
        finishRequests();
        ImageView pill = card.findViewById(R.id.prescriptionCard_pillImage);
        assertEquals(android.R.drawable.ic_input_add, shadowOf(pill.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aSecondaryPinIsAskedForAfterTheBirthMonthAndYear() {
        // Both settings go in before sign-in; with them, a birth month of R14047 and a year of
        // 1960 are asked for first.
        server.data.setSetting("RxLookSecurityCodeType", "1");
        server.data.setSetting("RxLookSecurityCodeTypeSecondary", "2");
        AddNewPrescription add = addScreen();
        Spinner month = add.findViewById(R.id.pValidation_dobMonthSpinner), year = add.findViewById(R.id.pValidation_dobYearSpinner);
        OrderTest.select(month, OrderTest.indexOf(month, msg(R.string.R14047)));
        OrderTest.select(year, OrderTest.indexOf(year, "1960"));
        ((TextView) add.findViewById(R.id.PrescriptionNumTxtBox)).setText("6100001");
        // Submitting without the second code gives SecondaryCodeRequired and shows the code field;
        // entering it then completes the add.
        click(add.findViewById(R.id.DoneBtn));
        expectToast(msg(R.string.SecondaryCodeRequired));
        assertEquals(View.VISIBLE, add.findViewById(R.id.pValidation_securityCodeField).getVisibility());
        enter(add, "6100001", "1234");
        expectToast("Prescription 6100001 has been added.");
    }

    @Test
    public void rxInfoShowsTheDetailsThePillImageAndTheDrugInformationLink() {
        signIn("jane", "Harbor2024");
        RxInfo info = launch(RxInfo.class, rxIntent("6000002"));
        // The latest dialog is taken right after the launch; the test waits for it to close and
        // for the link to appear.
        Dialog progress = ShadowDialog.getLatestDialog();
        TextView link = info.findViewById(R.id.RxInfo_DrugInfoLink);
        waitUntil("the image and the link", () -> !progress.isShowing() && link.getVisibility() == View.VISIBLE);

        assertEquals("Atorvastatin 20 mg tablet", text(info, R.id.RxInfo_Label));
        assertEquals("Rx # 6000002", text(info, R.id.RxInfo_RxNumber));
        assertTrue(text(info, R.id.RxInfo_PresRefillDate).startsWith(msg(R.string.RxInfo_EligibleForRefillAfter)));
        // Quick refill is not offered for 6000002.
        assertNotEquals(View.VISIBLE, info.findViewById(R.id.RxInfo_QuickRefillBtn).getVisibility());
        BitmapDrawable pill = (BitmapDrawable) ((ImageView) info.findViewById(R.id.RxInfo_PillImage)).getDrawable();
        // The shown pill image must match, pixel for pixel, the server's image file for the drug.
        assertTrue(pill.getBitmap().sameAs(BitmapFactory.decodeFile("stubs/pharmacyserver/images/00378395077.png")));
        URLSpan[] urls = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        assertEquals("https://medlineplus.gov/druginfo/meds/a600045.html", urls[0].getURL());
    }

    @Test
    public void leavingRxInfoSendsTheAutoRefillEnrolment() {
        signIn("jane", "Harbor2024");
        // buildActivity keeps the lifecycle controller, so the test can pause the screen itself.
        ActivityController<RxInfo> screen = Robolectric.buildActivity(RxInfo.class, rxIntent("6000001")).setup();
        idle();
        click(screen.get().findViewById(R.id.rxInfo_enrollForAutoRefillsRBtn));
        // Clicking enrolment alone does not reach the server; only pausing the screen sends "A".
        assertNotEquals("A", enrolment());
        screen.pause();
        waitUntil("the enrolment on the server", () -> "A".equals(enrolment()));
    }

    @Test
    public void quickRefillOrdersThePrescriptionAndConfirmsIt() throws Exception {
        signIn("jane", "Harbor2024");
        RxInfo info = launch(RxInfo.class, rxIntent("6000001"));
        click(info.findViewById(R.id.RxInfo_QuickRefillBtn));
        AlertDialog warning = (AlertDialog) waitForDialog();
        assertTrue(texts(warning).contains("Your refill request will be sent to Harbor Pharmacy. Do you want to continue?"));
        click(warning.getButton(AlertDialog.BUTTON_POSITIVE));

        OrderConfirmation confirmation = follow(info, OrderConfirmation.class);
        assertEquals(1, server.data.orders.size());
        ServerData.Order order = server.data.orders.get(0);
        assertEquals(List.of("6000001"), order.rxs);
        assertEquals("P", order.method);
        // The date is read back from the server's yyyyMMddHHmm time. Here the whole text must
        // match, ending in ". " with a trailing space, where OrderTest only checks the beginning.
        Date pickup = new SimpleDateFormat("yyyyMMddHHmm", Locale.US).parse(order.pickupTime);
        assertEquals(msg(R.string.R17005) + " 1 " + msg(R.string.R17006) + " "
                + new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US).format(pickup) + " " + msg(R.string.R38003) + " "
                + new SimpleDateFormat("h:mm a", Locale.US).format(pickup) + ". ", text(confirmation, R.id.OrderConfirmText));
    }

    // ---- helpers, shared with ProfileTest

    static String msg(int id) {
        // Resolves text through base.MsgOvr with the application context, unlike OrderTest.str,
        // which reads resources directly.
        return base.MsgOvr.getString(RuntimeEnvironment.getApplication(), id);
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void expectToast(String text) {
        // Waits for the toast; on timeout, assertEquals fails again with the expected and the
        // actual text side by side.
        try {
            waitUntil("a toast", () -> text.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            assertEquals(text, ShadowToast.getTextOfLatestToast());
        }
    }

    static EditList myPrescriptions(String username, String password) {
        MainMenu menu = signIn(username, password);
        click(menu.findViewById(R.id.MyPrescriptionsButton));
        return follow(menu, EditList.class);
    }

    static ListView list(EditList list) {
        return list.findViewById(R.id.cardList_listview);
    }

    static Predicate<Object> rx(String number) {
        return o -> o instanceof CPrescription && number.equals(((CPrescription) o).RxNumber);
    }

    /** The first list row whose item matches, scrolled into view; null when none does. */
    static View row(EditList list, Predicate<Object> item) {
        // Searches every adapter position, scrolls the match into view and idles, so that its
        // child exists, then turns the position into a child index relative to the first visible
        // row.
        ListView view = list(list);
        for (int pos = 0; pos < view.getCount(); pos++)
            if (item.test(view.getItemAtPosition(pos))) {
                view.setSelection(pos);
                idle();
                return view.getChildAt(pos - view.getFirstVisiblePosition());
            }
        return null;
    }

    static void tap(View row) {
        // The row's parent ListView gives its position; the item id is taken from the adapter at
        // that position.
        ListView view = (ListView) row.getParent();
        int pos = view.getPositionForView(row);
        view.performItemClick(row, pos, view.getItemIdAtPosition(pos));
        idle();
    }

    /** Opens the card's option menu and returns the labels it offers. */
    static List<String> options(View card) {
        // Opens the card's popup and reads its labels through String.valueOf from the latest
        // ListPopupWindow's adapter.
        click(card.findViewById(R.id.prescriptionCard_moreOptionsBtn));
        ListAdapter adapter = ShadowListPopupWindow.getLatestListPopupWindow().getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            labels.add(String.valueOf(adapter.getItem(i)));
        return labels;
    }

    static void chooseOption(View card, String label) {
        // Fails if the label is not offered; after the click and idle, the popup must have closed.
        int index = options(card).indexOf(label);
        assertTrue(label + " offered", index >= 0);
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        popup.performItemClick(index);
        idle();
        assertFalse(popup.isShowing());
    }

    /** The prescription as the server stored it for the account, or null. */
    static CPrescription storedRx(String username, String number) {
        // Holds the data's lock while it gathers the account's OtherPrescriptions and every
        // profile's list, returning the first with a matching number.
        synchronized (server.data) {
            CUser user = AccountData.of(server.data).find(username).user;
            List<CPrescription> all = new ArrayList<>(user.OtherPrescriptions);
            for (CProfile profile : user.Profiles)
                all.addAll(profile.Prescriptions);
            for (CPrescription p : all)
                if (number.equals(p.RxNumber))
                    return p;
            return null;
        }
    }

    private static AddNewPrescription addScreen() {
        signIn("jane", "Harbor2024");
        return launch(AddNewPrescription.class, null);
    }

    private static void enter(AddNewPrescription add, String number, String securityCode) {
        ((TextView) add.findViewById(R.id.PrescriptionNumTxtBox)).setText(number);
        ((TextView) add.findViewById(R.id.pValidation_securityCodeField)).setText(securityCode);
        // The toast is reset before Done, so a toast left over from the last attempt cannot
        // satisfy the next expectToast.
        ShadowToast.reset();
        click(add.findViewById(R.id.DoneBtn));
    }

    private static Intent rxIntent(String number) {
        return new Intent(RuntimeEnvironment.getApplication(), RxInfo.class).putExtra("PrescriptionNumber", number);
    }

    private static String enrolment() {
        CPrescription stored = storedRx("jane", "6000001");
        // A prescription missing from the account gives null rather than an exception, so
        // waitUntil can keep polling.
        return stored == null ? null : stored.EnrollmentType;
    }
}
