/*
 * Checks Login's helper links and single sign-on against pages served by the test server. The
 * shadowed WebView only records the URLs it is asked to load. So the tests read its last loaded
 * URL, fetch that address with HttpURLConnection, and pass the provider's redirect back through
 * the WebView's client. ssoStart turns SSO on through server settings and reaches the sign-in
 * page, and providerSignIn posts credentials and forwards the redirect. After that, a provider
 * user with an account lands in MainMenu and one without lands in Registration.
 */
package com.zaltefen.cyberscript.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.yalehealth.cyberscript.R;
import com.zaltefen.cyberscript.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import pharmacyserver.AccountData;

/** Login's helper links, and single sign-on (SSOType "8") through the stand-in provider's pages. */
public class SsoTest extends AppTest {
    @Test
    public void loginLinksOpenTheirPagesAndTheCustomLinkDialog() {
        server.data.setSetting("forgotPasswordURL", base() + "ForgotPassword.aspx");
        server.data.setSetting("forgotUsernameURL", base() + "ForgotUsername.aspx");
        server.data.setSetting("loginCustomURL1", "https://help.example.org/account");
        Login login = startApp();
        click(login.findViewById(R.id.login_forgotPasswordBtn));
        // The forgot-password link opens SSOLogin on the configured page instead of a browser.
        assertEquals(base() + "ForgotPassword.aspx", loaded(follow(login, SSOLogin.class)));
        click(login.findViewById(R.id.login_forgotUsernameBtn));
        // The username link passes its page to SSOLogin through SSOOverrideURL; only the extra is
        // checked here.
        assertEquals(base() + "ForgotUsername.aspx", nextStarted(login).getStringExtra("SSOOverrideURL"));

        click(login.findViewById(R.id.login_loginCustomBtn1));
        TextView text = (TextView) shadowOf((AlertDialog) waitForDialog()).getView();
        assertEquals("For help with your account, visit our help page.", text.getText().toString());
        // The dialog's text hides the address; the link lives in exactly one URLSpan carrying the
        // configured URL.
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://help.example.org/account", links[0].getURL());
    }

    @Test
    public void aProviderUserWithAnAccountReachesTheMainMenuAndLogsOutThroughTheProvider() throws IOException {
        SSOLogin sso = ssoStart();
        providerSignIn(sso, "asmith", "Harbor456");
        MainMenu menu = follow(sso, MainMenu.class);
        assertEquals("asmith", menu.getIntent().getStringExtra("LoggedInUser"));
        waitUntil("the home pharmacy", () -> texts(menu.findViewById(R.id.DefaultPharmacyFrameLayout)).contains("2300 Whitney Ave"));

        click(menu.findViewById(R.id.LogOutBtn));
        Intent out = nextStarted(menu);
        // Logging out sends the app back to SSOLogin with the provider's logout address as an
        // extra, and SSOLogin loads exactly that address.
        String logout = out.getStringExtra("SSOLogoutURL");
        assertEquals(SSOLogin.class.getName(), out.getComponent().getClassName());
        assertEquals(logout, loaded(launch(SSOLogin.class, out)));
        // FwdLoc reads back as the sign-out address, the "+" of its Base64 included.
        assertEquals(base() + "SSOSignOut.aspx?next=~/", new String(Base64.decode(Uri.parse(logout).getQueryParameter("FwdLoc"), Base64.DEFAULT), StandardCharsets.UTF_8));
        // The logout page forwards to the provider's sign-out, which ends at its sign-in page.
        HttpURLConnection c = (HttpURLConnection) new URL(logout).openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals(base() + "SSOSignIn.aspx", c.getURL().toString());
    }

    @Test
    public void aProviderUserWithoutAnAccountRegistersWithTheProvidersNames() throws IOException {
        SSOLogin sso = ssoStart();
        providerSignIn(sso, "jdoe", "Harbor123");
        Registration registration = follow(sso, Registration.class);
        assertEquals("jdoe", registration.getIntent().getStringExtra("SSOUsername"));
        Intent locator = waitForStart(registration);
        assertEquals("Registration", locator.getStringExtra("LocatorContext"));
        // receiveResult answers the locator with store 1001, as the locator itself would.
        shadowOf(registration).receiveResult(locator, Activity.RESULT_OK,
                new Intent().putExtra("SelectedPharmacy", SettingsTest.pharmacy(registration, "1001")));
        ((TextView) registration.findViewById(R.id.pValidation_securityCodeField)).setText("0142");
        click(registration.findViewById(R.id.RegisterUserBtn));

        UserRegistration form = follow(registration, UserRegistration.class);
        // The registration form arrives filled with the names and email the provider returned.
        assertEquals("Jane", text(form, R.id.userReg_firstNameField));
        assertEquals("Doe", text(form, R.id.userReg_lastNameField));
        assertEquals("jane.doe@example.com", text(form, R.id.userReg_emailField));
        follow(form, MainMenu.class);   // the SSO form submits itself
        synchronized (server.data) {
            // SSO accounts are looked up by provider name and provider username, not by an app
            // username.
            AccountData.Account a = AccountData.of(server.data).findSso("StandInSSO", "jdoe");
            assertEquals("1001", a.user.HomePharmacyNumber);
            assertEquals("Doe", a.user.LastName);
        }
    }

    /** Turns SSO on with the provider's pages on this server, and starts the app up to SSOLogin's sign-in page. */
    private static SSOLogin ssoStart() {
        // SSOParms is "|"-separated: sign-in page first, then the return page and "Username", and
        // the sign-out address last.
        server.data.setSetting("SSOType", "8");
        server.data.setSetting("SSOParms", base() + "SSOSignIn.aspx|" + base() + "SSOReturn.aspx|Username||||" + base() + "SSOSignOut.aspx?next=~/");
        CyberFinal start = launch(CyberFinal.class, null);
        // The disclaimer has to be accepted before the start moves on to SSOLogin.
        click(((AlertDialog) waitForDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        SSOLogin sso = follow(start, SSOLogin.class);
        assertEquals(base() + "SSOSignIn.aspx", loaded(sso));
        return sso;
    }

    /** Posts the sign-in form of the page SSOLogin shows, and hands the provider's redirect to SSOLogin's WebView. */
    private static void providerSignIn(SSOLogin sso, String user, String password) throws IOException {
        WebView web = sso.findViewById(R.id.ssoLogin_webView);
        HttpURLConnection c = (HttpURLConnection) new URL(loaded(sso)).openConnection();
        // Redirects are turned off so the 302 and its Location header can be read; setDoOutput
        // makes the request a POST.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(("username=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        assertEquals(302, c.getResponseCode());
        // true means SSOLogin's client takes over the redirect; idle() then runs what it queued.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
        idle();
    }

    private static String base() {
        return RuntimeEnvironment.getApplication().getString(R.string._URLBase);
    }

    private static String loaded(SSOLogin sso) {
        return shadowOf((WebView) sso.findViewById(R.id.ssoLogin_webView)).getLastLoadedUrl();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
