/*
 * Robolectric tests of the prescription-transfer flow: signing in, choosing pickup, adding
 * prescriptions to the transfer list, naming the outside pharmacy and submitting the order, then
 * checking the toasts shown and the order stored in server.data. transferList() drives the screens
 * from the main menu to a set-up TransferEditList. add() and fill() enter a prescription through
 * AddNewTransfer, and continueWith() submits the outside pharmacy's name and phone from the list.
 * Every test signs in afresh through transferList(), and server.data is shared state that the
 * tests seed (MaxOrderQty) and read back (orders).
 */
package com.zaltefen.cyberscript.activities;

import static com.zaltefen.cyberscript.activities.OrderTest.confirmation;
import static com.zaltefen.cyberscript.activities.OrderTest.str;
import static com.zaltefen.cyberscript.activities.OrderTest.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.yalehealth.cyberscript.R;
import com.zaltefen.cyberscript.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import pharmacyserver.ServerData;

public class TransferTest extends AppTest {

    @Test
    public void transferForPickupIsOrdered() {
        ActivityController<TransferEditList> list = transferList();
        add(list, "A123456", "Jane Doe", "03/14/1985", "Lisinopril");
        assertTrue(texts(list.get().getWindow().getDecorView()).contains("A123456"));
        // A prescription card reusing the "add new" card's view gets its options button back.
        ListView lv = list.get().findViewById(R.id.cardList_listview);
        // After one prescription is added the adapter has two rows: row 0 is the prescription and
        // row 1 is the "add new" card, whose view is passed here as the convertView for row 0.
        View reused = lv.getAdapter().getView(0, lv.getAdapter().getView(1, null, lv), lv);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.transferCard_moreOptionsBtn).getVisibility());
        continueWith(list.get(), "Elm Drugs", "2035551234");
        OrderDetail detail = follow(list.get(), OrderDetail.class);
        TextView callback = detail.findViewById(R.id.orderDetails_callbackField);
        callback.setText("555");
        click(detail.findViewById(R.id.SubmitBtn));
        // A three-digit callback gets the InvalidCallback toast, and the detail screen stays open
        // for the next attempt.
        assertEquals(str(R.string.InvalidCallback), ShadowToast.getTextOfLatestToast());
        callback.setText("2035550142");
        OrderConfirmation done = submit(detail);
        // The confirmation puts the prescription count, 1 here, between R17005 and R17006; the
        // actual text is the assertion message, so a failure shows it.
        assertTrue(confirmation(done), confirmation(done).startsWith(str(R.string.R17005) + " 1 " + str(R.string.R17006)));

        ServerData.Order order = server.data.orders.get(0);
        // "P" is what the order records for pickup, the option checked in transferList().
        assertEquals("P", order.method);
        // The test enters no pickup time, so the order carries the pharmacy's XferPickUpTime from
        // base.
        assertEquals(base.PickUpPharmacy.XferPickUpTime, order.pickupTime);
        assertEquals("Elm Drugs", order.fields.get("Outside_Pharmacy_Name"));
        assertEquals("2035550142", order.fields.get("Customer_Callback_Phone"));
        Map<String, String> rx = order.transfers.get(0);
        // The four transfer fields are joined with spaces so one assertion compares them all with
        // the values given to add().
        assertEquals("A123456 Jane Doe 03/14/1985 Lisinopril", rx.get("Prescription_Number") + " " + rx.get("Patient_Name")
                + " " + rx.get("Date_of_Birth") + " " + rx.get("Drug_Name"));
    }

    @Test
    public void outsidePharmacyAndTransferListAreChecked() {
        TransferEditList list = transferList().get();
        // An empty pharmacy name gets R37017 before the phone is looked at.
        continueWith(list, "", "2035551234");
        assertEquals(str(R.string.R37017), ShadowToast.getTextOfLatestToast());
        // Nine digits gets the 10-digit phone toast.
        continueWith(list, "Elm Drugs", "203555123");
        assertEquals(str(R.string.invalid_10_digit_phone), ShadowToast.getTextOfLatestToast());
        // The punctuated phone gets past the digit check, since the toast changes to R10008; the
        // transfer list still holds no prescriptions.
        continueWith(list, "Elm Drugs", "(203)555-1234");
        assertEquals(str(R.string.R10008), ShadowToast.getTextOfLatestToast());
        idle();
        // idle() first runs any posted work, so a start queued by any of the three attempts would
        // be seen here.
        assertNull(nextStarted(list));
    }

    @Test
    public void newTransferFieldsAreCheckedUpToMaxOrderQty() {
        // Seeds the limit before transferList() signs in; the limit message below quotes this 2.
        server.data.setSetting("MaxOrderQty", "2");
        ActivityController<TransferEditList> list = transferList();
        // With all four fields empty the first toast is R23002; each later fill supplies one more
        // field and so reaches the next check.
        AddNewTransfer add = add(list, "", "", "", "");
        assertEquals(str(R.string.R23002), ShadowToast.getTextOfLatestToast());
        fill(add, "A1", "", "", "");
        assertEquals(str(R.string.R37022), ShadowToast.getTextOfLatestToast());
        fill(add, "A1", "Jane Doe", "", "");
        assertEquals(str(R.string.R37047), ShadowToast.getTextOfLatestToast());
        // The ISO-style date gets the same R37047 as a blank one, while 03/14/1985 passes on to
        // the drug check (R37048).
        fill(add, "A1", "Jane Doe", "1985-03-14", "");
        assertEquals(str(R.string.R37047), ShadowToast.getTextOfLatestToast());
        fill(add, "A1", "Jane Doe", "03/14/1985", "");
        assertEquals(str(R.string.R37048), ShadowToast.getTextOfLatestToast());
        fill(add, "A1", "Jane Doe", "03/14/1985", "Lisinopril");
        assertTrue(add.isFinishing());

        // A1 is already listed, so the screen rejects it and stays open; the next fill reuses that
        // screen with A2.
        add = add(list, "A1", "Jane Doe", "03/14/1985", "Lisinopril");
        assertEquals("Prescription# A1 is already present in the list.", ShadowToast.getTextOfLatestToast());
        fill(add, "A2", "Jane Doe", "03/14/1985", "Lisinopril");
        add(list, "A3", "Jane Doe", "03/14/1985", "Lisinopril");
        // A third prescription would exceed MaxOrderQty of 2.
        assertEquals("You can order at most 2 prescriptions at a time.", ShadowToast.getTextOfLatestToast());
        list.pause().resume();
        idle();
        // The 3 rows are A1, A2 and the "add new" card; A3 was not added.
        assertEquals(3, ((ListView) list.get().findViewById(R.id.cardList_listview)).getAdapter().getCount());
    }

    /** Signs in, starts a transfer for pickup and returns its transfer list. */
    private static ActivityController<TransferEditList> transferList() {
        MainMenu menu = signIn("jane", "Harbor2024");
        click(menu.findViewById(R.id.TransferButton));
        DeliveryOptions options = follow(menu, DeliveryOptions.class);
        ((CompoundButton) options.findViewById(R.id.deliveryOptions_pickupAtPharmacyRBtn)).setChecked(true);
        click(options.findViewById(R.id.deliveryOptions_continueBtn));
        // Robolectric records the activity that the continue button starts without launching it,
        // so the list is built from the Intent that waitForStart(options) returns, and setup()
        // runs it through create, start and resume.
        ActivityController<TransferEditList> list = Robolectric.buildActivity(TransferEditList.class, waitForStart(options)).setup();
        // Runs the work posted while the list loaded, so callers see its rows.
        idle();
        return list;
    }

    /** Opens AddNewTransfer from the list's "add new" card, submits these fields and returns to the list. */
    private static AddNewTransfer add(ActivityController<TransferEditList> list, String rx, String patient, String dob, String drug) {
        ListView lv = list.get().findViewById(R.id.cardList_listview);
        // The last row is the "add new" card; with no prescriptions, count 1 makes last 0.
        int last = lv.getAdapter().getCount() - 1;
        lv.performItemClick(lv.getAdapter().getView(last, null, lv), last, last);
        AddNewTransfer add = follow(list.get(), AddNewTransfer.class);
        fill(add, rx, patient, dob, drug);
        // Callers assert on the list right after add(), and they rely on this pause and resume
        // cycle plus idle() to show the new entry.
        list.pause().resume();
        idle();
        return add;
    }

    private static void fill(AddNewTransfer add, String rx, String patient, String dob, String drug) {
        ((TextView) add.findViewById(R.id.TransferPresNum1TxtBox)).setText(rx);
        ((TextView) add.findViewById(R.id.TransferPatName1TxtBox)).setText(patient);
        ((TextView) add.findViewById(R.id.TransferDOB1TxtBox)).setText(dob);
        ((TextView) add.findViewById(R.id.TransferDrug1TxtBox)).setText(drug);
        // Callers check the toast this click leaves or whether AddNewTransfer is finishing; add()
        // returns the screen even when it rejected the input.
        click(add.findViewById(R.id.TransferAddToListBtn));
    }

    private static void continueWith(TransferEditList list, String name, String phone) {
        ((TextView) list.findViewById(R.id.transferEditList_pharmNameField)).setText(name);
        ((TextView) list.findViewById(R.id.transferEditList_pharmPhoneField)).setText(phone);
        // Clicking TX_BackToListBtn makes the list validate the name and phone; callers check the
        // resulting toast or the next activity.
        click(list.findViewById(R.id.TX_BackToListBtn));
    }
}
