/*
 * Exercises CyberFinal, the start screen, from launch to Login: it loads server settings, messages
 * and images, shows a disclaimer, and then opens Login or exits. Tests change server settings
 * before launch, then check the disclaimer text, Login's footer and logo, values in base.params,
 * or an exit dialog whose OK finishes the screen without starting another. Hosted-app starts first
 * go through a phone form whose number picks the store whose own settings then apply. Other tests
 * step the lifecycle with ActivityController to check when Login starts and how the network
 * receiver is registered.
 */
package com.zaltefen.cyberscript.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.yalehealth.cyberscript.R;
import com.zaltefen.cyberscript.AppTest;
import com.zaltefen.cyberscript.ImageMgr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** J1 start-up (settings, message table, images, disclaimer) and J2 hosted-app pharmacy binding. */
public class StartTest extends AppTest {
    /** A hosted start binds a store number into the parameters that all tests share. */
    @Test
    public void startLoadsSettingsMessagesAndImagesThenDisclaimerOpensLogin() {
        server.data.setSetting("CompanyName", "Elm Street Drugs");
        synchronized (server.data) {
            server.data.messages.get("").put("CyberScriptFooter", "Elm footer [YEAR]");
        }
        // A new ImageMgr is put in place before the start, and the logo check then shows the start
        // loaded a drawable.
        base.imageMgr = new ImageMgr();
        CyberFinal start = launch(CyberFinal.class, null);
        AlertDialog disclaimer = (AlertDialog) waitForDialog();
        assertTrue(shadowOf(disclaimer).getMessage().toString().contains(" at Elm Street Drugs."));
        click(disclaimer.getButton(AlertDialog.BUTTON_POSITIVE));

        Login login = follow(start, Login.class);
        assertEquals("Elm footer " + Calendar.getInstance().get(Calendar.YEAR),
                ((TextView) login.findViewById(R.id.LoginFooter)).getText().toString());
        ImageView logo = login.findViewById(R.id.login_loginLogo);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertNotNull(logo.getDrawable());
    }

    @Test
    public void cancellingTheDisclaimerClosesTheApp() {
        CyberFinal start = launch(CyberFinal.class, null);
        click(((AlertDialog) waitForDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(start.isFinishing());
        assertNull(nextStarted(start));
    }

    @Test
    public void aNewerMinimumAppVersionStopsTheStart() {
        server.data.setSetting("minAppVersion", "1.1");
        CyberFinal start = launch(CyberFinal.class, null);
        // The exit dialog's OK finishes the start without opening Login.
        assertExitDialog(start, start.getString(R.string.minAppVersion_error));
    }

    @Test
    public void aBlankOrNonNumericNumberSettingKeepsItsDefault() {
        server.data.setSetting("sessionLength", "");
        server.data.setSetting("RxLookSecurityCodeTypeSecondary", "none");
        launch(CyberFinal.class, null);
        waitForDialog();
        // A blank session length and a non-numeric code type are ignored, leaving 10 and -1.
        assertEquals(10, base.params.sessionLengthMinutes);
        assertEquals(-1, base.params.rxLookSecurityCodeTypeSecondary);
    }

    @Test
    public void anOlderMinimumAppVersionWithATwoDigitPartLetsTheStartGoOn() {
        // As parts, 0.11 is 0 then 11 against 1 then 0, and 0 against 1 decides it, so the start
        // goes on to the disclaimer.
        server.data.setSetting("minAppVersion", "0.11");   // the app is 1.0
        launch(CyberFinal.class, null);
        assertTrue(shadowOf((AlertDialog) waitForDialog()).getMessage().toString().contains(" at Harbor Pharmacy."));
    }

    @Test
    public void aNotificationStartWhoseLoadsFinishWhilePausedOpensLoginOnResume() {
        Intent notice = new Intent(RuntimeEnvironment.getApplication(), CyberFinal.class).putExtra("WithNotification", true);
        // Created and started but not resumed, so the loads finish while the screen is paused.
        ActivityController<CyberFinal> c = Robolectric.buildActivity(CyberFinal.class, notice).create().start();
        CyberFinal start = c.get();
        waitUntil("the loads", () -> start.configLoaded && start.imageCacheLoaded);
        assertNull(nextStarted(start));
        c.resume();
        // Login is started only once the screen resumes.
        assertEquals(Login.class.getName(), nextStarted(start).getComponent().getClassName());
        // A second resume must not start Login again.
        c.pause().resume();   // as when coming back from Login
        assertNull(nextStarted(start));
    }

    @Test
    public void theInternetCheckListensOnceAndStopsWithItsScreen() {
        ActivityController<CyberFinal> c = Robolectric.buildActivity(CyberFinal.class).setup();
        int before = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        c.get().startInternetCheck(c.get());
        c.get().startInternetCheck(c.get());
        // Calling it twice still registers a single receiver.
        assertEquals(before + 1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        c.pause().stop().destroy();
        // Destroying the screen unregisters it, leaving the count as before.
        assertEquals(before, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void unreachableServerStopsTheStart() {
        server.stop();
        server = null; // AppTest starts a new one before the next test
        CyberFinal start = launch(CyberFinal.class, null);
        // Without a server, the start ends at the R10006 exit dialog.
        assertExitDialog(start, start.getString(R.string.R10006));
    }

    @Test
    public void hostedAppBindsThePharmacyWithThePhoneNumber() {
        server.data.setSetting("HostedApp", "1");
        CyberFinal start = launch(CyberFinal.class, null);
        // The number is well-formed and known to the server, so the start binds its store.
        submitPhone(start, "2035550200");
        AlertDialog disclaimer = (AlertDialog) waitForDialog();
        // The bound store's own settings and messages apply.
        assertTrue(shadowOf(disclaimer).getMessage().toString().contains(" at Harbor Pharmacy Hamden."));
        // A bound store skips the pharmacy locator.
        assertTrue(base.params.SkipPharmacyLocator);
        click(disclaimer.getButton(AlertDialog.BUTTON_POSITIVE));
        Login login = follow(start, Login.class);
        // The number is kept in the screen's private preferences under SharedPharmacyNumber.
        assertEquals("2035550200", start.getPreferences(Context.MODE_PRIVATE).getString("SharedPharmacyNumber", ""));
        assertEquals("Copyright " + Calendar.getInstance().get(Calendar.YEAR) + " Harbor Pharmacy Hamden",
                ((TextView) login.findViewById(R.id.LoginFooter)).getText().toString());

        click(login.findViewById(R.id.login_createAcctBtn));
        // Account creation goes straight to the bound store, 1002, which is the one this number
        // selects.
        assertEquals("1002", waitForStart(login).getStringExtra("SelectedPharmacyNumber"));
    }

    @Test
    public void hostedAppRefusesMalformedAndUnknownPhoneNumbers() {
        server.data.setSetting("HostedApp", "1");
        CyberFinal start = launch(CyberFinal.class, null);
        String refusal = start.getString(R.string.R25001);
        // Eight digits are refused at once with R25001, before any lookup, so no wait is needed.
        submitPhone(start, "20355502");
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A well-formed number the server doesn't know gets the same message, but only after the
        // lookup, so it is polled.
        submitPhone(start, "2035559999");
        waitUntil("the lookup's refusal", () -> refusal.equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the button is enabled again and the form stays up, so another number
        // can be tried.
        assertTrue(start.findViewById(R.id.cyberfinal_sharedPhoneSubmitBtn).isEnabled());
        assertEquals(View.VISIBLE, start.findViewById(R.id.cyberfinal_sharedLayout).getVisibility());
        assertNull(nextStarted(start));
    }

    private static void submitPhone(CyberFinal start, String phone) {
        View form = start.findViewById(R.id.cyberfinal_sharedLayout);
        // The form appears only after the start's loads, so its visibility is polled first.
        waitUntil("the phone form", () -> form.getVisibility() == View.VISIBLE);
        ((EditText) start.findViewById(R.id.cyberfinal_sharedPhoneField)).setText(phone);
        click(start.findViewById(R.id.cyberfinal_sharedPhoneSubmitBtn));
    }

    private static void assertExitDialog(CyberFinal start, String message) {
        AlertDialog dialog = (AlertDialog) waitForDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(start.isFinishing());
        assertNull(nextStarted(start));
    }
}
