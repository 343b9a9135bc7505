/*
 * Runs the login screen: attemptLogin sends the typed credentials to AccountMgr.login and, when a
 * user comes back, stores it in base.user with any account issues and calls startLoading.
 * startLoading either marks both loads done at once when an independent store number is set, or
 * starts the parameter load and the message-table load together. Each load's callback reports
 * through checkLoadsComplete, which holds stateLock while checking both flags. Once both flags are
 * set, goToMainMenu starts the scheduler and opens the account security screen or the main menu,
 * then finishes this activity. The remembered username is kept in default shared preferences, and
 * the reset button deletes the local account, cancels alarms and clears notifications.
 */
package com.zaltefen.cyberscript.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.AccountMgr;
import com.zaltefen.cyberscript.LoadCallback;
import com.zaltefen.cyberscript.models.CUser;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Login extends base {

    /**
     * Key for the remembered username in default shared preferences; an empty value there means
     * nothing is remembered.
     */
    public static final String USERNAME_KEY = "Username";
    /**
     * Set only by the parameter-load callback, or directly when an independent store number is
     * configured; nothing in this class sets it back to false.
     */
    public boolean parametersLoaded = false;
    /**
     * Set only by the message-table-load callback, or directly for an independent store; both
     * flags must be true before the main menu opens.
     */
    public boolean msgOverridesLoaded = false;
    /**
     * Monitor held by checkLoadsComplete so the two load callbacks test both flags one at a time.
     */
    public Object stateLock = new Object();

    /**
     * Account issues returned with a successful login; any non-null list, even an empty one, sends
     * goToMainMenu to the account security screen instead of the main menu.
     */
    public List<String> accountIssues;

    /**
     * For example, with independant_store_num "123" registration opens with that store
     * preselected; with "" the extra is left out so the user chooses a store.
     */
    public void createAcctBtnHandler(View view) {
        if (!base.params.independant_store_num.equals("")) {
            // Specific store
            openRegistration(base.params.independant_store_num);
        } else {
            // Allow the user to choose the store
            openRegistration(null);
        }

    }

    /**
     * Called only after a successful login, through startLoadingAfterLogin; both loads run
     * asynchronously, and navigation happens in whichever callback completes the pair.
     */
    public final void startLoading() {
        // disable the login button as the user is now logged in
        Button bn = findViewById(R.id.loginBtn);
        // The button stays disabled from here on, so a second tap cannot start the loads twice.
        bn.setEnabled(false);

        // Init runs before either load is started or the flags are forced.
        Init();

        // Launch the parameter and message table loads in parallel.

        if (base.params.independant_store_num != null && base.params.independant_store_num.length() > 0) {
            // With an independent store number, neither load is started; both flags are set
            // directly so checkLoadsComplete opens the next screen at once.
            parametersLoaded = true;
            msgOverridesLoaded = true;
            checkLoadsComplete();
            return;
        }

        // Start parameter load
        base.params.LoadParameterObject(this, new LoadCallback() {
            @Override
            public void onLoadComplete(boolean success) {
                if (success)
                {
                    parametersLoaded = true;
                    notifyLoadComplete(Login.this);
                } else {
                    // On failure the flag stays false, so the menu can never open from this path;
                    // the user only gets the exit dialog.
                    showLoadError(Login.this);
                }
            }
        });

        // Start message table load
        base.MsgOvr.Load(this, new LoadCallback() {
            @Override
            public void onLoadComplete(boolean success) {
                if (success)
                {
                    msgOverridesLoaded = true;
                    notifyLoadComplete(Login.this);
                } else {
                    // A failed message-table load also shows the exit dialog; if both loads fail,
                    // two dialogs are shown.
                    showLoadError(Login.this);
                }
            }
        });
    }

    /**
     * Static bridge used by the anonymous load callbacks to reach the instance method.
     */
    public static void notifyLoadComplete(Login login)
    {
        // called from both the parameter and the message table load callbacks
        login.checkLoadsComplete();
    }

    public static void showLoadError(Login login) {
        login.showExitDialog();
    }

    /**
     * Static bridge called from the login callback in attemptLogin.
     */
    public static void startLoadingAfterLogin(Login login)
    {
        login.startLoading();
    }

    /**
     * The dialog's single button dismisses it and finishes the login activity.
     */
    public final void showExitDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(MsgOvr.getString(this, R.string.R10006));
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface di, int id)
            {
                di.dismiss();
                Login.this.finish();
                return;
            }});
        AlertDialog N10006Alert = builder.create();
        N10006Alert.show();
    }

    /**
     * Resets the password prompt to the default typeface.
     */
    public final void applyPromptFont() {
        EditText loginPrompt = findViewById(R.id.LoginPrompt);
        loginPrompt.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Opens SSOLogin with the forgot-password URL; onCreate hides this button when that URL is
     * empty.
     */
    public void forgotPasswordBtnHandler(View view)
    {
        Intent intent = new Intent(this, SSOLogin.class);
        intent.putExtra("SSOOverrideURL", base.params.forgotPasswordURL);
        startActivity(intent);
    }

    /**
     * Same as forgotPasswordBtnHandler but passes the forgot-username URL.
     */
    public void forgotUsernameBtnHandler(View view)
    {
        Intent intent = new Intent(this, SSOLogin.class);
        intent.putExtra("SSOOverrideURL", base.params.forgotUsernameURL);
        startActivity(intent);
    }

    /**
     * Inflates the login layout and skins it with drawables looked up by name in imageMgr.
     */
    public final void initLayout()
    {
        View mainView = getLayoutInflater().inflate(R.layout.login, null);
        mainView.setBackgroundDrawable(imageMgr.lookup("background"));
        setContentView(mainView);

        ImageView aisLogo = (ImageView)findViewById(R.id.aislogo_userLogin);
        aisLogo.setImageDrawable(imageMgr.lookup("aislogo"));

        Button loginBtn = (Button)findViewById(R.id.loginBtn);
        loginBtn.setBackgroundDrawable(imageMgr.lookup("buttonback2"));

        Button resetAccountBtn = (Button)findViewById(R.id.resetAccountBtn);
        resetAccountBtn.setBackgroundDrawable(imageMgr.lookup("graybutton"));

        Calendar cal = Calendar.getInstance();
        TextView footerLabel = findViewById(R.id.LoginFooter);
        // The footer's [YEAR] placeholder is replaced with the current calendar year.
        footerLabel.setText(MsgOvr.getString(this, R.string.CyberScriptFooter).replace("[YEAR]", String.valueOf(cal
                .get(Calendar.YEAR))));
    }

    /**
     * Shared end of the load sequence; the scheduler is started for base.user before either screen
     * opens.
     */
    public final void goToMainMenu()
    {
        isSessionExpired = false;
        sessionExpiration = null;

        base.scheduleMgr.initForUser(base.user);
        base.scheduleMgr.startScheduler(this);

        // show the account security screen instead if account-related issues were found

        if (this.accountIssues != null)
        {
            openAccountSecurity(this.accountIssues);
        }
        else
        {
            Intent intent = new Intent(this, MainMenu.class);
            // CLEAR_TOP together with finish keeps the back button from returning to the login
            // screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("LoggedInUser", user.getUsername());
            intent.putExtra("Pharmacy_Number", user.getPharmacy().PharmNo);
            intent.putExtra("Last4Digits", user.getLast4Digits());
            intent.putExtra("IsLoading", "Y");
            startActivity(intent);

            finish();
        }
    }

    public final void checkLoadsComplete()
    {
        // synchronized because both load callbacks call this; the main menu
        // is opened once both the parameters and the message table are loaded
        synchronized (stateLock)
        {
            // Only the callback that arrives second sees both flags true and navigates; the first
            // one returns without doing anything.
            if (msgOverridesLoaded && parametersLoaded)
                goToMainMenu();
        }
    }

    public void loginBtnHandler(View view) {
        attemptLogin();
    }
    /**
     * Shows the configured custom message, with its link text turned into a link to
     * loginCustomURL1.
     */
    public void loginCustomBtn1Handler(View view)
    {
        String url = params.loginCustomURL1;
        String msg = MsgOvr.getString(this, R.string.loginCustomURL1Msg);
        String link = MsgOvr.getString(this, R.string.loginCustomURL1Link);

        showLinkDialog(msg, link, url);
    }

    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);
        // Session handling is turned off here, before the layout is built.
        isSessionsEnabled = false;
        initLayout();

        applyPromptFont();

        EditText usernameBox = (EditText)findViewById(R.id.UsernamePrompt);
        EditText password = (EditText)findViewById(R.id.LoginPrompt);

        // Recall username and check the "Remember username" checkbox
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A saved username fills the box, ticks the remember checkbox and moves focus to the
        // password; otherwise the username box gets focus.
        if (!sp.getString(USERNAME_KEY, "").equals(""))
        {
            ((EditText)findViewById(R.id.UsernamePrompt)).setText(sp.getString(USERNAME_KEY, ""));
            CheckBox chk = (CheckBox)findViewById(R.id.login_rememberUsernameChk);
            chk.setChecked(true);
            password.requestFocus();
        }
        else
        {
            usernameBox.requestFocus();
        }

        // Try to load the custom login logo. If missing or narrower than 10 pixels,
        // show the default logo instead.
        Drawable loginLogo = imageMgr.lookup("loginlogo");
        // For example, a logo 8 pixels wide counts as missing, so the default logo and label are
        // shown in its place.
        if (loginLogo == null || loginLogo.getIntrinsicWidth() < 10)
        {
            findViewById(R.id.login_loginLogo).setVisibility(View.GONE);
            findViewById(R.id.aislogo_userLogin).setVisibility(View.VISIBLE);
            findViewById(R.id.UserLoginLabel).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.aislogo_userLogin).setVisibility(View.GONE);
            findViewById(R.id.UserLoginLabel).setVisibility(View.GONE);
            ImageView img = (ImageView)findViewById(R.id.login_loginLogo);
            img.setImageDrawable(loginLogo);
        }

        // Make sure the buttons for SSO bypass login are not shown unless an URL is defined
        if ( params.forgotPasswordURL.equals("") )
            findViewById(R.id.login_forgotPasswordBtn).setVisibility(View.GONE);

        // Each optional button is hidden when its URL parameter is an empty string.
        if ( params.forgotUsernameURL.equals("") )
            findViewById(R.id.login_forgotUsernameBtn).setVisibility(View.GONE);

        // Configure Custom Button 1 on Login
        if (params.loginCustomURL1.equals(""))
            findViewById(R.id.login_loginCustomBtn1).setVisibility(View.GONE);

        // Note: loading starts only after a successful login attempt
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * getIntent keeps returning the original intent because setIntent is not called here.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("CyberScript-Login", "Recieved new intent, ignoring it");
    }

    /**
     * Account deletion only happens after the user confirms in the warning dialog.
     */
    public void resetAcctBtnHandler(View view) {
        showResetWarning();
    }

    /**
     * Replaces the [URL] placeholder in msg with the link text, then makes every match of that
     * text a clickable span pointing to url.
     */
    public final void showLinkDialog(String msg, String link, String url){
        msg = msg.replace("[URL]", link);
        Linkify.TransformFilter tFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String matchedUrl) {
                // Every match resolves to the same url, whatever text was matched.
                return url;
            }
        };

        TextView tv = new TextView(this);
        SpannableString span = new SpannableString(msg);

        // The link text is compiled as a regular expression to find the spans; the scheme passed
        // to Linkify depends on whether url starts with "https" in any letter case.
        Pattern pattern = Pattern.compile(link);
        if (url.toUpperCase().startsWith("HTTPS"))
            Linkify.addLinks(span, pattern, "https://", null, tFilter);
        else
            Linkify.addLinks(span, pattern, "http://", null, tFilter);

        tv.setText(span);
        // LinkMovementMethod makes the spans respond to taps inside the dialog's TextView.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setTextSize(18);
        tv.setPadding(10, 10, 10, 10);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setView(tv);
        builder.setPositiveButton(R.string.OKButtonTitle,
                null);
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Handles both buttons of the reset warning: the negative button only dismisses, and any other
     * button deletes the account.
     */
    public class ResetConfirmListener implements DialogInterface.OnClickListener
    {
        public ResetConfirmListener() {}

        @Override
        public void onClick(DialogInterface di, int id)
        {
            if (id == DialogInterface.BUTTON_NEGATIVE)
            {
                di.dismiss();
            }
            else
            {
                di.dismiss();
                // Nothing is done with the delete callback's result, and alarms and notifications
                // are cleared right after the call without waiting for it.
                AccountMgr.deleteAccount(null, null, getApplicationContext(), new CUser.DeleteUserCallback() {
                    @Override
                    public void onDelete(boolean b, String s) {

                    }
                });
                scheduleMgr.cancelAllAlarms(getApplicationContext());
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels all notifications posted by this app.
                notificationManager.cancelAll();
            }
        }
    }

    /**
     * One listener instance serves both Yes and No; it tells them apart by the button id.
     */
    public final void showResetWarning()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        ResetConfirmListener listener = new ResetConfirmListener();

        dialog.setTitle("");
        dialog.setMessage(MsgOvr.getString(this, R.string.ResetWarning));

        dialog.setPositiveButton(MsgOvr.getString(this, R.string.Yes),
                listener);

        dialog.setNegativeButton(MsgOvr.getString(this, R.string.No),
                listener);

        dialog.create().show();
    }

    /**
     * Reads both fields and disables the login button until the asynchronous result arrives.
     */
    public final void attemptLogin()
    {
        String username = "";
        String password = ((EditText)findViewById(R.id.LoginPrompt)).getText().toString();
        username = ((TextView)findViewById(R.id.UsernamePrompt)).getText().toString();
        final Button bn = findViewById(R.id.loginBtn);
        // disable the login button until the result of the login attempt is known
        bn.setEnabled(false);

        final Login currentActivity = this;

        AccountMgr.login(username, password, this, new AccountMgr.LoadUserCallback() {
            @Override
            public void onLoad(CUser loadedUser, String msg, List<String> acctIssues) {
                // On success the button stays disabled; the user and issues are stored before
                // startLoading so goToMainMenu can read them.
                if (loadedUser != null)
                {
                    base.user = loadedUser;
                    currentActivity.accountIssues = acctIssues;

                    startLoadingAfterLogin(currentActivity);
                }
                else
                {
                    // On failure the message from AccountMgr is shown and the user can try again.
                    Toast.makeText(currentActivity, msg, Toast.LENGTH_LONG).show();

                    // re-enable the button in the case of an async exception or
                    // wrong password. leave disabled if login was
                    // actually successful.
                    bn.setEnabled(true);
                }
            }
        });

        // Check if the user checked "Remember me"
        CheckBox chk = (CheckBox)findViewById(R.id.login_rememberUsernameChk);
        // Runs right after the login call is made, so the username is saved or cleared on every
        // attempt, including failed ones; commit writes synchronously.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (chk.isChecked())
            edit.putString(USERNAME_KEY, username);
        else
            edit.putString(USERNAME_KEY, "");
        edit.commit();
    }

    /**
     * Clears the session expiry state before registration; the store extra is added only for a
     * non-null store number.
     */
    public final void openRegistration(String ActivePharmacy)
    {
        isSessionExpired = false;
        sessionExpiration = null;

        Intent RegisterScreen = new Intent(this, Registration.class);

        if (ActivePharmacy != null)
            RegisterScreen.putExtra("SelectedPharmacyNumber", ActivePharmacy);

        startActivity(RegisterScreen);
    }

    /**
     * Repeats goToMainMenu's scheduler start, then opens the security screen and finishes this
     * activity.
     */
    public final void openAccountSecurity(List<String> accountIssues)
    {

        isSessionExpired = false;
        sessionExpiration = null;

        base.scheduleMgr.initForUser(base.user);
        base.scheduleMgr.startScheduler(this);

        // The list is copied into an ArrayList because putStringArrayListExtra accepts only
        // ArrayList.
        ArrayList<String> issues = new ArrayList<String>(accountIssues);

        Intent intent = new Intent(this, UpdateAccountSecurity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putStringArrayListExtra("AccountIssues", issues);
        startActivity(intent);

        finish();
    }
}
