/*
 * Robolectric tests that drive the refill order flow screen by screen (sign in, delivery option,
 * prescriptions, order list, detail, confirmation) and check both the screen text and the order
 * recorded in server.data. The static helpers at the bottom each press a button and return the
 * next activity, so tests nest them inside-out: refill opens DeliveryOptions, choose ticks an
 * option, select picks prescriptions and waits for the list, and next and submit press the submit
 * buttons. Tests change server.data settings before signIn and edit the shared base fields
 * (PickUpPharmacy, Pickup_Time, user) partway through a flow, so where each step sits matters.
 * PrescriptionsTest reuses select and indexOf.
 */
package com.zaltefen.cyberscript.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.yalehealth.cyberscript.R;
import com.zaltefen.cyberscript.AppTest;
import com.zaltefen.cyberscript.fragments.CreditCardEntryFragment;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CsDelivery;
import com.zaltefen.cyberscript.models.CsPharmacy;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import pharmacyserver.ServerData;

public class OrderTest extends AppTest {

    @Test
    public void refillForPickupIsOrderedAndThenAnswersAlreadyOrdered() {
        MainMenu menu = signIn("jane", "Harbor2024");
        // Read inside-out: refill, pick the pickup option, then choose only 6000001 and wait for
        // the order list to load.
        OrderDetailList list = select(choose(refill(menu), str(R.string.deliveryOptions_pickupAtPharmacy)), "6000001");
        // The order list holds one card, for the one prescription chosen.
        assertEquals(1, ((ListView) list.findViewById(R.id.cardList_listview)).getAdapter().getCount());
        assertTrue(texts(list.getWindow().getDecorView()).contains(str(R.string.R41032)));
        OrderDetail detail = next(list, OrderDetail.class);
        // The shown pickup time is read before submitting, so it can be compared with the time the
        // server stored.
        String shown = ((TextView) detail.findViewById(R.id.orderDetails_pickupTime)).getText().toString();
        OrderConfirmation done = submit(detail);

        ServerData.Order order = server.data.orders.get(0);
        assertEquals(Arrays.asList("6000001"), order.rxs);
        assertEquals("P", order.method);
        assertEquals("1001", order.pickupPharmacy);
        // The server keeps the pickup time as yyyyMMddHHmm; parsing it lets the test rebuild the
        // screen's "h:mm a EEE" text, e.g. a stored 1430 shows as "2:30 PM" followed by the
        // weekday.
        LocalDateTime at = LocalDateTime.parse(order.pickupTime, DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
        assertEquals(at.format(DateTimeFormatter.ofPattern("h:mm a EEE", Locale.US)), shown);
        // The confirmation starts with R17005, the count 1, R17006, the full date, R38003 and the
        // time with a period; startsWith leaves room for any text after it.
        assertTrue(confirmation(done).startsWith(str(R.string.R17005) + " 1 " + str(R.string.R17006) + " "
                + at.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US)) + " " + str(R.string.R38003) + " "
                + at.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)) + "."));

        // Ordering the same prescription again after the server recorded it shows R41079, and
        // submit is disabled.
        list = select(choose(refill(menu), str(R.string.deliveryOptions_pickupAtPharmacy)), "6000001");
        assertTrue(texts(list.getWindow().getDecorView()).contains(str(R.string.R41079)));
        assertFalse(list.findViewById(R.id.SubmitBtn).isEnabled());
    }

    @Test
    public void deliveryChoiceAndPrescriptionCountAreChecked() {
        // The setting goes in before sign-in so the limit of 1 is in force when two prescriptions
        // are picked below.
        server.data.setSetting("MaxOrderQty", "1");
        MainMenu menu = signIn("jane", "Harbor2024");
        DeliveryOptions options = refill(menu);
        // Continuing with no delivery option ticked only shows a toast.
        click(options.findViewById(R.id.deliveryOptions_continueBtn));
        assertEquals(str(R.string.deliveryOptions_selectDeliveryOption), ShadowToast.getTextOfLatestToast());
        SelectPrescriptions select = choose(options, str(R.string.R41080));
        assertEquals(str(R.string.SelectPrescriptions), ((TextView) select.findViewById(R.id.selectPrescriptions_label)).getText().toString());

        // Continuing with no prescription picked gives the PresSelectWarning toast.
        click(select.findViewById(R.id.selectPrescriptions_continueBtn));
        assertEquals(str(R.string.PresSelectWarning), ShadowToast.getTextOfLatestToast());
        pick(select, "6000001", "6000002");
        click(select.findViewById(R.id.selectPrescriptions_continueBtn));
        // Two picks against a limit of 1 give this literal message with the setting's value in it,
        // and no activity is started.
        assertEquals("You can order at most 1 prescriptions at a time.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(select));
    }

    @Test
    public void changedPickupTimeIsShownAndSent() {
        // getValue runs 1 (Monday) to 7 (Sunday); % 7 turns Sunday into 0, giving a Sunday-first
        // index, e.g. Sunday 7 % 7 = 0 and Wednesday 3. The server hours for the day three days
        // out are overwritten before sign-in; the day spinner is later searched for the entry
        // carrying R10003.
        int closed = LocalDate.now().plusDays(3).getDayOfWeek().getValue() % 7;
        server.data.pharmacy("1001").hours[closed] = new int[]{99, 99};
        MainMenu menu = signIn("jane", "Harbor2024");
        OrderDetail detail = next(select(choose(refill(menu), str(R.string.deliveryOptions_pickupAtPharmacy)), "6000001"), OrderDetail.class);
        // A store opening at the earliest pickup's hour lists that day from an hour after opening, as other days.
        String min = base.PickUpPharmacy.MinPickupTime;
        // MinPickupTime begins with yyyyMMdd and then two hour digits; the hour and the same
        // Sunday-first day index are taken from it.
        int hour = Integer.parseInt(min.substring(8, 10)), day = LocalDate.parse(min.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE).getDayOfWeek().getValue() % 7;
        // Opening is written as twice the hour, e.g. an hour of 9 becomes "18". These edits go
        // into base after OrderDetail is shown and before ChoosePickUpTime is opened.
        base.PickUpPharmacy.OpenTime[day] = Integer.toString(hour * 2);
        base.PickUpPharmacy.CloseTime[day] = "48";
        click(detail.findViewById(R.id.ChangePickUpBtn));
        ChoosePickUpTime choose = follow(detail, ChoosePickUpTime.class);
        Spinner days = choose.findViewById(R.id.SpinnerDay);
        Spinner times = choose.findViewById(R.id.SpinnerTime);
        // The first time offered is the hour after opening, e.g. an hour of 9 gives "10:00 AM".
        assertEquals(LocalTime.of(hour + 1, 0).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)), times.getItemAtPosition(0));

        // openDay is spinner position 1 unless that is the closed day, in which case it is 2.
        int closedDay = indexOf(days, str(R.string.R10003)), openDay = closedDay == 1 ? 2 : 1;
        select(days, closedDay);
        // Choosing the closed day hides the time spinner, and submitting then gives
        // InvalidPickUpTime and starts nothing.
        assertEquals(View.GONE, times.getVisibility());
        click(choose.findViewById(R.id.SubmitOrderBtn));
        assertEquals(str(R.string.InvalidPickUpTime), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(choose));

        select(days, openDay);
        select(times, 1);
        // The expected time assumes that day-spinner position n is n days after MinPickupTime's
        // date, at the time text now selected.
        LocalDateTime want = LocalDate.parse(base.PickUpPharmacy.MinPickupTime.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE)
                .plusDays(openDay).atTime(LocalTime.parse((String) times.getSelectedItem(), DateTimeFormatter.ofPattern("h:mm a", Locale.US)));
        click(choose.findViewById(R.id.SubmitOrderBtn));
        detail = follow(choose, OrderDetail.class);
        assertEquals(want.format(DateTimeFormatter.ofPattern("h:mm a EEE", Locale.US)),
                ((TextView) detail.findViewById(R.id.orderDetails_pickupTime)).getText().toString());
        submit(detail);
        // The server gets the same chosen time, in its yyyyMMddHHmm form.
        assertEquals(want.format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")), server.data.orders.get(0).pickupTime);
    }

    @Test
    public void mailOrderTakesANewAddressAndCard() {
        server.data.messages.get("").put("R40025", "AmEx");   // the message table names the first card type
        MainMenu menu = signIn("jane", "Harbor2024");
        GetBillingInfo billing = next(select(choose(refill(menu), str(R.string.R41080)), "6000003"), GetBillingInfo.class);
        View proceed = billing.findViewById(R.id.getBillingInfo_continueBtn);
        // Continuing before any shipping address is given shows the shipping warning.
        click(proceed);
        assertEquals(str(R.string.enter_shipping_address_warning), ShadowToast.getTextOfLatestToast());

        Spinner ship = billing.findViewById(R.id.getBillingInfo_addressDropDown);
        // Choosing the spinner entry that contains ShipToNew2 opens the address dialog.
        select(ship, indexOf(ship, str(R.string.ShipToNew2)));
        AlertDialog address = (AlertDialog) waitForDialog();
        // The four-digit zip is refused with R14003; after it is changed to five digits,
        // continuing moves on to the billing warning, so the address was taken.
        type(address, R.id.addressEntry_nameField, "Jane Doe", R.id.addressEntry_addr1Field, "9 Oak St",
                R.id.addressEntry_cityField, "New Haven", R.id.addressEntry_zipField, "0651");
        click(address.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(str(R.string.R14003), ShadowToast.getTextOfLatestToast());
        type(address, R.id.addressEntry_zipField, "06511");
        click(address.getButton(AlertDialog.BUTTON_POSITIVE));
        click(proceed);
        assertEquals(str(R.string.enter_billing_info_warning), ShadowToast.getTextOfLatestToast());

        Spinner cards = billing.findViewById(R.id.getBillingInfo_cardDropDown);
        select(cards, indexOf(cards, str(R.string.BillToNew)));
        AlertDialog card = (AlertDialog) waitForDialog();
        // Number and CID with no card type give R14008; after choosing R40023, a two-digit CID
        // gives R14011, and it is then put back to three digits.
        type(card, R.id.creditCardEntry_cardNumField, "4111111111111111", R.id.creditCardEntry_cidField, "123");
        click(card.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(str(R.string.R14008), ShadowToast.getTextOfLatestToast());
        Spinner cardType = card.findViewById(R.id.creditCardEntry_cardTypeDD);
        select(cardType, indexOf(cardType, str(R.string.R40023)));
        type(card, R.id.creditCardEntry_cidField, "12");
        click(card.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(str(R.string.R14011), ShadowToast.getTextOfLatestToast());
        type(card, R.id.creditCardEntry_cidField, "123");
        // A card is good through its expiry month: last month's is refused, this month's taken.
        CreditCardEntryFragment entry = (CreditCardEntryFragment) billing.getSupportFragmentManager().findFragmentByTag("dialog");
        YearMonth month = YearMonth.now().minusMonths(1);
        entry.expMonth = String.format("%02d", month.getMonthValue());
        entry.expYear = Integer.toString(month.getYear());
        click(card.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(str(R.string.R14054), ShadowToast.getTextOfLatestToast());
        month = YearMonth.now();
        entry.expMonth = String.format("%02d", month.getMonthValue());
        entry.expYear = Integer.toString(month.getYear());
        click(card.getButton(AlertDialog.BUTTON_POSITIVE));
        // The accepted card opens a bill-to address dialog.
        AlertDialog billTo = (AlertDialog) waitForDialog();
        // Billing the same as shipping is why Bill_Zip below equals the shipping zip 06511.
        click(billTo.findViewById(R.id.addressEntry_sameAsChkBox));
        click(billTo.getButton(AlertDialog.BUTTON_POSITIVE));

        click(proceed);
        OrderDetail detail = follow(billing, OrderDetail.class);
        String shown = texts(detail.getWindow().getDecorView()).toString();
        // The detail screen shows the shipping street and the card's last four digits.
        assertTrue(shown, shown.contains("9 Oak St") && shown.contains("1111"));
        OrderConfirmation done = submit(detail);
        assertEquals(str(R.string.R12022) + " 1 " + str(R.string.R12020), confirmation(done));
        assertTrue(texts(done.getWindow().getDecorView()).toString().contains("9 Oak St\nNew Haven, CT 06511"));

        ServerData.Order order = server.data.orders.get(0);
        // "M" is the mail method, against "P" for pickup in the first test.
        assertEquals("M", order.method);
        assertEquals(Arrays.asList("6000003"), order.rxs);
        assertEquals("06511", order.fields.get("Ship_Zip"));
        assertEquals("06511", order.fields.get("Bill_Zip"));
        assertEquals("1111", order.fields.get("Credit_Card_Last4"));
    }

    @Test
    public void paddedPickupTimeIsShownAndConfirmed() {
        MainMenu menu = signIn("jane", "Harbor2024");
        OrderDetailList list = select(choose(refill(menu), str(R.string.deliveryOptions_pickupAtPharmacy)), "6000001");
        // Submit is pressed first; Pickup_Time is then parsed and padded before follow takes
        // OrderDetail. So `at` holds the unpadded time that the screen and confirmation must still
        // show.
        click(list.findViewById(R.id.SubmitBtn));
        LocalDateTime at = LocalDateTime.parse(base.Pickup_Time, DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
        base.Pickup_Time = " " + base.Pickup_Time + "\n";
        OrderDetail detail = follow(list, OrderDetail.class);
        assertEquals(at.format(DateTimeFormatter.ofPattern("h:mm a EEE", Locale.US)),
                ((TextView) detail.findViewById(R.id.orderDetails_pickupTime)).getText().toString());
        assertTrue(confirmation(submit(detail)).contains(at.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US))
                + " " + str(R.string.R38003) + " " + at.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)) + "."));
    }

    @Test
    public void refusedDirectMailOrderShowsTheError() {
        // Both settings go in before sign-in, so that from GetBillingInfo the order is submitted
        // at once, as the note on the follow call says.
        server.data.setSetting("customer_message", "OFF");
        server.data.setSetting("AddressOptionsOnMailFlags", "0000");
        MainMenu menu = signIn("jane", "Harbor2024");
        OrderDetailList list = select(choose(refill(menu), str(R.string.R41080)), "6000003");
        // The pharmacy is removed after the order list has loaded, so only the submission meets
        // its absence.
        server.data.pharmacies.remove(server.data.pharmacy("1001"));
        follow(next(list, GetBillingInfo.class), OrderDetail.class);   // submits at once
        // The refusal arrives as a toast, and no order is recorded.
        waitUntil("the refusal", () -> "Unknown pharmacy.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.data.orders.isEmpty());
    }

    @Test
    public void mailAtTheListsSecondPlaceIsNotTakenForPickupElsewhere() {
        server.data.setSetting("allow_delivery", "0");
        MainMenu menu = signIn("jane", "Harbor2024");
        // The pharmacy's own delivery list (the stand-in server sends none): delivery, then mail.
        CsDelivery delivery = new CsDelivery(), mail = new CsDelivery();
        delivery.DeliveryType = delivery.DeliveryInfo = "D";
        mail.DeliveryType = mail.DeliveryInfo = "M";
        // A mutable list whose entries are delivery and then mail, with the mail entry in second
        // place.
        base.user.getPharmacy().DeliveryList = new ArrayList<>(Arrays.asList(delivery, mail));
        choose(refill(menu), str(R.string.R41080));
        // Choosing the R41080 option with delivery turned off must set the method to "M" from that
        // second entry.
        assertEquals("M", base.Delivery_Method);
    }

    @Test
    public void pickupAtTheDefaultPharmacyNeedsNoConfirmation() {
        signIn("jane", "Harbor2024");
        Intent none = new Intent(RuntimeEnvironment.getApplication(), ChangeDefaultPharmacy.class);
        // Each pass runs one launch: first with no extra, then with SelectedPharmacyNumber 1001.
        for (Intent intent : new Intent[]{none, new Intent(none).putExtra("SelectedPharmacyNumber", "1001")}) {
            base.PickUpPharmacy = new CsPharmacy();   // as a new process starts
            ChoosePickUpTime choose = follow(launch(ChangeDefaultPharmacy.class, intent), ChoosePickUpTime.class);
            assertEquals("1001", base.PickUpPharmacy.PharmNo);
            // In both cases the pickup pharmacy ends up as 1001 and seven days are offered.
            assertEquals(7, ((Spinner) choose.findViewById(R.id.SpinnerDay)).getCount());
        }
    }

    @Test
    public void refusedOrderShowsTheFailureText() {
        MainMenu menu = signIn("jane", "Harbor2024");
        OrderDetail detail = next(select(choose(refill(menu), str(R.string.deliveryOptions_pickupAtPharmacy)), "6000001"), OrderDetail.class);
        // Marking the prescription as transferred on the server makes it refuse the order; the
        // confirmation shows R12025 and a phone number, and no order is stored.
        server.data.rx(null, "6000001").transferred = true;
        assertEquals(str(R.string.R12025) + " (203)555-0100.", confirmation(submit(detail)));
        assertTrue(server.data.orders.isEmpty());
    }

    @Test
    public void checkStatusShowsTheChosenPrescriptions() {
        // The copay is in cents: 1250 must show as "$12.50".
        server.data.rx(null, "6000001").copay = 1250;
        server.data.rx(null, "6000006").lastFill = null;
        MainMenu menu = signIn("jane", "Harbor2024");
        click(menu.findViewById(R.id.CheckStatusButton));
        SelectPrescriptions select = follow(menu, SelectPrescriptions.class);
        pick(select, "6000001", "6000006");
        click(select.findViewById(R.id.selectPrescriptions_continueBtn));
        CheckStatusList status = follow(select, CheckStatusList.class);
        ListView lv = status.findViewById(R.id.cardList_listview);
        waitUntil("the statuses", () -> lv.getVisibility() == View.VISIBLE);
        assertEquals(2, lv.getAdapter().getCount());
        String shown = texts(status.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains(str(R.string.R42000)) && shown.contains("$12.50") && shown.contains(str(R.string.R42006)));

        // The adapter's order is not assumed: ready is the index of 6000001, and 1 - ready is that
        // of 6000006, which has no last fill.
        int ready = ((CPrescription) lv.getAdapter().getItem(0)).RxNumber.equals("6000001") ? 0 : 1;
        // A row hidden for a prescription without a last fill shows the line again when reused for one with it.
        View row = lv.getAdapter().getView(1 - ready, null, lv);
        // The row built for 6000006 hides the last-fill line; passing it back as convertView for
        // 6000001 must make that line visible again.
        assertEquals(View.GONE, row.findViewById(R.id.statusCard_lastFillDate).getVisibility());
        assertEquals(View.VISIBLE, lv.getAdapter().getView(ready, row, lv).findViewById(R.id.statusCard_lastFillDate).getVisibility());
        // Tapping the 6000001 card opens a dialog that contains R29011.
        lv.performItemClick(lv.getAdapter().getView(ready, null, lv), ready, ready);
        assertTrue(texts(waitForDialog()).contains(str(R.string.R29011)));
    }

    /**
     * Reads the app's resources directly, unlike PrescriptionsTest.msg.
     */
    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static DeliveryOptions refill(MainMenu menu) {
        click(menu.findViewById(R.id.RefillButton));
        return follow(menu, DeliveryOptions.class);
    }

    /** Checks the delivery choice of this title and continues to SelectPrescriptions. */
    static SelectPrescriptions choose(DeliveryOptions options, String choice) {
        // Ticks every touchable CompoundButton whose text equals the choice exactly; if nothing
        // matches, nothing is ticked before continuing.
        for (View v : options.getWindow().getDecorView().getTouchables())
            if (v instanceof CompoundButton && ((CompoundButton) v).getText().toString().equals(choice))
                ((CompoundButton) v).setChecked(true);
        click(options.findViewById(R.id.deliveryOptions_continueBtn));
        return follow(options, SelectPrescriptions.class);
    }

    /** Chooses these prescriptions and continues to the order list, waiting for its lookup. */
    static OrderDetailList select(SelectPrescriptions select, String... rxs) {
        pick(select, rxs);
        click(select.findViewById(R.id.selectPrescriptions_continueBtn));
        OrderDetailList list = follow(select, OrderDetailList.class);
        // The list view is waited on until it is visible, which this helper takes as the sign that
        // the refill lookup has finished.
        waitUntil("the refill statuses", () -> list.findViewById(R.id.cardList_listview).getVisibility() == View.VISIBLE);
        return list;
    }

    /**
     * Clicks each CPrescription row whose RxNumber is among rxs; numbers that are not listed are
     * passed over without an error, then the looper is idled.
     */
    static void pick(Activity a, String... rxs) {
        ListView lv = a.findViewById(R.id.cardList_listview);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof CPrescription && Arrays.asList(rxs).contains(((CPrescription) o).RxNumber))
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        }
        idle();
    }

    /**
     * The type is a parameter because the order list leads to OrderDetail for pickup and to
     * GetBillingInfo for mail.
     */
    static <T extends Activity> T next(OrderDetailList list, Class<T> type) {
        click(list.findViewById(R.id.SubmitBtn));
        return follow(list, type);
    }

    static OrderConfirmation submit(OrderDetail detail) {
        click(detail.findViewById(R.id.SubmitBtn));
        return follow(detail, OrderConfirmation.class);
    }

    static String confirmation(OrderConfirmation done) {
        return ((TextView) done.findViewById(R.id.OrderConfirmText)).getText().toString();
    }

    /**
     * Overloads select for spinners; idle lets the selection's listeners run before the caller
     * checks the result.
     */
    static void select(Spinner s, int position) {
        s.setSelection(position);
        idle();
    }

    /** Types into the dialog's fields: id, text, id, text... */
    static void type(AlertDialog dialog, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((TextView) dialog.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    /**
     * Returns the first position whose text contains part, so a substring is enough, and fails the
     * test with AssertionError if no entry matches.
     */
    static int indexOf(Spinner s, String part) {
        for (int i = 0; i < s.getCount(); i++)
            if (s.getItemAtPosition(i).toString().contains(part))
                return i;
        throw new AssertionError(part + " not in " + s);
    }
}
