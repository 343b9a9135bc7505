/*
 * Robolectric tests of claiming a patient profile through a two-step verification form, and of
 * changing a patient's contact preference, run against the in-process test server held in
 * server.data. Each test signs in and opens screens through the shared PrescriptionsTest helpers,
 * follows taps into AddNewPrescription or PatientInfo, then fills the form. Form fields are found
 * inside the form container by the FormField stored as each view's tag. Results are checked
 * through toasts, view visibility and the account data on the server, which is read under a lock
 * on server.data. Helpers reset the toast record after setup steps, so a later expectToast sees
 * only the message of the step under test.
 */
package com.zaltefen.cyberscript.activities;

import static com.zaltefen.cyberscript.activities.PrescriptionsTest.expectToast;
import static com.zaltefen.cyberscript.activities.PrescriptionsTest.msg;
import static com.zaltefen.cyberscript.activities.PrescriptionsTest.myPrescriptions;
import static com.zaltefen.cyberscript.activities.PrescriptionsTest.options;
import static com.zaltefen.cyberscript.activities.PrescriptionsTest.row;
import static com.zaltefen.cyberscript.activities.PrescriptionsTest.rx;
import static com.zaltefen.cyberscript.activities.PrescriptionsTest.tap;
import static com.zaltefen.cyberscript.activities.PrescriptionsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.yalehealth.cyberscript.R;
import com.zaltefen.cyberscript.AppTest;
import com.zaltefen.cyberscript.fragments.VerificationFragment;
import com.zaltefen.cyberscript.models.CPatient;
import com.zaltefen.cyberscript.models.CProfile;
import com.zaltefen.cyberscript.verification.RequestForm;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import pharmacyserver.AccountData;

public class ProfileTest extends AppTest {

    /**
     * Runs before every test, so each test works with the server's ProfileSource setting set to
     * "Y".
     */
    @Before
    public void profileMode() {
        server.data.setSetting("ProfileSource", "Y");
    }

    @Test
    public void claimingAPatientWithTheRightAnswersAddsTheProfile() {
        AddNewPrescription add = patientMode();
        answer(add, "DOB", "07/22/1960");
        answer(add, "LastName", "Smith");
        click(add.findViewById(R.id.DoneBtn));
        // When the first step matches, a second step built as a RadioGroup follows, so waiting for
        // question() to be non-null waits for the server's reply.
        waitUntil("the next form", () -> question(add) != null);
        assertTrue(texts(form(add)).contains("Which of these medications has the patient been prescribed?"));
        expectToast(msg(R.string.verification_prompt));

        choose(add, "Amlodipine 5 mg tablet");
        click(add.findViewById(R.id.DoneBtn));
        // Choosing the right medication completes the claim: the toast names the patient, the
        // screen closes, and patient id 2 joins the account's patient list on the server.
        expectToast(msg(R.string.profile_added_label) + " John Smith " + msg(R.string.HasBeenAdded));
        assertTrue(add.isFinishing());
        assertTrue(claimed("jsmith", 2));
        EditList list = launch(EditList.class, null);
        // Once the patient is claimed, the prescription's row in the list offers only the info and
        // hide options.
        assertEquals(List.of(msg(R.string.popup_info), msg(R.string.popup_hide)), options(row(list, rx("6100001"))));
    }

    @Test
    public void aWrongAnswerShowsTheServersDeniedMessage() {
        AddNewPrescription add = patientMode();
        answer(add, "DOB", "01/01/1970");
        answer(add, "LastName", "Smith");
        click(add.findViewById(R.id.DoneBtn));
        // The denial text is the server's own message, shown unchanged.
        expectToast("The date of birth details you entered do not match our records for Rx# 6100001.");
        // A refused answer keeps the screen open and leaves the account's patient list as it was.
        assertFalse(add.isFinishing());
        assertFalse(claimed("jsmith", 2));
    }

    @Test
    public void aVerificationTheServerFailsStillAnswersTheCaller() {
        AddNewPrescription add = patientMode();
        // Removing the prescription from the server's data, under its lock, makes the verification
        // request fail.
        synchronized (server.data) {
            server.data.prescriptions.removeIf(x -> x.rx.equals("6100001"));
        }
        VerificationFragment verification = (VerificationFragment) add.getSupportFragmentManager().findFragmentById(R.id.addNew_verificationFragment);
        List<String> answers = new ArrayList<>();
        // isVerified is called directly, and the callback records each result as "verified
        // message" so both the number of calls and their contents can be checked.
        verification.isVerified((verified, message) -> answers.add(verified + " " + message));
        waitUntil("the answer", () -> !answers.isEmpty());
        // Exactly one callback reports false with the same text as the latest toast, which shows
        // that a failure still reaches the caller.
        assertEquals(List.of("false " + ShadowToast.getTextOfLatestToast()), answers);
    }

    @Test
    public void patientInfoClaimsAnUnclaimedProfileWithTheFormsVerifyButton() {
        EditList list = myPrescriptions("jsmith", "Hamden1960");
        // The patient's row opens PatientInfo. An unclaimed patient shows the claim layout, and
        // its form loads asynchronously, hence the wait for the DOB field.
        tap(row(list, patient("John Smith")));
        PatientInfo info = follow(list, PatientInfo.class);
        assertEquals(View.VISIBLE, info.findViewById(R.id.patientInfo_claimLayout).getVisibility());
        waitUntil("the form", () -> field(info, "DOB") != null);
        answer(info, "DOB", "07/22/1960");
        answer(info, "LastName", "Smith");
        // Here the form's own verify button, found by verifyButton, submits each step in place of
        // a screen button.
        click(verifyButton(info));
        waitUntil("the next form", () -> question(info) != null);
        choose(info, "Amlodipine 5 mg tablet");
        click(verifyButton(info));

        expectToast(msg(R.string.profile_added_label) + " John Smith " + msg(R.string.HasBeenAdded));
        // After the claim, the settings layout takes the claim layout's place on the same screen.
        assertEquals(View.VISIBLE, info.findViewById(R.id.patientInfo_settingsLayout).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.patientInfo_claimLayout).getVisibility());
        assertTrue(claimed("jsmith", 2));
    }

    @Test
    public void changingThePatientsContactPreferenceShowsAndSavesIt() {
        PatientInfo info = janesInfo();
        // contactDialog chooses the spinner option with this label and types the address. The
        // positive button then closes the dialog.
        AlertDialog dialog = contactDialog(info, msg(R.string.R40033), "jane.d@example.net");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
        assertEquals("We will email you at jane.d@example.net.", text(info, R.id.patientInfo_contactViaMsg));
        // The server copy updates asynchronously, so the test waits until ContactVia is "E" before
        // it checks the saved email.
        waitUntil("the preference on the server", () -> "E".equals(storedJane().ContactVia));
        assertEquals("jane.d@example.net", storedJane().Email);
    }

    @Test
    public void aTextNumberWithoutTenDigitsIsRefused() {
        PatientInfo info = janesInfo();
        String before = text(info, R.id.patientInfo_contactViaMsg);
        // The text-message option with a number of fewer than ten digits is refused. A toast
        // appears, the dialog stays open and the shown preference does not change.
        AlertDialog dialog = contactDialog(info, msg(R.string.R40034), "555-0199");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        expectToast(msg(R.string.R25001));
        assertTrue(dialog.isShowing());
        assertEquals(before, text(info, R.id.patientInfo_contactViaMsg));
    }

    @Test
    public void patientInfoForAPatientNotOnTheAccountSaysSo() {
        myPrescriptions("jane", "Harbor2024");
        PatientInfo info = launch(PatientInfo.class, new Intent(RuntimeEnvironment.getApplication(), PatientInfo.class)
                .putExtra(PatientInfo.PATIENT_NAME_KEY, "John Doe").putExtra(PatientInfo.PATIENT_PHONE_KEY, "2035550100"));
        // Launching PatientInfo directly with a name and phone for which the signed-in account has
        // no patient gives the R10006 toast and no claim layout.
        expectToast(msg(R.string.R10006));
        assertEquals(View.GONE, info.findViewById(R.id.patientInfo_claimLayout).getVisibility());
    }

    // ---- helpers

    /** jsmith's AddNewPrescription with the Rx of his unclaimed patient, switched to Patient mode and its forms loaded. */
    private static AddNewPrescription patientMode() {
        EditList list = myPrescriptions("jsmith", "Hamden1960");
        // The row whose item is null leads to AddNewPrescription.
        tap(row(list, Objects::isNull));
        AddNewPrescription add = follow(list, AddNewPrescription.class);
        ((TextView) add.findViewById(R.id.PrescriptionNumTxtBox)).setText("6100001");
        // Choosing the profile radio button with the Rx number entered loads the verification
        // form. The arrival of its DOB field marks the form as ready.
        click(add.findViewById(R.id.addPrescription_rbtnProfile));
        waitUntil("the verification form", () -> field(add, "DOB") != null);
        // Toasts raised while loading are dropped, so each test sees only its own.
        ShadowToast.reset();
        return add;
    }

    private static PatientInfo janesInfo() {
        EditList list = myPrescriptions("jane", "Harbor2024");
        tap(row(list, patient("Jane Doe")));
        PatientInfo info = follow(list, PatientInfo.class);
        // The visible settings layout shows that this patient is already claimed on the account.
        assertEquals(View.VISIBLE, info.findViewById(R.id.patientInfo_settingsLayout).getVisibility());
        return info;
    }

    /** Opens the contact preference dialog, picks the option and types the contact. */
    private static AlertDialog contactDialog(PatientInfo info, String option, String contact) {
        click(info.findViewById(R.id.patientInfo_changeContactViaBtn));
        AlertDialog dialog = (AlertDialog) waitForDialog();
        // The option is matched by its label text. With no match the spinner keeps its selection,
        // and with several matches the last one wins.
        Spinner spinner = dialog.findViewById(R.id.contactViaEntry_contactViaSpinner);
        for (int i = 0; i < spinner.getCount(); i++)
            if (option.equals(spinner.getItemAtPosition(i)))
                spinner.setSelection(i);
        // idle() runs between the selection and the typing, so work queued by the selection runs
        // first.
        idle();
        ((EditText) dialog.findViewById(R.id.contactViaEntry_contactVia)).setText(contact);
        // Toasts from opening the dialog are cleared, so the caller's expectToast checks only the
        // result of pressing the button.
        ShadowToast.reset();
        return dialog;
    }

    private static Predicate<Object> patient(String name) {
        // Rows holding something other than a CProfile, or a profile with no patient, never match.
        return o -> o instanceof CProfile && ((CProfile) o).Patient != null && name.equals(((CProfile) o).Patient.Name);
    }

    private static ViewGroup form(Activity screen) {
        return screen.findViewById(R.id.verification_formContainer);
    }

    /**
     * Only direct children of the form container are searched, and the key comes from each view's
     * FormField tag. Null means the form is not built yet, and the waits rely on that.
     */
    private static EditText field(Activity screen, String key) {
        ViewGroup form = form(screen);
        for (int i = 0; i < form.getChildCount(); i++)
            if (form.getChildAt(i).getTag() instanceof RequestForm.FormField
                    && key.equals(((RequestForm.FormField) form.getChildAt(i).getTag()).Key))
                return (EditText) form.getChildAt(i);
        return null;
    }

    /**
     * The first RadioGroup child is the multiple-choice step. Null means that step has not
     * appeared yet.
     */
    private static RadioGroup question(Activity screen) {
        ViewGroup form = form(screen);
        for (int i = 0; i < form.getChildCount(); i++)
            if (form.getChildAt(i) instanceof RadioGroup)
                return (RadioGroup) form.getChildAt(i);
        return null;
    }

    private static void answer(Activity screen, String key, String text) {
        // The field must already exist, so callers wait for it first.
        field(screen, key).setText(text);
    }

    /**
     * Every radio button whose text equals the choice is clicked, and if none matches nothing is
     * clicked. Toasts are cleared afterwards.
     */
    private static void choose(Activity screen, String choice) {
        RadioGroup group = question(screen);
        for (int i = 0; i < group.getChildCount(); i++)
            if (choice.equals(((RadioButton) group.getChildAt(i)).getText().toString()))
                click(group.getChildAt(i));
        ShadowToast.reset();
    }

    /**
     * RadioButton is itself a Button subclass, so the answer choices must be skipped to find the
     * form's submit button.
     */
    private static Button verifyButton(Activity screen) {
        ViewGroup form = form(screen);
        for (int i = 0; i < form.getChildCount(); i++)
            if (form.getChildAt(i) instanceof Button && !(form.getChildAt(i) instanceof RadioButton))
                return (Button) form.getChildAt(i);
        throw new AssertionError("no button on the form");
    }

    /**
     * The account is found by username, and a claim shows up as the patient id in its patients
     * list.
     */
    private static boolean claimed(String username, int patientId) {
        synchronized (server.data) {
            return AccountData.of(server.data).find(username).patients.contains(patientId);
        }
    }

    /**
     * When no profile has patient id 1, a blank CPatient is returned, so a polling condition reads
     * empty fields rather than hitting null.
     */
    private static CPatient storedJane() {
        synchronized (server.data) {
            for (CProfile profile : AccountData.of(server.data).find("jane").user.Profiles)
                if (profile.Patient.Id == 1)
                    return profile.Patient;
            return new CPatient();
        }
    }
}
