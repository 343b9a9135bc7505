/*
 * Shows a framed-less dialog where the user picks a contact method from a spinner and, for phone,
 * SMS or email, types a value that is checked before being reported to the host activity. onCreate
 * reads optional defaults from the arguments. onCreateDialog builds an AlertDialog whose view
 * comes from createDialogView, which fills the spinner from buildContactViaMap, sorts it with
 * viaComparator, and lets spinner selections drive configureInputField. onStart then replaces the
 * button handlers so OK can keep the dialog open on invalid input. The spinner listener writes
 * selectedContactVia and the OK handler reads it, and the host activity must implement
 * ContactViaEntryListener and extend base.
 */
package com.zaltefen.cyberscript.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zaltefen.cyberscript.Validator;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CPatient;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactViaEntryFragment extends DialogFragment {

    public interface ContactViaEntryListener {
        void onContactViaEntered(String via, String contact);
    }

    public static final String DEFAULT_PHONE_KEY = "DefaultPhone";
    public static final String DEFAULT_EMAIL_KEY = "DefaultEmail";
    public static final String DEFAULT_CONTACT_VIA_KEY = "DefaultContactVia";

    public View dialogView;
    public String defaultPhone;
    public String defaultEmail;
    public String defaultContactVia;
    public String selectedContactVia;
    public Toast toast;

    /**
     * Orders spinner labels by descending rank, so the phone label comes first, then SMS, email,
     * app, and all others last. For example, labels for none, phone and email rank 0, 4 and 2 and
     * sort as phone, email, none.
     */
    public Comparator<String> viaComparator = new Comparator<String>() {
        public int compare(String via1, String via2) {
            return rank(via2) - rank(via1);
        }

        // Compares against localized label text, not codes, so it calls getActivity and only works
        // while the fragment is attached.
        private int rank(String via) {
            if(via.equals(base.MsgOvr.getString(getActivity(), R.string.R40032))) {
                return 4;
            } else if(via.equals(base.MsgOvr.getString(getActivity(), R.string.R40034))) {
                return 3;
            } else if(via.equals(base.MsgOvr.getString(getActivity(), R.string.R40033))) {
                return 2;
            } else if(via.equals(base.MsgOvr.getString(getActivity(), R.string.contact_via_app_label))) {
                return 1;
            }
            // The none label falls here, which keeps it at the end of the sorted list, and
            // createDialogView depends on that for its fallback position.
            return 0;
        }
    };

    public static ContactViaEntryFragment newInstance() {
        return new ContactViaEntryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional, and any absent key falls back to an empty string or the none
        // code below.
        if(getArguments() != null) {
            defaultPhone = getArguments().getString(DEFAULT_PHONE_KEY);
            defaultEmail = getArguments().getString(DEFAULT_EMAIL_KEY);
            defaultContactVia = getArguments().getString(DEFAULT_CONTACT_VIA_KEY);
        }
        if(defaultPhone == null) {
            defaultPhone = "";
        }
        if(defaultEmail == null) {
            defaultEmail = "";
        }
        if(defaultContactVia == null) {
            defaultContactVia = CPatient.CONTACT_VIA_NONE;
        }
        setStyle(DialogFragment.STYLE_NO_FRAME, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-op listeners are still needed because AlertDialog only creates a button when it
        // has text set; onStart swaps in view-level click handlers so that a click no longer
        // dismisses automatically.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // overridden in onStart
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // overridden in onStart
            }
        }).create();

        // The view is inflated with no parent, and the zero spacing lets the layout fill the
        // dialog edge to edge.
        dialog.setView(createDialogView(
                getActivity().getLayoutInflater(),
                null,
                savedInstanceState), 0, 0, 0, 0);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        final ContactViaEntryListener listener;
        // A host that does not implement the listener fails here with a clearer message instead of
        // later on a click.
        try {
            listener = ((ContactViaEntryListener) getActivity());
        } catch (ClassCastException cce) {
            throw new ClassCastException("Must implement contact via entry listener interface to use this dialog.");
        }
        final AlertDialog dialog = (AlertDialog) getDialog();
        // getDialog is null when the fragment is not shown as a dialog, and then there are no
        // buttons to wire.
        if (dialog == null) {
            return;
        }

        // super.onStart has already shown the dialog, so getButton returns the real button here.
        final Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes unless validation fails, and on failure it stays open so the
                // user can correct the value.
                boolean dismiss = true;

                String contact = ((EditText) dialogView.findViewById(R.id.contactViaEntry_contactVia))
                        .getText().toString();

                String errorMessage = validateContactValue(selectedContactVia, contact);
                if(errorMessage != null) {
                    dismiss = false;
                    // The previous toast is cancelled so that repeated invalid taps replace the
                    // message instead of queueing several.
                    if(toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    // strip phone and sms num if necessary
                    if(selectedContactVia.equals(CPatient.CONTACT_VIA_PHONE) ||
                            selectedContactVia.equals(CPatient.CONTACT_VIA_SMS)) {
                        // Only phone and SMS values are unformatted before reporting, and email or
                        // other values pass through as typed.
                        contact = base.UnformatPhoneNum(contact);
                    }
                    listener.onContactViaEntered(selectedContactVia, contact);
                }

                if(dismiss) {
                    ((base) getActivity()).hideSoftKeyboard(dialog);
                    dismiss();
                }
            }
        });

        final Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reports a null method and value so the host can tell an abandoned entry
                // from a real choice.
                listener.onContactViaEntered(null, null);
                ((base) getActivity()).hideSoftKeyboard(dialog);
                dismiss();
            }
        });

        // Back-press or outside-tap cancels also report nulls; the Cancel button calls dismiss
        // rather than cancel, so it does not report twice.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onContactViaEntered(null, null);
            }
        });
    }

    public View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialogView = inflater.inflate(R.layout.contact_via_entry_fragment, container, false);

        //retrieve widgets
        Spinner spinner = (Spinner) dialogView.findViewById(R.id.contactViaEntry_contactViaSpinner);
        final EditText contactViaInput = (EditText) dialogView.findViewById(R.id.contactViaEntry_contactVia);

        //populate widgets
        final BiMap<String, String> contactViaMap = buildContactViaMap();
        // The spinner shows labels, and the BiMap's inverse turns a chosen label back into its
        // code.
        final List<String> contactVias = new ArrayList<>(contactViaMap.values());
        Collections.sort(contactVias, viaComparator);

        // default state
        int selectedPosition = contactVias.size() - 1; //last via label is none
        // A default code whose option is not enabled in Contact_Via_Opts falls back to none.
        if(!contactViaMap.containsKey(defaultContactVia)) {
            defaultContactVia = CPatient.CONTACT_VIA_NONE;
        } else {
            selectedPosition = contactVias.indexOf(contactViaMap.get(defaultContactVia));
        }

        // fill spinner with appropriate values and set state
        spinner.setAdapter(new ArrayAdapter<>(
                getActivity(),
                R.layout.spinnerlayout,
                contactVias));
        // Setting the selection before attaching the listener still leads to onItemSelected after
        // layout, which sets selectedContactVia and configures the field for the initial choice.
        spinner.setSelection(selectedPosition);
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // change contact input field based off of selected contact via mechanism
                selectedContactVia = contactViaMap.inverse().get(contactVias.get(position));
                configureInputField(contactViaInput, selectedContactVia);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });

        return dialogView;
    }

    /**
     * Every selection change resets the field to the matching default, so text typed under one
     * method is replaced when the user switches to another.
     */
    public final void configureInputField(EditText contactViaInput, String selectedContactVia) {
        if(selectedContactVia.equals(CPatient.CONTACT_VIA_PHONE) ||
                selectedContactVia.equals(CPatient.CONTACT_VIA_SMS)) {
            // Phone and SMS show a numeric phone keypad, prefilled with the default phone in
            // display format.
            contactViaInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
            contactViaInput.setVisibility(View.VISIBLE);
            contactViaInput.setText(base.FormatPhoneNum(defaultPhone));
            contactViaInput.setHint(base.MsgOvr.getString(getActivity(), R.string.R32004));
        } else if(selectedContactVia.equals(CPatient.CONTACT_VIA_EMAIL)) {
            contactViaInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
                    InputType.TYPE_CLASS_TEXT);
            contactViaInput.setVisibility(View.VISIBLE);
            contactViaInput.setText(defaultEmail);
            contactViaInput.setHint(base.MsgOvr.getString(getActivity(), R.string.email_placeholder));
        } else {
            // For none, app or any other code the field is hidden, and validateContactValue does
            // not check it.
            contactViaInput.setVisibility(View.GONE);
        }
    }

    public final BiMap<String, String> buildContactViaMap() {
        // HashBiMap throws if two codes are given the same label, so every label string must be
        // distinct.
        BiMap<String, String> contactViaMap = HashBiMap.create();
        contactViaMap.put(CPatient.CONTACT_VIA_NONE, base.MsgOvr.getString(getActivity(), R.string.R40035));

        if(base.params.Contact_Via_Opts.contains("I")) {
            contactViaMap.put(CPatient.CONTACT_VIA_PHONE, base.MsgOvr.getString(getActivity(), R.string.R40032));
        }

        if(base.params.Contact_Via_Opts.contains("S")) {
            contactViaMap.put(CPatient.CONTACT_VIA_SMS, base.MsgOvr.getString(getActivity(), R.string.R40034));
        }

        if(base.params.Contact_Via_Opts.contains("E")) {
            contactViaMap.put(CPatient.CONTACT_VIA_EMAIL, base.MsgOvr.getString(getActivity(), R.string.R40033));
        }

        if(base.params.Contact_Via_Opts.contains("A")) {
            contactViaMap.put(CPatient.CONTACT_VIA_APP, base.MsgOvr.getString(getActivity(), R.string.contact_via_app_label));
        }

        return contactViaMap;
    }

    /**
     * Returns an error message to show, or null when the value is accepted; codes other than
     * phone, SMS and email are never checked. via must be non-null, so OK relies on a spinner
     * selection having been made.
     */
    public final String validateContactValue(String via, String contactInfo) {
        // Phone and SMS share one rule, a 10-digit number, checked on the still-formatted text
        // before unformatting.
        if(via.equals(CPatient.CONTACT_VIA_PHONE) || via.equals(CPatient.CONTACT_VIA_SMS)) {
            if(!Validator.validate10DigitPhoneNum(contactInfo)) {
                return base.MsgOvr.getString(getActivity(), R.string.R25001);
            }
        } else if(via.equals(CPatient.CONTACT_VIA_EMAIL)) {
            if(!Validator.validateEmail(contactInfo)) {
                return base.MsgOvr.getString(getActivity(), R.string.registration_invalid_email);
            }
        }
        return null;
    }
}
