/*
 * Shows one patient profile, found from the current user by the name and phone extras, and lets
 * the user claim it or change how the patient is contacted. onCreate inflates the layout, fills it
 * through updateProfileView and, for an unclaimed profile, starts verification against the first
 * prescription's Rx number. A passed verification calls claimProfile, whose callback replaces the
 * shared profile field and redraws the panels. Contact changes come back through
 * onContactViaEntered, which edits the patient in place, flags the account as changed and
 * refreshes the labels. The help dialog is kept in a field so onStop can dismiss it.
 */
package com.zaltefen.cyberscript.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.AccountMgr;
import com.zaltefen.cyberscript.fragments.ContactViaEntryFragment;
import com.zaltefen.cyberscript.fragments.VerificationFragment;
import com.zaltefen.cyberscript.models.CPatient;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CProfile;
import com.zaltefen.cyberscript.models.CUser;
import com.yalehealth.cyberscript.R;

import java.util.Calendar;
import java.util.Iterator;

public class PatientInfo extends base implements ContactViaEntryFragment.ContactViaEntryListener {

    /**
     * Intent extra keys that callers use to pass the patient's name and phone; onCreate reads both
     * to look up the profile.
     */
    public static final String PATIENT_NAME_KEY = "Name";
    public static final String PATIENT_PHONE_KEY = "Phone";
    private VerificationFragment verificationFragment;
    /**
     * Help dialog on screen, kept so onStop can dismiss it; its OK button sets this back to null.
     */
    private AlertDialog dialog;
    /**
     * Profile on screen, replaced by the claim callback and read by the button handlers and the
     * contact callback, which assume onCreate found one.
     */
    private CProfile profile;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String profileName = this.getIntent().getStringExtra(PATIENT_NAME_KEY);
        String profilePhone = this.getIntent().getStringExtra(PATIENT_PHONE_KEY);
        // The layout has to be inflated before updateProfileView, because it looks up views by id.
        // A null profile hides both layouts there, and the check below stops with a notice.
        profile = user.getProfileForPatientInfo(profileName, profilePhone);

        initLayout();

        updateProfileView(profile);

        // With no profile or no prescriptions there is no Rx number to verify with, so the screen
        // stays as drawn and the verification listener is never attached.
        if (profile == null || profile.Prescriptions.isEmpty()) {
            Toast.makeText(this, MsgOvr.getString(this, R.string.R10006), Toast.LENGTH_LONG).show();
            return;
        }

        // The verification fragment is declared in the layout, so it exists only after initLayout;
        // its listener turns a passed verification into a claim.
        verificationFragment = (VerificationFragment) this.getSupportFragmentManager()
                .findFragmentById(R.id.patientInfo_verificationFragment);
        verificationFragment.setVerifiedListener(new VerificationFragment.VerifiedListener() {
            @Override
            public void onVerified() {
                claimProfile();
            }
        });
        // A claimed profile skips verification; otherwise the check uses the first prescription's
        // Rx number and the user's pharmacy number.
        if (!profile.isClaimed())
            verificationFragment.verifyForRx(profile.Prescriptions.get(0).RxNumber, user.getPharmacy().PharmNo, true);
    }

    /**
     * Opens the contact entry dialog prefilled with the patient's current method, email and phone;
     * the chosen values come back through onContactViaEntered.
     */
    public void changeContactViaBtnHandler(View view) {
        ContactViaEntryFragment f = ContactViaEntryFragment.newInstance();
        Bundle args = new Bundle();
        args.putString("DefaultContactVia", profile.Patient.ContactVia);
        args.putString("DefaultEmail", profile.Patient.Email);
        args.putString("DefaultPhone", profile.Patient.Phone);
        f.setArguments(args);
        f.show(getSupportFragmentManager(), "ContactViaFragment");
    }

    /**
     * Asks the user object to claim this profile by its first Rx number and the pharmacy number;
     * the empty check guards the get(0) below.
     */
    public void claimProfile() {
        if (profile.Prescriptions.isEmpty()) {
            Toast.makeText(this, MsgOvr.getString(this, R.string.R10006), Toast.LENGTH_LONG).show();
            return;
        }

        String rxNumber = profile.Prescriptions.get(0).RxNumber;
        user.claimProfile(this, rxNumber, user.getPharmacy().PharmNo, new CUser.ProfileClaimCallback() {
            @Override
            public void onProfileClaim(boolean success, String error, CProfile updatedProfile) {
                // The callback can arrive after the activity has stopped running, so it skips all
                // view and toast work then.
                if (!isActivityRunning)
                    return;

                if (!success) {
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                    return;
                }

                // The returned profile replaces the old one, so later handlers see the claimed
                // state and the redraw swaps the claim panel for the settings panel.
                profile = updatedProfile;

                updateProfileView(profile);

                // The toast joins the profile-added text, the patient's name and the
                // has-been-added text with single spaces between them.
                String message = MsgOvr.getString(getApplicationContext(), R.string.profile_added_label) + ' '
                                + profile.Patient.Name + ' ';
                message += MsgOvr.getString(getApplicationContext(), R.string.HasBeenAdded);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Clears the hidden flag on each prescription of this profile; only the in-memory objects
     * change here.
     */
    public void unhidePrescriptionsBtnHandler(View view) {
        for (CPrescription rx : profile.Prescriptions) {
            rx.IsHidden = false;
        }
    }

    /**
     * Builds the help text as HTML with a bold title line above the message, then shows it in the
     * tracked help dialog.
     */
    public void contactViaHelpBtnHandler(View view) {
        Spanned text = Html.fromHtml(
                "<b>" + MsgOvr.getString(this, R.string.contact_via_help_title) + "</b>"
                + "<br>" + MsgOvr.getString(this, R.string.contact_via_help_msg));
        showHelpDialog(text);
    }

    /**
     * Dismissing here keeps the help dialog from staying up once the screen is no longer visible.
     */
    public void onStop() {
        super.onStop();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onContactViaEntered(String contactVia, String contactInfo) {
        // If either value is null the patient is left unchanged.
        if (contactVia == null || contactInfo == null)
            return;

        // The patient object is edited in place, the account is flagged as changed, and both
        // labels are then redrawn from it.
        profile.Patient.setContactVia(contactVia, contactInfo);
        AccountMgr.notifyUserChanged();

        showPatientInfo(profile.Patient);
        showContactVia(profile.Patient);
    }

    /**
     * Sets the summary text and the name label; a null patient leaves both as they were.
     */
    private void showPatientInfo(CPatient patient) {
        if (patient == null)
            return;

        TextView patientInfo = (TextView) findViewById(R.id.patientInfo_patientInfoLabel);
        patientInfo.setText(patient.getPatientInfo(this));
        TextView patientName = (TextView) findViewById(R.id.patientInfo_label);
        patientName.setText(patient.Name);
    }

    private void showContactVia(CPatient patient) {
        if (patient == null)
            return;

        TextView contactViaMsg = (TextView) findViewById(R.id.patientInfo_contactViaMsg);
        contactViaMsg.setText(getContactViaText(patient));
    }

    /**
     * Picks the panel to show: neither when the profile is null, the settings panel with contact
     * details for a claimed profile, or the claim panel otherwise. When
     * disablePatientContactPreference is set, settings are hidden regardless, so a claimed profile
     * then shows neither panel.
     */
    private void updateProfileView(CProfile profile) {
        RelativeLayout settingsLayout = (RelativeLayout) findViewById(R.id.patientInfo_settingsLayout);
        RelativeLayout claimLayout = (RelativeLayout) findViewById(R.id.patientInfo_claimLayout);

        if (profile == null) {
            settingsLayout.setVisibility(View.GONE);
            claimLayout.setVisibility(View.GONE);
            return;
        }

        showPatientInfo(profile.Patient);

        if (profile.isClaimed()) {
            showContactVia(profile.Patient);
            settingsLayout.setVisibility(View.VISIBLE);
            claimLayout.setVisibility(View.GONE);
        }
        else {
            settingsLayout.setVisibility(View.GONE);
            claimLayout.setVisibility(View.VISIBLE);
        }

        if (params.disablePatientContactPreference)
            settingsLayout.setVisibility(View.GONE);
    }

    /**
     * Inflates the screen, applies the looked-up background, logo and button images, and writes
     * the current year into the footer by replacing [YEAR] in its text.
     */
    private void initLayout() {
        LayoutInflater factory = getLayoutInflater();
        View v = factory.inflate(R.layout.patient_info_layout, null);
        v.setBackgroundDrawable(imageMgr.lookup("background"));
        setContentView(v);

        ImageView aisLogo = (ImageView) findViewById(R.id.patientInfo_aisLogo);
        aisLogo.setImageDrawable(imageMgr.lookup("aislogo"));

        Button contactHelpBtn = (Button) findViewById(R.id.patientInfo_contactViaHelpBtn);
        contactHelpBtn.setBackgroundDrawable(imageMgr.lookup("bluebutton"));

        Button changeSettingsBtn = (Button) findViewById(R.id.patientInfo_changeContactViaBtn);
        changeSettingsBtn.setBackgroundDrawable(imageMgr.lookup("graybutton"));

        Calendar cal = Calendar.getInstance();
        TextView cyberscriptFooter = (TextView) findViewById(R.id.patientInfo_footer);
        cyberscriptFooter.setText(MsgOvr.getString(this, R.string.CyberScriptFooter)
                .replace("[YEAR]", String.valueOf(cal.get(Calendar.YEAR))));
    }

    /**
     * Maps the patient's contact method to a message: phone and SMS insert the formatted phone
     * number, email inserts the address, app picks this-device or other-device text, and any other
     * value gives the no-contact text.
     */
    private String getContactViaText(CPatient patient) {
        if (patient.ContactVia.equals(CPatient.CONTACT_VIA_PHONE)) {
            return MsgOvr.getString(this, R.string.contact_via_phone_details)
                    .replace("[CONTACT_INFO]", FormatPhoneNum(patient.Phone));
        }
        else if (patient.ContactVia.equals(CPatient.CONTACT_VIA_SMS)) {
            return MsgOvr.getString(this, R.string.contact_via_sms_details)
                    .replace("[CONTACT_INFO]", FormatPhoneNum(patient.Phone));
        }
        else if (patient.ContactVia.equals(CPatient.CONTACT_VIA_EMAIL)) {
            return MsgOvr.getString(this, R.string.contact_via_email_details)
                    .replace("[CONTACT_INFO]", patient.Email);
        }
        else if (patient.ContactVia.equals(CPatient.CONTACT_VIA_APP)) {
            // App contact counts as this device only when the stored device id equals the current
            // user's device id.
            if (patient.DeviceId.equals(user.getDeviceId()))
                return MsgOvr.getString(this, R.string.contact_via_this_app_details);
            else
                return MsgOvr.getString(this, R.string.contact_via_other_app_details);
        }
        else {
            return MsgOvr.getString(this, R.string.contact_via_none_details);
        }
    }

    /**
     * The OK handler dismisses the dialog and clears the field, so onStop finds nothing left to
     * dismiss.
     */
    private void showHelpDialog(CharSequence text) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle("");
        dlgAlert.setMessage(text);
        dlgAlert.setPositiveButton(MsgOvr.getString(this, R.string.OKButtonTitle),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PatientInfo.this.dialog = null;
                    }
                });
        this.dialog = dlgAlert.create();
        this.dialog.show();
    }

}
