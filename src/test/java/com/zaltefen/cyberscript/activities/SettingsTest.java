/*
 * Drives the signed-in account screens against the test server held in AppTest. Each test signs in
 * through AppTest's helpers, opens a screen or dialog, fills fields and taps buttons. It then
 * checks the toast text, the next started intent and the account the server stored. Toasts are
 * read with toastAfter, which compares ShadowToast's count before and after a click, so each check
 * sees only the toast that click caused. Server records are read under the lock on server.data,
 * which the import tests also hold to keep the server from answering mid-step, and delayed updates
 * are driven by advancing the main looper's clock.
 */
package com.zaltefen.cyberscript.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.yalehealth.cyberscript.R;
import com.zaltefen.cyberscript.AccountMgr;
import com.zaltefen.cyberscript.AppTest;
import com.zaltefen.cyberscript.ExistingAcctMgr;
import com.zaltefen.cyberscript.fragments.ChangeSecurityQFragment;
import com.zaltefen.cyberscript.fragments.ImportExistingAcctFragment;
import com.zaltefen.cyberscript.models.CsPharmacy;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import pharmacyserver.AccountData;

/** The account screens behind MainMenu's settings button, the legacy account import, session expiry and sync. */
public class SettingsTest extends AppTest {

    @Test
    public void savingSettingsStoresTheNamesAndTheHomePharmacyFromTheLocator() {
        UserPreferences prefs = openPrefs("jane", "Harbor2024");
        // An empty first name is refused with the full-name message, checked before the email
        // field.
        field(prefs, R.id.userPref_firstNameField, "");
        assertEquals(str(R.string.registration_invalid_full_name), toastAfter(prefs.findViewById(R.id.userPref_saveBtn)));
        field(prefs, R.id.userPref_firstNameField, "Janet");
        // With the name fixed, an address without a domain part is the next thing refused.
        field(prefs, R.id.userPref_emailField, "janet@");
        assertEquals(str(R.string.registration_invalid_email), toastAfter(prefs.findViewById(R.id.userPref_saveBtn)));

        click(prefs.findViewById(R.id.userPref_changePharmacyBtn));
        // The locator is only started here; LocatorContext tells it which flow asked, and this
        // test answers in its place below.
        Intent locator = waitForStart(prefs);
        assertEquals("ChangePharmacyDefault", locator.getStringExtra("LocatorContext"));
        // The locator's answer (LocatorTest drives the pick itself).
        shadowOf(prefs).receiveResult(locator, Activity.RESULT_OK, new Intent().putExtra("SelectedPharmacy", pharmacy(prefs, "1002")));
        // The card is redrawn asynchronously, so the test polls until the new store's address
        // appears instead of checking at once.
        waitUntil("the new card", () -> texts(prefs.findViewById(R.id.userPref_pharmacyInfo)).contains("2300 Whitney Ave"));

        field(prefs, R.id.userPref_emailField, "janet@example.org");
        assertEquals(str(R.string.infosaved_success), toastAfter(prefs.findViewById(R.id.userPref_saveBtn)));
        // The screen finishes as soon as the save is accepted, but the server write runs
        // afterwards, so the stored fields are polled below.
        assertTrue(prefs.isFinishing());
        waitUntil("the server to store it", () -> {
            AccountData.Account a = account("jane");
            return "Janet".equals(a.user.FirstName) && "janet@example.org".equals(a.user.Email) && "1002".equals(a.user.HomePharmacyNumber);
        });
    }

    @Test
    public void changingThePasswordShowsMismatchAndServerRulesThenStoresIt() {
        UserPreferences prefs = openPrefs("jane", "Harbor2024");
        click(prefs.findViewById(R.id.userPref_changePasswordBtn));
        AlertDialog d = dialog(prefs);
        field(d, R.id.changePass_currentPasswordField, "Harbor2024");
        field(d, R.id.changePass_newPasswordField, "short");
        field(d, R.id.changePass_confirmNewPasswordField, "shorter");
        // A mismatched confirmation is refused locally with a toast, before any request.
        assertEquals(str(R.string.registration_confirm_password_error), toastAfter(ok(d)));

        field(d, R.id.changePass_confirmNewPasswordField, "short");
        // Matching but too short, the password reaches the server, whose rule messages appear in
        // the issues list, each line starting with "- ".
        click(ok(d));
        TextView issues = d.findViewById(R.id.changePass_issuesList);
        waitUntil("the server's account errors", () -> issues.getVisibility() == View.VISIBLE);
        assertTrue(issues.getText().toString().startsWith("- The password must be at least 8 characters long."));

        field(d, R.id.changePass_newPasswordField, "Harbor2025");
        field(d, R.id.changePass_confirmNewPasswordField, "Harbor2025");
        field(d, R.id.changePass_currentPasswordField, "Harbor1999");
        // A wrong current password fails the whole change even though the new pair is valid, and
        // the earlier issues list is hidden again.
        assertEquals(str(R.string.change_password_failed), toastAfter(ok(d)));
        assertEquals(View.GONE, issues.getVisibility());

        field(d, R.id.changePass_currentPasswordField, "Harbor2024");
        assertEquals(str(R.string.changePass_success), toastAfter(ok(d)));
        assertFalse(d.isShowing());
        // The server now holds the new password, which proves the dialog sent the pair from the
        // fields and not a stale one.
        assertEquals("Harbor2025", account("jane").password);
    }

    @Test
    public void changingTheSecurityQuestionChecksTheFieldsAndThePassword() {
        UserPreferences prefs = openPrefs("jane", "Harbor2024");
        click(prefs.findViewById(R.id.userPref_changeSecurityQBtn));
        AlertDialog d = dialog(prefs);
        // The checks run in a fixed order: password, then question, then answer, and each empty
        // field stops at its own message.
        assertEquals(str(R.string.registration_invalid_password), toastAfter(ok(d)));
        field(d, R.id.changeSecQ_passwordField, "Harbor1999");
        // A wrong password still gets the question message, so the fields are validated before the
        // password is tested by the server.
        assertEquals(str(R.string.registration_invalid_security_question), toastAfter(ok(d)));

        Spinner questions = d.findViewById(R.id.changeSecQ_securityQSpinner);
        // Position 0 is the prompt, so any index from 1 to 5 is a real question; index 2 is one of
        // them.
        assertEquals("the prompt and the five questions", 6, questions.getAdapter().getCount());
        questions.setSelection(2);
        idle();
        // The chosen id is read from the fragment itself, because the spinner only shows the
        // question text.
        String question = ((ChangeSecurityQFragment) prefs.getSupportFragmentManager().findFragmentByTag("dialog")).selectedQuestionId;
        assertTrue(question, question.matches("securityQ[1-5]"));
        assertEquals(str(R.string.registration_invalid_security_answer), toastAfter(ok(d)));

        field(d, R.id.changeSecQ_securityAField, "Maple");
        // All fields are filled now, so the wrong password is refused by the server with the
        // change-failed message.
        assertEquals(str(R.string.change_security_question_failed), toastAfter(ok(d)));
        field(d, R.id.changeSecQ_passwordField, "Harbor2024");
        assertEquals(str(R.string.changeSecQ_success), toastAfter(ok(d)));
        assertFalse(d.isShowing());
        // The server keeps the id the fragment reported, not the spinner position.
        assertEquals(question, account("jane").questionId);
        assertEquals("Maple", account("jane").answer);
    }

    @Test
    public void deletingTheAccountNeedsThePasswordThenReturnsToLogin() {
        UserPreferences prefs = openPrefs("jane", "Harbor2024");
        PreferenceManager.getDefaultSharedPreferences(prefs).edit().putString("Username", "JANE").commit();
        click(prefs.findViewById(R.id.userPref_deleteAccountBtn));
        AlertDialog d = dialog(prefs);
        // With no password entered, the dialog refuses with R54031.
        assertEquals(str(R.string.R54031), toastAfter(ok(d)));
        field(d, R.id.deleteAcct_password, "Harbor1999");
        assertEquals(str(R.string.delete_account_failed), toastAfter(ok(d)));
        // A wrong password leaves the server account in place.
        assertNotNull(account("jane"));

        field(d, R.id.deleteAcct_password, "Harbor2024");
        assertEquals(str(R.string.deleteAcct_deleteSuccess), toastAfter(ok(d)));
        Intent next = waitForStart(prefs);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK puts Login on an emptied task, so the back button cannot return
        // to screens of the deleted account.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The shared user object is dropped as well as the server record and the saved name.
        assertNull(base.user);
        assertNull(account("jane"));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(prefs).getString("Username", null));
    }

    @Test
    public void aLegacyAccountFileIsImportedWithItsPassword() throws Exception {
        // The file is written before sign-in, so the import dialog is already up when MainMenu
        // arrives.
        File file = legacyAccount("6100002");
        MainMenu menu = signIn("jsmith", "Hamden1960");
        AlertDialog d = dialog(menu);
        field(d, R.id.importAcct_passwordField, "Legacy8");
        // Legacy8 builds a different key, so the file cannot be read, and the dialog stays open
        // for another try.
        assertEquals(str(R.string.importAcct_failure), toastAfter(ok(d)));
        field(d, R.id.importAcct_passwordField, "Legacy9");
        assertEquals(str(R.string.importAcct_success), toastAfter(ok(d)));
        assertFalse(d.isShowing());
        // A successful import deletes the file, so the dialog is not offered again on the next
        // sign-in.
        assertFalse(file.exists());
        assertNotNull(base.user.getPrescriptionForNumber("6100002"));
        // The prescription is added locally at once, but reaches the server only later, so that
        // side is polled.
        waitUntil("the server to store it", () -> account("jsmith").user.OtherPrescriptions.stream().anyMatch(p -> "6100002".equals(p.RxNumber)));
    }

    @Test
    public void aLegacyImportCancelledDuringItsLookupOrByBackLeavesNoDialog() throws Exception {
        File file = legacyAccount("6100002");
        MainMenu menu = signIn("jsmith", "Hamden1960");
        AlertDialog d = dialog(menu);
        field(d, R.id.importAcct_passwordField, "Legacy9");
        synchronized (server.data) {   // the server answers once both taps are in
            // Both taps are made while the lock is held, so the cancel lands while the lookup is
            // still waiting for its answer.
            ok(d).performClick();
            d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        // finishRequests lets the held request complete; its result must not add the prescription
        // to the cancelled import.
        finishRequests();
        assertNull(base.user.getPrescriptionForNumber("6100002"));
        assertFalse(file.exists());

        // A fresh file is written because the cancel above deleted the first one.
        legacyAccount("6100002");
        menu.showImportAccountDialog();
        // Back cancels just as the negative button does: the fragment is gone and the file is
        // deleted.
        dialog(menu).onBackPressed();
        idle();
        assertNull(menu.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertFalse(file.exists());
    }

    @Test
    public void aLegacyImportEndsWhenTheScreenIsLeftOrRecreatedDuringIt() throws Exception {
        File file = legacyAccount("6100002");
        MainMenu menu = signIn("jsmith", "Hamden1960");
        AlertDialog d = dialog(menu);
        field(d, R.id.importAcct_passwordField, "Legacy9");
        Bundle state = new Bundle();
        synchronized (server.data) {   // the user leaves the screen before the server answers
            ok(d).performClick();
            // Saving state while the request is open mimics leaving the screen; the import must
            // still finish and close its dialog.
            InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(menu, state);
        }
        waitUntil("the import", () -> base.user.getPrescriptionForNumber("6100002") != null);
        assertFalse(d.isShowing());

        // The system recreates the screen from that state: the restored dialog has lost its listener.
        legacyAccount("6100001");
        MainMenu again = Robolectric.buildActivity(MainMenu.class, menu.getIntent()).setup(state).get();
        idle();
        ImportExistingAcctFragment restored = null;
        for (Fragment f : again.getSupportFragmentManager().getFragments())
            if (f instanceof ImportExistingAcctFragment && ((ImportExistingAcctFragment) f).listener == null)
                restored = (ImportExistingAcctFragment) f;
        AlertDialog r = (AlertDialog) restored.getDialog();
        field(r, R.id.importAcct_passwordField, "Legacy9");
        assertEquals(str(R.string.importAcct_success), toastAfter(ok(r)));
        assertNotNull(base.user.getPrescriptionForNumber("6100001"));
        assertFalse(r.isShowing());
        assertFalse(file.exists());
    }

    @Test
    public void aLegacyImportDialogOutlivesARotationWithItsData() throws Exception {
        File file = legacyAccount("6100002");
        MainMenu menu = signIn("jsmith", "Hamden1960");
        // A second MainMenu is built from the same intent and then recreated, as on rotation.
        ActivityController<MainMenu> c = Robolectric.buildActivity(MainMenu.class, menu.getIntent()).setup();
        idle();
        c.recreate();
        idle();
        // Recreating must not consume the file, since no password has been entered yet.
        assertTrue(file.exists());
        ImportExistingAcctFragment shown = null;
        for (Fragment f : c.get().getSupportFragmentManager().getFragments())
            if (f instanceof ImportExistingAcctFragment) {
                // Only one import dialog may survive the recreation; a duplicate would fail here.
                assertNull("one import dialog", shown);
                shown = (ImportExistingAcctFragment) f;
            }
        AlertDialog r = (AlertDialog) shown.getDialog();
        field(r, R.id.importAcct_passwordField, "Legacy9");
        assertEquals(str(R.string.importAcct_success), toastAfter(ok(r)));
        assertNotNull(base.user.getPrescriptionForNumber("6100002"));
    }

    @Test
    public void aScreenResumedAfterTheSessionLengthRestartsWithSessionEnded() {
        MainMenu menu = signIn("jane", "Harbor2024");
        click(menu.findViewById(R.id.UserPreferencesBtn));
        ActivityController<UserPreferences> c = Robolectric.buildActivity(UserPreferences.class, waitForStart(menu)).setup();
        c.pause();
        // pause() sets a fresh expiry; allowing 29 to 30 minutes leaves up to a minute for the
        // time between setting it and this line.
        long left = base.sessionExpiration.getTime() - new Date().getTime();
        assertTrue("sessionLength is 30 minutes", left > 29 * 60000 && left <= 30 * 60000);
        c.resume();
        // Resuming before the expiry starts nothing and keeps the screen.
        assertNull(nextStarted(c.get()));
        assertFalse(c.get().isFinishing());

        c.pause();
        // An expiry one second in the past stands for an elapsed session.
        base.sessionExpiration = new Date(new Date().getTime() - 1000);   // as if the 30 minutes had passed
        c.resume();
        // On resume after expiry the screen restarts the app at CyberFinal and finishes itself.
        Intent restart = nextStarted(c.get());
        assertEquals(CyberFinal.class.getName(), restart.getComponent().getClassName());
        assertTrue(c.get().isFinishing());
        // The restarted start shows the session-ended message, and confirming it leads to Login.
        CyberFinal start = launch(CyberFinal.class, restart);
        AlertDialog ended = (AlertDialog) waitForDialog();
        assertTrue(texts(ended).contains(str(R.string.SessionEnded)));
        click(ended.getButton(AlertDialog.BUTTON_POSITIVE));
        follow(start, Login.class);
    }

    @Test
    public void aChangedUserReachesTheServerAfterTheUpdateDelay() {
        synchronized (server.data) {
            // With the setting removed, the app falls back to its own delay, 5 minutes, the span
            // advanced below.
            server.data.settings.get("").remove("userUpdateTime");   // the default delay of 5 minutes
        }
        signIn("jane", "Harbor2024");
        base.user.setCallbackPhone("2035550199");
        idle();
        // Right after the change, the pending update has not reached the server.
        assertNull(account("jane").user.UserParams.get("CallbackPhone"));
        // idleFor moves the main looper's clock 5 minutes ahead, which runs the delayed update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitUntil("the update", () -> "2035550199".equals(account("jane").user.UserParams.get("CallbackPhone")));
    }

    @Test
    public void theServersUpdateTimeIsTheDelay() {
        // A value of 2 becomes a 2-minute wait, the span advanced below.
        server.data.setSetting("userUpdateTime", "2");
        signIn("jane", "Harbor2024");
        base.user.setCallbackPhone("2035550199");
        idle();
        // AccountMgr.updatePending is set while the change waits for its delay.
        assertTrue("the update waits", AccountMgr.updatePending);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        waitUntil("the update", () -> "2035550199".equals(account("jane").user.UserParams.get("CallbackPhone")));
    }

    @Test
    public void aDeletedDeviceAccountStaysDeletedAfterItsPendingUpdate() {
        synchronized (server.data) {
            server.data.settings.get("").remove("userUpdateTime");
        }
        // accountOnDevice "Y" has the account kept in a file, which saveUser writes under the
        // sign-in password.
        server.data.setSetting("accountOnDevice", "Y");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), AccountMgr.fileName);
        AccountMgr.saveUser("Harbor2024", account("jane").user, RuntimeEnvironment.getApplication());
        UserPreferences prefs = openPrefs("jane", "Harbor2024");
        // This change queues an update that is still pending when the account is deleted.
        base.user.setCallbackPhone("2035550199");
        click(prefs.findViewById(R.id.userPref_deleteAccountBtn));
        AlertDialog d = dialog(prefs);
        field(d, R.id.deleteAcct_password, "Harbor2024");
        assertEquals(str(R.string.deleteAcct_deleteSuccess), toastAfter(ok(d)));
        assertFalse(file.exists());
        // Running the 5-minute delay must not write the file again for the deleted account.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertFalse(file.exists());
    }

    /** Writes a legacy account file holding one prescription, encrypted with the password Legacy9. */
    private static File legacyAccount(String rx) throws Exception {
        // The file goes where ExistingAcctMgr looks for it; FileOutputStream overwrites any
        // earlier file there.
        File file = ExistingAcctMgr.getAccountFile(RuntimeEnvironment.getApplication());
        HashMap<String, String> legacy = new HashMap<>();
        // Prescriptions are one string of "~"-separated fields ending in "#"; this holds one entry
        // for rx.
        legacy.put("user1.prescriptionList", rx + "~Omeprazole~30#");
        legacy.put("user1.pharmNum", "1002");
        Cipher cipher = Cipher.getInstance("AES");
        // The key comes from the same builder the app uses, so only Legacy9 can read the file.
        cipher.init(Cipher.ENCRYPT_MODE, ExistingAcctMgr.buildCipherKey("Legacy9"));
        // Closing the stream through try-with-resources finishes the cipher, so the last encrypted
        // block is written before the file is read.
        try (ObjectOutputStream out = new ObjectOutputStream(new CipherOutputStream(new FileOutputStream(file), cipher))) {
            out.writeObject(legacy);
        }
        return file;
    }

    /**
     * Signs in, taps MainMenu's settings button and returns the UserPreferences screen that
     * follows.
     */
    private static UserPreferences openPrefs(String user, String password) {
        MainMenu menu = signIn(user, password);
        click(menu.findViewById(R.id.UserPreferencesBtn));
        return follow(menu, UserPreferences.class);
    }

    /** A store loaded as the locator loads the one picked. */
    static CsPharmacy pharmacy(Activity screen, String number) {
        CsPharmacy p = new CsPharmacy();
        // The load is asynchronous; its callback is ignored, and isValid is polled instead.
        p.LoadPharmacyObject(screen, number, success -> { });
        waitUntil("the pharmacy", () -> p.isValid);
        return p;
    }

    private static AccountData.Account account(String name) {
        // The server thread also uses this lock, so a record is never read mid-change; find gives
        // null once the account is deleted.
        synchronized (server.data) {
            return AccountData.of(server.data).find(name);
        }
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The dialog that the screen shows through a DialogFragment tagged "dialog". */
    private static AlertDialog dialog(FragmentActivity screen) {
        // The fragment is added asynchronously, so its tag is polled first; a dialog of any other
        // type fails the cast.
        waitUntil("the dialog", () -> screen.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    private static View ok(AlertDialog d) {
        return d.getButton(AlertDialog.BUTTON_POSITIVE);
    }

    private static void field(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static void field(AlertDialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    /** Clicks and returns the text of the toast that follows. */
    private static String toastAfter(View button) {
        // The count is taken before the click, so an older toast with the same text cannot satisfy
        // the wait.
        int shown = ShadowToast.shownToastCount();
        click(button);
        waitUntil("a toast", () -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }
}
