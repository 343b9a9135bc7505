/*
 * Drives the account screens end to end under Robolectric against the test server whose state
 * lives in server.data: sign-in, refused and locked logins, the forced security update,
 * registration through the pharmacy locator, reset, the custom link button and log-out. Each test
 * starts the app or signs in, fills views by id and clicks, then follows the next started activity
 * or waits for a condition. It finally checks toasts, intent extras and flags, and the account
 * record that AccountData reads from the server's data. When one screen opens another for a
 * result, the test launches the second itself and hands its result back with receiveResult.
 */
package com.zaltefen.cyberscript.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.yalehealth.cyberscript.R;
import com.zaltefen.cyberscript.AppTest;
import com.zaltefen.cyberscript.GsonSerializer;
import com.zaltefen.cyberscript.UserSchedules;
import com.zaltefen.cyberscript.models.DosageSchedule;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import pharmacyserver.AccountData;

/** J3 log in, J5 registration, J6 account security, J7 reset, J8 custom link, J9 log out. */
public class AccountTest extends AppTest {
    @Test
    public void signingInOpensTheMainMenuWithTheHomePharmacy() {
        // typeLogin starts the app and presses login at once, so the next started intent is the
        // one that sign-in produced.
        Login login = typeLogin("jane", "Harbor2024");
        Intent intent = waitForStart(login);
        assertEquals(MainMenu.class.getName(), intent.getComponent().getClassName());
        assertEquals("jane", intent.getStringExtra("LoggedInUser"));
        // The home pharmacy number travels as an extra; MainMenu is then launched with this same
        // intent, so the card it shows comes from that number.
        assertEquals("1001", intent.getStringExtra("Pharmacy_Number"));
        MainMenu menu = launch(MainMenu.class, intent);
        waitUntil("the pharmacy card", () -> texts(menu.findViewById(R.id.DefaultPharmacyFrameLayout)).contains("120 Chapel St"));
    }

    @Test
    public void refusedLoginsSayWhyAndAllowAnotherTry() {
        // The password differs from the good one only in letter case, so this case shows the check
        // is case-sensitive.
        Login login = typeLogin("jane", "harbor2024");
        View button = login.findViewById(R.id.loginBtn);
        // The button is enabled again once the request has finished, so waiting on it marks the
        // point where the refusal toast is in place.
        waitUntil("the refusal", button::isEnabled);
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());

        // A second attempt on the same Login screen; the locked account's refusal is the server's
        // own wording, not a string resource.
        type(login, "rbrown", "Warfarin5");
        waitUntil("the refusal", button::isEnabled);
        assertEquals("Account locked out, please contact your pharmacist.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(login));
    }

    @Test
    public void pendingAccountIssuesAreResolvedBeforeTheMainMenu() {
        // The account has a pending issue, so a correct login lands on UpdateAccountSecurity
        // instead of MainMenu.
        UpdateAccountSecurity update = follow(typeLogin("mgarcia", "garcia1"), UpdateAccountSecurity.class);
        assertTrue(text(update, R.id.updateSecurity_issuesList).contains("Your password has expired."));
        assertEquals("mgarcia", text(update, R.id.updateSecurity_usernameField));
        submitSecurity(update, "Garcia2024", "Garcia2024");
        follow(update, MainMenu.class);
        // The server's record proves the update was sent: the new password is stored and the issue
        // list is emptied.
        AccountData.Account account = accounts().find("mgarcia");
        assertEquals("Garcia2024", account.password);
        assertTrue(account.issues.isEmpty());
    }

    @Test
    public void accountSecurityUpdateShowsMismatchAndServerRules() {
        UpdateAccountSecurity update = follow(typeLogin("mgarcia", "garcia1"), UpdateAccountSecurity.class);
        // No wait is needed here, because the mismatch is reported right after the click, before
        // any request to the server.
        submitSecurity(update, "Garcia2024", "Garcia2025");
        assertEquals("Passwords must match", ShadowToast.getTextOfLatestToast());

        // Matching but short passwords pass the local check and go to the server, whose rules then
        // appear in the issues list.
        submitSecurity(update, "garcia", "garcia");
        waitUntil("the server's rules", () -> text(update, R.id.updateSecurity_issuesList)
                .contains("- The password must be at least 8 characters long."));
        assertNull(nextStarted(update));
        // The stored password is still the old one, so a refused update changes nothing on the
        // server.
        assertEquals("garcia1", accounts().find("mgarcia").password);
    }

    @Test
    public void registrationCreatesTheAccountAtTheChosenPharmacy() {
        Registration registration = registrationAtHamden();
        // Backing out of a change of pharmacy keeps the one chosen.
        click(registration.findViewById(R.id.RegistrationChangePharmacyBtn));
        // A cancelled result from the second locator stands in for the user backing out; the
        // registration must neither finish nor lose the store chosen earlier.
        shadowOf(registration).receiveResult(waitForStart(registration), Activity.RESULT_CANCELED, null);
        assertFalse(registration.isFinishing());
        UserRegistration form = registrationForm(registration);
        fillRegistration(form, "ellen", "Harbor2025", "Harbor2025", "ellen@example.org");
        Intent intent = waitForStart(form);
        assertEquals(MainMenu.class.getName(), intent.getComponent().getClassName());
        // Masking with the flag checks only that CLEAR_TASK is set, whatever other flags the
        // intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertEquals(form.getString(R.string.NewLoginCreated), ShadowToast.getTextOfLatestToast());
        AccountData.Account account = accounts().find("ellen");
        assertEquals("Harbor2025", account.password);
        // The password is checked at once, but the user record's home pharmacy is waited on,
        // because that record reaches the server later than the intent is started.
        waitUntil("the user on the server", () -> "1002".equals(account.user.HomePharmacyNumber));
        MainMenu menu = launch(MainMenu.class, intent);
        waitUntil("the pharmacy card", () -> texts(menu.findViewById(R.id.DefaultPharmacyFrameLayout)).contains("2300 Whitney Ave"));
    }

    @Test
    public void registrationRefusesBadInputAndTakenUsernames() {
        Registration registration = registrationAtHamden();
        // A three-digit code is refused before any screen opens; registrationForm enters four
        // digits to get past this check.
        setText(registration, R.id.pValidation_securityCodeField, "187");
        click(registration.findViewById(R.id.RegisterUserBtn));
        assertEquals(registration.getString(R.string.InvalidLast4Digits), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(registration));

        UserRegistration form = registrationForm(registration);
        // Mismatched passwords are caught on the form itself, so the toast can be read straight
        // after the submit.
        fillRegistration(form, "ellen", "Harbor2025", "Harbor2026", "ellen@example.org");
        assertEquals(form.getString(R.string.registration_confirm_password_error), ShadowToast.getTextOfLatestToast());

        fillRegistration(form, "jane", "Harbor2025", "Harbor2025", "ellen@example.org");
        // The taken username needs the server, so the test waits for the submit button to come
        // back before reading the toast.
        waitUntil("the refusal", form.findViewById(R.id.userReg_submitBtn)::isEnabled);
        assertEquals(form.getString(R.string.username_exists_error), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(form));
        assertNull(accounts().find("ellen"));
    }

    @Test
    public void resetRemovesTheArmedDosageAlarms() {
        // One daily schedule at 9:00, named after a prescription number and mapped to it, is
        // stored as JSON in the user's SchedulesInfo parameter before sign-in, so signing in has
        // an alarm to arm.
        DosageSchedule daily = new DosageSchedule(DosageSchedule.ScheduleType.Daily, new Date());
        daily.addDailyTime(9, 0);
        daily.setScheduleName("6000001");
        UserSchedules schedules = new UserSchedules();
        schedules.Schedules.add(daily);
        schedules.ScheduleNamesToRxNumbers.put("6000001", "6000001");
        // server.data is locked while it is written, as storedParam does when it reads, because
        // the test server can be touching the same data.
        synchronized (server.data) {
            accounts().find("jane").user.UserParams.put("SchedulesInfo", GsonSerializer.toJson(schedules));
        }
        MainMenu menu = signIn("jane", "Harbor2024");
        AlarmManager alarms = (AlarmManager) menu.getSystemService(Context.ALARM_SERVICE);
        // Without an armed alarm first, the final count of zero would prove nothing about reset.
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());

        click(menu.findViewById(R.id.LogOutBtn));
        Login login = follow(menu, Login.class);
        click(login.findViewById(R.id.resetAccountBtn));
        // Reset runs only after its confirmation dialog is accepted.
        click(((AlertDialog) waitForDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void customLinkButtonOpensTheBrowserAfterConfirmation() {
        MainMenu menu = signIn("jane", "Harbor2024");
        TextView link = menu.findViewById(R.id.CustomBtn1);
        assertEquals(View.VISIBLE, link.getVisibility());
        // The label is trimmed because only its words are compared, not the spacing around them.
        assertEquals("Health Tips", link.getText().toString().trim());
        assertEquals(View.GONE, menu.findViewById(R.id.CustomBtn2).getVisibility());

        click(link);
        // The link does not open at once; it goes through a confirmation dialog whose message is
        // checked before the browser intent is started.
        AlertDialog dialog = (AlertDialog) waitForDialog();
        assertEquals("You are about to leave the app to read our health tips.", shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent browser = nextStarted(menu);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18765/appimage/background.png", browser.getDataString());
    }

    @Test
    public void loggingOutSavesTheUserAndClearsTheScreens() {
        MainMenu menu = signIn("jane", "Harbor2024");
        // The parameter is changed only on the device; the wait at the end shows that log-out
        // sends the user to the server.
        base.user.setUserParam("YOB", "1985");
        click(menu.findViewById(R.id.LogOutBtn));
        Intent intent = waitForStart(menu);
        assertEquals(Login.class.getName(), intent.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Both flags must be set, so no earlier screen stays on the back stack after log-out.
        assertEquals(flags, intent.getFlags() & flags);
        waitUntil("the saved user", () -> "1985".equals(accounts().find("jane").user.getUserParam("YOB")));
    }

    private static AccountData accounts() {
        // Reads the accounts that the test server keeps in server.data, so tests can check what
        // the app actually sent.
        return AccountData.of(server.data);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static Login typeLogin(String username, String password) {
        Login login = startApp();
        type(login, username, password);
        return login;
    }

    /**
     * Kept apart from typeLogin so a refused login can be retried on the same Login screen.
     */
    private static void type(Login login, String username, String password) {
        setText(login, R.id.UsernamePrompt, username);
        setText(login, R.id.LoginPrompt, password);
        click(login.findViewById(R.id.loginBtn));
    }

    private static void submitSecurity(UpdateAccountSecurity update, String password, String confirm) {
        setText(update, R.id.updateSecurity_passwordField, password);
        setText(update, R.id.updateSecurity_confirmPasswordField, confirm);
        click(update.findViewById(R.id.updateSecurity_submitBtn));
    }

    /** Login's create account, then the Hamden store picked in the locator that Registration opens for its result. */
    private static Registration registrationAtHamden() {
        Login login = startApp();
        click(login.findViewById(R.id.login_createAcctBtn));
        Registration registration = follow(login, Registration.class);
        Intent toLocator = waitForStart(registration);
        LocatorBaseActivity locator = launch(LocatorBaseActivity.class, toLocator);
        // The locator opens a dialog first, and it must be accepted before the search form
        // appears.
        click(((AlertDialog) waitForDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        waitUntil("the search", () -> locator.findViewById(R.id.locatorSearch_ZipTxt) != null);
        setText(locator, R.id.locatorSearch_ZipTxt, "06518");
        click(locator.findViewById(R.id.locatorSearch_SubmitBtn));
        waitUntil("the Hamden store", () -> row(locator, "Hamden") != null);
        click(row(locator, "Hamden").findViewById(R.id.BtnSelectPharmacy));
        waitUntil("the chosen store", locator::isFinishing);
        // The locator's own result code and data are passed back to Registration, since the test
        // launched the locator itself.
        shadowOf(registration).receiveResult(toLocator, shadowOf(locator).getResultCode(), shadowOf(locator).getResultIntent());
        // The register button is enabled only once a pharmacy has been chosen, so waiting on it
        // confirms the result was taken in.
        waitUntil("the register button", registration.findViewById(R.id.RegisterUserBtn)::isEnabled);
        return registration;
    }

    private static UserRegistration registrationForm(Registration registration) {
        // Four digits pass the check that refuses three, and the press leads on to the
        // registration form.
        setText(registration, R.id.pValidation_securityCodeField, "0187");
        click(registration.findViewById(R.id.RegisterUserBtn));
        return follow(registration, UserRegistration.class);
    }

    /**
     * Only rows laid out as children of the list are searched; it returns null while the list is
     * absent or holds no match, so it can be polled inside waitUntil.
     */
    private static View row(LocatorBaseActivity locator, String text) {
        ListView list = locator.findViewById(R.id.locatorResults_locationList);
        if (list == null)
            return null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).toString().contains(text))
                return list.getChildAt(i);
        return null;
    }

    private static void fillRegistration(UserRegistration form, String username, String password, String confirm, String email) {
        setText(form, R.id.userReg_usernameField, username);
        setText(form, R.id.userReg_passwordField, password);
        setText(form, R.id.userReg_confirmPasswordField, confirm);
        setText(form, R.id.userReg_firstNameField, "Ellen");
        setText(form, R.id.userReg_lastNameField, "Ripley");
        setText(form, R.id.userReg_emailField, email);
        Spinner questions = form.findViewById(R.id.userReg_securityQSpinner);
        // Picks the first real question, then lets the main looper run so whatever the selection
        // triggers has happened before the answer is typed.
        questions.setSelection(1);
        idle();
        setText(form, R.id.userReg_securityAField, "Jonesy");
        click(form.findViewById(R.id.userReg_submitBtn));
    }
}
