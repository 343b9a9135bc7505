/*
 * Collects a credit card in a frameless alert dialog, checks it, then opens a billing-address
 * dialog and reports both results to the host activity. Three spinners wired in createDialogView
 * copy the chosen card type, month code and year into fields. buildCreditCard reads those fields
 * and the number and CID text boxes, and returns either a card or an error message. onStart takes
 * over the OK button so that a failed check shows a toast and keeps the dialog open, while a valid
 * card goes to showBillingAddress. Cancel, cancelling the dialog and a null billing address each
 * report two nulls to the listener.
 */
package com.zaltefen.cyberscript.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.Address;
import com.zaltefen.cyberscript.models.CreditCard;
import com.yalehealth.cyberscript.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment that allows user to enter a Credit Card.
 */
public class CreditCardEntryFragment extends DialogFragment {

    /**
     * Bundle key that newInstance(Address) stores the address under and onCreate reads it back
     * from.
     */
    public static final String ADDRESS_KEY = "Address";

    // The parent container can supply the address to the view.
    public Address address;

    /**
     * Root of the inflated form; buildCreditCard finds the number and CID fields in it, so
     * createDialogView must have run first.
     */
    public View dialogView;

    /**
     * Last error toast shown, kept so that a new error can cancel it instead of appearing after
     * it.
     */
    public Toast toast;

    /**
     * Displayed label of the selected card type, not a code; buildCreditCard and getCardAbbr match
     * it against the same resource strings the spinner shows.
     */
    public String cardType;
    /**
     * Two-digit month code from "01" to "12", produced by monthCodeFor from the selected label.
     */
    public String expMonth;
    /**
     * Year text as shown in the year spinner, for example "2031"; it is appended after expMonth to
     * form an MMyyyy string.
     */
    public String expYear;

    /**
     * Address dialog opened once a card passes validation; its listener forwards the card to the
     * host.
     */
    public AddressEntryFragment billingAddressFragment;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them, which
     * is why the address travels in the arguments Bundle.
     */
    public CreditCardEntryFragment() {}

    /**
     * Interface with which Activity that uses this Class should implement
     */
    public interface CreditCardEntryListener {
        /**
         * Called once per outcome: with the card and address on success, or with two nulls when
         * the user backs out at either step.
         */
        public void onCreditCardEntered(CreditCard creditCard, Address billingAddress);
    }

    /**
     * Returns a new instance of this dialog fragment
     */
    @SuppressWarnings("SameReturnValue")
    public static CreditCardEntryFragment newInstance() {
        return new CreditCardEntryFragment();
    }

    /**
     * Returns a new instance of this dialog fragment with a passed in Address object as argument
     */
    @SuppressWarnings("unused")
    public static CreditCardEntryFragment newInstance(Address address) {
        CreditCardEntryFragment frag = new CreditCardEntryFragment();
        Bundle args = new Bundle();
        // putSerializable requires Address to be Serializable; kept in the arguments, the address
        // is restored when the fragment is re-created.
        args.putSerializable(CreditCardEntryFragment.ADDRESS_KEY, address);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Initializes properties with arguments
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Uses the frameless style with the current theme; onCreateDialog adds the form with no
        // spacing around it.
        setStyle(DialogFragment.STYLE_NO_FRAME, this.getTheme());

        // Without arguments, address keeps whatever a caller assigned to the public field, which
        // may be null.
        if (this.getArguments() != null)
            this.address = (Address) this.getArguments().getSerializable(CreditCardEntryFragment.ADDRESS_KEY);
    }

    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {

        // Passing a listener to each builder call makes the dialog create that button, so onStart
        // can fetch it with getButton.
        AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
                .setPositiveButton(android.R.string.ok, // Overridden in onStart
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                .create();

        // The container is null because the dialog has no parent view yet; the four zeros remove
        // the spacing around the form.
        dialog.setView(this.createDialogView(this.getActivity().getLayoutInflater(), null, savedInstanceState),0,0,0,0);

        return dialog;
    }

    /*
     *  Must override this method in order for positive/negative buttons to NOT be autoclosed when clicked
     */
    @Override
    public void onStart() {
        // DialogFragment shows its dialog inside super.onStart, so the buttons exist once this
        // call returns.
        super.onStart();

        // The host activity must implement CreditCardEntryListener; rethrowing swaps the generic
        // cast message for one that names this requirement.
        final CreditCardEntryListener listener;
        try {
            listener = (CreditCardEntryListener) this.getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Must implement credit card entry listener interface to use this dialog.");
        }

        final AlertDialog dialog = (AlertDialog) this.getDialog();
        dialog.getWindow();
        if (dialog != null) {

            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            // A listener set on the Button view replaces the dialog's own click handling, so the
            // dialog closes only when this code calls dismiss.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    boolean readyToDismiss = false;
                    // buildCreditCard sets exactly one side of the pair: first holds the card on
                    // success, second the error message on failure.
                    Pair<CreditCard,String> returnValues = CreditCardEntryFragment.this.buildCreditCard();

                    if (returnValues.first != null) { // no error message - continue
                        // The address dialog is opened before this one is dismissed; the host's
                        // callback comes later, from that dialog.
                        CreditCardEntryFragment.this.showBillingAddress(listener, returnValues.first);
                        readyToDismiss = true;
                    } else {
                        if (CreditCardEntryFragment.this.toast != null)
                            CreditCardEntryFragment.this.toast.cancel();
                        // LENGTH_LONG gives the user time to read the message while the form stays
                        // open for corrections.
                        CreditCardEntryFragment.this.toast = Toast.makeText(CreditCardEntryFragment.this.getActivity(), returnValues.second, Toast.LENGTH_LONG);
                        CreditCardEntryFragment.this.toast.show();
                        readyToDismiss = false;
                    }

                    if (readyToDismiss) {
                        // This cast requires the host to extend base as well as implement the
                        // listener; the keyboard is hidden while the dialog still exists, before
                        // dismiss.
                        base activity = (base) CreditCardEntryFragment.this.getActivity();
                        activity.hideSoftKeyboard(dialog);
                        CreditCardEntryFragment.this.dismiss();
                    }
                }
            });

            Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports two nulls so the host can tell that the user backed out.
                    listener.onCreditCardEntered(null, null);
                    base activity = (base) CreditCardEntryFragment.this.getActivity();
                    activity.hideSoftKeyboard(dialog);
                    CreditCardEntryFragment.this.dismiss();
                }
            });

            // Handle cancellation of dialog
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog without a button press skips the negative button's
                    // listener, so the same two nulls are reported here.
                    listener.onCreditCardEntered(null, null);
                }
            });
        }
    }

    /**
     * Inflates the form and wires three spinners whose selections are copied into cardType,
     * expMonth and expYear. A spinner reports its initial selection after layout, so each field
     * holds the first option before the user touches it. If no card types are allowed, the list is
     * empty and cardType stays null.
     */
    public View createDialogView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.dialogView = inflater.inflate(R.layout.credit_card_entry_fragment, container, false);

        // Get a reference to the drop down field
        Spinner cardTypeSpinner = (Spinner) this.dialogView.findViewById(R.id.creditCardEntry_cardTypeDD);
        // Only the types enabled in base.params.allowed_credit_cards appear, in the fixed order of
        // getCardTypeOptions.
        String[] cardTypeOptions = getCardTypeOptions();

        // A list adapter is used as the data source for the spinner list
        ArrayAdapter<String> cardTypeAdapter = new ArrayAdapter<String> (this.getActivity(), R.layout.spinnerlayout, cardTypeOptions);
        cardTypeAdapter.setDropDownViewResource(R.layout.spinnerlayout);

        // Set the adapter to the Spinner
        cardTypeSpinner.setAdapter(cardTypeAdapter);
        cardTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the label text itself; the same MsgOvr lookups in buildCreditCard and
                // getCardAbbr turn it back into a card type.
                CreditCardEntryFragment.this.cardType = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do Nothing
            } });

        // Get a reference to the Exp Date Month Spinner
        Spinner expMonthSpinner = (Spinner) this.dialogView.findViewById(R.id.creditCardEntry_expDateMonthDD);
        String[] expMonthOptions = getExpMonthOptions();

        // A list adapter is used as the data source for the spinner list
        ArrayAdapter<String> expMonthAdapter = new ArrayAdapter<String> (this.getActivity(), R.layout.spinnerlayout, expMonthOptions);
        expMonthAdapter.setDropDownViewResource(R.layout.spinnerlayout);

        // Set the adapter to the Spinner
        expMonthSpinner.setAdapter(expMonthAdapter);
        expMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Converted to a code here so buildCreditCard can parse it with the MM pattern;
                // for example, the third label becomes "03".
                CreditCardEntryFragment.this.expMonth = monthCodeFor(parent.getItemAtPosition(position).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do Nothing
            } });

        // Get a reference to the Exp Date Year Spinner
        Spinner expYearSpinner = (Spinner) this.dialogView.findViewById(R.id.creditCardEntry_expDateYearDD);
        String[] expYearOptions = getExpYearOptions();

        // A list adapter is used as the data source for the spinner list
        ArrayAdapter<String> expYearYearAdapter = new ArrayAdapter<String> (this.getActivity(), R.layout.spinnerlayout, expYearOptions);
        expYearYearAdapter.setDropDownViewResource(R.layout.spinnerlayout);

        // Set the adapter to the Spinner
        expYearSpinner.setAdapter(expYearYearAdapter);
        expYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Year labels are plain four-digit numbers, so they are stored exactly as shown.
                CreditCardEntryFragment.this.expYear = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do Nothing
            }
        });

        return this.dialogView;
    }

    /**
     * Maps a month label back to its code by comparing it with the resources getExpMonthOptions
     * lists. Only the first eleven labels are checked, so any other value, including the twelfth
     * label, gives "12".
     */
    public final String monthCodeFor(String value) {
        if (value.equals(base.MsgOvr.getString(getActivity(), R.string.R14041)))
            return "01";
        if (value.equals(base.MsgOvr.getString(getActivity(), R.string.R14042)))
            return "02";
        if (value.equals(base.MsgOvr.getString(getActivity(), R.string.R14043)))
            return "03";
        if (value.equals(base.MsgOvr.getString(getActivity(), R.string.R14044)))
            return "04";
        if (value.equals(base.MsgOvr.getString(getActivity(), R.string.R14045)))
            return "05";
        if (value.equals(base.MsgOvr.getString(getActivity(), R.string.R14046)))
            return "06";
        if (value.equals(base.MsgOvr.getString(getActivity(), R.string.R14047)))
            return "07";
        if (value.equals(base.MsgOvr.getString(getActivity(), R.string.R14048)))
            return "08";
        if (value.equals(base.MsgOvr.getString(getActivity(), R.string.R14049)))
            return "09";
        if (value.equals(base.MsgOvr.getString(getActivity(), R.string.R14050)))
            return "10";
        if (value.equals(base.MsgOvr.getString(getActivity(), R.string.R14051)))
            return "11";

        return "12";
    }

    /**
     * Displays the billing address dialog fragment with an AddressEntryFragment
     * Keep a hold of the credit card information to pass to the delegate's callback method
     */
    public final void showBillingAddress(final CreditCardEntryListener listener, final CreditCard creditCard) {
        // this.address is handed to the address dialog as is and may be null if none was supplied.
        this.billingAddressFragment = AddressEntryFragment.newInstance("Billing Address", this.address);
        // The anonymous listener captures the card that was just built, so the card is still there
        // after this dialog has been dismissed.
        this.billingAddressFragment.setListener(new AddressEntryFragment.AddressEntryListener() {
            @Override
            public void onAddressEntered(Address billingAddress) {
                // A null address counts as cancellation: the card is dropped and two nulls are
                // reported.
                if (billingAddress == null) {
                    listener.onCreditCardEntered(null, null);
                } else {
                    listener.onCreditCardEntered(creditCard, billingAddress);
                }
            }
        });

        // Uses the activity's fragment manager, so the address dialog does not depend on this
        // fragment, which dismisses itself right after.
        this.billingAddressFragment.show(CreditCardEntryFragment.this.getActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Validates the card number, CID and expiration date and builds the credit card,
     * or returns an error message.
     */
    public final Pair<CreditCard,String> buildCreditCard () {

        EditText creditCardNumField = (EditText) this.dialogView.findViewById(R.id.creditCardEntry_cardNumField);
        EditText creditCardCIDField = (EditText) this.dialogView.findViewById(R.id.creditCardEntry_cidField);

        String creditCardNumber = creditCardNumField.getText().toString();
        String cardIdentifierNumber = creditCardCIDField.getText().toString();

        // The card type is compared with the same base.MsgOvr string that the spinner shows.
        if (this.cardType.equals(base.MsgOvr.getString(getActivity(), R.string.R40025))) {

            // Only lengths are checked. The R40025 type needs 15 characters and a 4-character CID,
            // and every other type needs 16 and 3. For example, a 16-digit number with type R40025
            // fails with the R14008 message.
            if (creditCardNumber.length() != 15)
                return new Pair<>(null, base.MsgOvr.getString(getActivity(), R.string.R14008));

            if (cardIdentifierNumber.length() != 4)
                return new Pair<>(null, base.MsgOvr.getString(getActivity(), R.string.R14010));

        } else {

            if (creditCardNumber.length() != 16)
                return new Pair<>(null, base.MsgOvr.getString(getActivity(), R.string.R14009));

            if (cardIdentifierNumber.length() != 3)
                return new Pair<>(null, base.MsgOvr.getString(getActivity(), R.string.R14011));
        }

        // For example, "07" and "2031" give "072031". If a spinner has not reported a selection,
        // the string contains "null", parsing fails and the R14054 message is returned.
        String monthYear = this.expMonth + this.expYear;

        // Locale.US keeps the parsing of digits independent of the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("MMyyyy", Locale.US);
        Date expDate;
        Date thisMonth;
        try {
            expDate = formatter.parse(monthYear);
            // Formatting now as MMyyyy and parsing it back moves today to the first day of the
            // current month, the same precision as expDate.
            thisMonth = formatter.parse(formatter.format(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
            return new Pair<>(null, base.MsgOvr.getString(getActivity(), R.string.R14054));
        }

        // Both dates are the first day of their month, so a card is good through its expiry
        // month; for example, in mid-March 2030 a card expiring 03/2030 is still accepted.
        if (expDate.before(thisMonth))
            return new Pair<>(null, base.MsgOvr.getString(getActivity(), R.string.R14054));

        // The constructor takes the year before the month; the type is stored as the abbreviation
        // getCardAbbr derives from the displayed label.
        CreditCard creditCard = new CreditCard(creditCardNumber, cardIdentifierNumber, this.expYear, this.expMonth, getCardAbbr(this.cardType));
        return new Pair<>(creditCard, null);
    }

    // ///// HELPER METHODS /////

    public final String getCardAbbr(String cardType) {
        // Reverse of getCardTypeOptions: each of the four known labels maps to its abbreviation
        // resource, and any other label maps to unknown_abbr.
        if (cardType.equals(base.MsgOvr.getString(getActivity(), R.string.R40025)))
            return base.MsgOvr.getString(getActivity(), R.string.american_express_abbr);
        if (cardType.equals(base.MsgOvr.getString(getActivity(), R.string.R40024)))
            return base.MsgOvr.getString(getActivity(), R.string.mastercard_abbr);
        if (cardType.equals(base.MsgOvr.getString(getActivity(), R.string.R40023)))
            return base.MsgOvr.getString(getActivity(), R.string.visa_abbr);
        if (cardType.equals(base.MsgOvr.getString(getActivity(), R.string.R40026)))
            return base.MsgOvr.getString(getActivity(), R.string.discover_abbr);
        return base.MsgOvr.getString(getActivity(), R.string.unknown_abbr);
    }

    // Used to populate Credit Card Drop Down
    public final String[] getCardTypeOptions() {

        List<String> cardTypes = new ArrayList<>();

        // Each of the letters A, M, V and D found in allowed_credit_cards enables one type; the
        // order of these checks, not of that value, sets the order of the list.
        if (base.params.allowed_credit_cards.contains("A"))
            cardTypes.add(base.MsgOvr.getString(getActivity(), R.string.R40025)); //"American Express"
        if (base.params.allowed_credit_cards.contains("M"))
            cardTypes.add(base.MsgOvr.getString(getActivity(), R.string.R40024)); //"Mastercard"
        if (base.params.allowed_credit_cards.contains("V"))
            cardTypes.add(base.MsgOvr.getString(getActivity(), R.string.R40023)); //"Visa"
        if (base.params.allowed_credit_cards.contains("D"))
            cardTypes.add(base.MsgOvr.getString(getActivity(), R.string.R40026)); //"Discover"

        return cardTypes.toArray(new String[cardTypes.size()]);
    }

    // Used to populate Expiration Month Drop Down
    public final String[] getExpMonthOptions() {

        List<String> cardMonths = new ArrayList<>();

        // Twelve labels in calendar order; monthCodeFor uses the same resources to recover the
        // month number.
        cardMonths.add(base.MsgOvr.getString(getActivity(), R.string.R14041)); //"January"
        cardMonths.add(base.MsgOvr.getString(getActivity(), R.string.R14042)); //"February"
        cardMonths.add(base.MsgOvr.getString(getActivity(), R.string.R14043)); //"March"
        cardMonths.add(base.MsgOvr.getString(getActivity(), R.string.R14044)); //"April"
        cardMonths.add(base.MsgOvr.getString(getActivity(), R.string.R14045)); //"May"
        cardMonths.add(base.MsgOvr.getString(getActivity(), R.string.R14046)); //"June"
        cardMonths.add(base.MsgOvr.getString(getActivity(), R.string.R14047)); //"July"
        cardMonths.add(base.MsgOvr.getString(getActivity(), R.string.R14048)); //"August"
        cardMonths.add(base.MsgOvr.getString(getActivity(), R.string.R14049)); //"September"
        cardMonths.add(base.MsgOvr.getString(getActivity(), R.string.R14050)); //"October"
        cardMonths.add(base.MsgOvr.getString(getActivity(), R.string.R14051)); //"November"
        cardMonths.add(base.MsgOvr.getString(getActivity(), R.string.R14052)); //"December"

        return cardMonths.toArray(new String[cardMonths.size()]);
    }

    // Used to populate Expiration Year Drop Down
    public final String[] getExpYearOptions() {

        // Get the year the card expires. allows the current year and the next 12 years.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // The loop is inclusive, so in 2030 the list runs from 2030 to 2042, thirteen entries with
        // the current year first.
        int futureInt = currentYear + 12;

        List<String> cardYears = new ArrayList<>();
        for (int i = currentYear; i <= futureInt; i++)
            cardYears.add(Integer.toString(i));

        return cardYears.toArray(new String[cardYears.size()]);
    }
}
