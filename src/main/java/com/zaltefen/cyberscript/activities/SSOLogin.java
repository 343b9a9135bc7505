/*
 * Signs a user in through an external provider. A WebView shows the sign-in page, and a redirect
 * to the configured return URL yields a username that is sent to the server in an SSOGetUser
 * request. An unregistered user is stored in base.user and sent to Registration. An existing user
 * is initialised, attached as an account and stored, and then parameters and the message table are
 * reloaded side by side. checkLoadsComplete opens MainMenu once both loads have succeeded, and a
 * failed load shows an exit dialog. One progress dialog stays up from the lookup until the final
 * screen opens.
 */
package com.zaltefen.cyberscript.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.AccountMgr;
import com.zaltefen.cyberscript.LoadCallback;
import com.zaltefen.cyberscript.models.CUser;
import com.zaltefen.cyberscript.networking.JsonRequestMgr;
import com.zaltefen.cyberscript.networking.JsonTransaction;
import com.yalehealth.cyberscript.R;

import java.util.Calendar;

/**
 * Single sign-on screen (SSOType "8"): shows the provider's sign-in page, or the page given in
 * SSOOverrideURL / SSOLogoutURL, in a WebView. SSOParms holds the sign-in URL (field 0), the return
 * URL the provider redirects to after sign-in (field 1) and the name of its username query
 * parameter (field 2). An existing user then continues as Login does; a new one goes to
 * Registration.
 */
public class SSOLogin extends base {

    /**
     * These flags are set by the two load callbacks, and checkLoadsComplete reads them while
     * holding stateLock.
     */
    public boolean parametersLoaded = false;
    public boolean msgOverridesLoaded = false;
    public Object stateLock = new Object();
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        isSessionsEnabled = false;
        initLayout();

        final String returnUrl = getSSOParm(1);
        final String usernameParm = getSSOParm(2);

        // The page is chosen in this order: override URL, then logout URL, then field 0 of
        // SSOParms. If all three are null, nothing loads.
        String pageUrl = getIntent().getStringExtra("SSOOverrideURL");
        if (pageUrl == null)
            pageUrl = getIntent().getStringExtra("SSOLogoutURL");
        if (pageUrl == null)
            pageUrl = getSSOParm(0);

        WebView webView = (WebView) findViewById(R.id.ssoLogin_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The provider hands back the signed-in user by redirecting to the return URL.
                if (returnUrl != null && url.startsWith(returnUrl)) {
                    String username = Uri.parse(url).getQueryParameter(usernameParm);
                    if (username != null && !username.equals(""))
                        lookupUser(username);
                    // Returning true stops the WebView from loading the return URL itself. A
                    // redirect whose username is missing or empty is swallowed without a lookup.
                    return true;
                }
                // Any other URL loads inside the WebView as usual.
                return false;
            }
        });
        if (pageUrl != null)
            webView.loadUrl(pageUrl);
    }

    /**
     * Field of the "|"-separated SSOParms, or null when there is no such field.
     */
    public final String getSSOParm(int index) {
        if (params.SSOParms == null)
            return null;
        // split drops trailing empty fields, so "a||c" gives field 1 as null, and "a|b|" gives
        // only two fields, making field 2 null.
        String[] data = params.SSOParms.split("\\|");
        if (data.length <= index || data[index].equals(""))
            return null;
        return data[index];
    }

    public final void initLayout() {
        View mainView = getLayoutInflater().inflate(R.layout.sso_login, null);
        mainView.setBackgroundDrawable(imageMgr.lookup("background"));
        setContentView(mainView);

        ImageView aisLogo = (ImageView) findViewById(R.id.aislogo_ssoLogin);
        aisLogo.setImageDrawable(imageMgr.lookup("aislogo"));

        Calendar cal = Calendar.getInstance();
        TextView footerLabel = findViewById(R.id.ssoLoginFooter);
        footerLabel.setText(MsgOvr.getString(this, R.string.CyberScriptFooter).replace("[YEAR]", String.valueOf(cal
                .get(Calendar.YEAR))));
    }

    public final void lookupUser(final String username) {
        // A second redirect that arrives while the dialog is showing is ignored, so only one
        // lookup runs at a time.
        if (progressDialog != null && progressDialog.isShowing())
            return;
        progressDialog = ProgressDialog.show(this, "", MsgOvr.getString(this, R.string.R40022), true);

        JsonTransaction.SSOGetUserRequest request = new JsonTransaction.SSOGetUserRequest();
        request.SSOProvider = params.SSOProvider;
        request.Username = username;

        (new JsonRequestMgr(this)).jsonRequest(request, JsonTransaction.SSOGetUserResponse.class,
                new JsonRequestMgr.JsonResponseCallback<JsonTransaction.SSOGetUserResponse>() {
            @Override
            public void handleJsonResponse(final JsonTransaction.SSOGetUserResponse response, String errorMsg) {
                // When isActivityRunning is false, a late response is dropped and nothing on
                // screen changes.
                if (!isActivityRunning)
                    return;

                // A reply that has no transport error but has IsSuccess false is shown with the
                // R10006 message.
                if (errorMsg == null && !response.IsSuccess)
                    errorMsg = MsgOvr.getString(SSOLogin.this, R.string.R10006);
                if (errorMsg != null) {
                    showError(errorMsg);
                    return;
                }

                if (!response.UserExists) {
                    // The provider's names and e-mail fill the SSO registration.
                    base.user = response.User;
                    progressDialog.dismiss();
                    // openRegistration does not finish this screen, so backing out of Registration
                    // returns to the WebView.
                    openRegistration(username);
                    return;
                }

                // init completes asynchronously. Only on success is the user attached and made
                // base.user, and loading then starts with the dialog still showing.
                response.User.init(SSOLogin.this, new CUser.InitUserCallback() {
                    @Override
                    public void onInit(boolean bOK, String errorMsg) {
                        if (!isActivityRunning)
                            return;
                        if (bOK) {
                            AccountMgr.attachUser(response.User, SSOLogin.this);
                            base.user = response.User;
                            startLoading();
                        } else {
                            showError(errorMsg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Only reached after lookupUser has shown the dialog, so progressDialog is set here.
     */
    public final void showError(String msg) {
        progressDialog.dismiss();
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Reloads parameters and the message table for the user's pharmacy, as Login does, unless an
     * independent store number is set.
     */
    public final void startLoading() {
        Init();

        // When an independent store number is set, both loads are marked done without running, and
        // the flow goes straight to the main menu.
        if (base.params.independant_store_num != null && base.params.independant_store_num.length() > 0) {
            parametersLoaded = true;
            msgOverridesLoaded = true;
            checkLoadsComplete();
            return;
        }

        // The two loads start back to back and may finish in either order. Each success sets its
        // own flag and asks checkLoadsComplete to proceed.
        base.params.LoadParameterObject(this, new LoadCallback() {
            @Override
            public void onLoadComplete(boolean success) {
                if (success) {
                    parametersLoaded = true;
                    checkLoadsComplete();
                } else {
                    showExitDialog();
                }
            }
        });

        base.MsgOvr.Load(this, new LoadCallback() {
            @Override
            public void onLoadComplete(boolean success) {
                if (success) {
                    msgOverridesLoaded = true;
                    checkLoadsComplete();
                } else {
                    showExitDialog();
                }
            }
        });
    }

    public final void checkLoadsComplete() {
        synchronized (stateLock) {
            // Only the callback that finds both flags set opens MainMenu; after the first success
            // this check does nothing.
            if (msgOverridesLoaded && parametersLoaded)
                goToMainMenu();
        }
    }

    public final void showExitDialog() {
        progressDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(MsgOvr.getString(this, R.string.R10006));
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int id) {
                di.dismiss();
                // Exit closes this screen; the dialog offers no way to retry.
                SSOLogin.this.finish();
            }
        });
        builder.create().show();
    }

    public final void goToMainMenu() {
        // Resets the session-expired flag and expiration time in base before the user enters the
        // app; openRegistration does the same.
        isSessionExpired = false;
        sessionExpiration = null;

        // The scheduler is set up for the signed-in user before MainMenu starts.
        base.scheduleMgr.initForUser(base.user);
        base.scheduleMgr.startScheduler(this);

        progressDialog.dismiss();

        Intent intent = new Intent(this, MainMenu.class);
        // With CLEAR_TOP, a MainMenu already in the task is brought to the front and the screens
        // above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("LoggedInUser", user.getUsername());
        intent.putExtra("Pharmacy_Number", user.getPharmacy().PharmNo);
        intent.putExtra("Last4Digits", user.getLast4Digits());
        intent.putExtra("IsLoading", "Y");
        startActivity(intent);

        finish();
    }

    public final void openRegistration(String ssoUsername) {
        isSessionExpired = false;
        sessionExpiration = null;

        Intent intent = new Intent(this, Registration.class);
        // A pharmacy is preselected for Registration only when an independent store number is
        // configured.
        if (!base.params.independant_store_num.equals(""))
            intent.putExtra(Registration.SELECTED_PHARMACY_NUMBER_KEY, base.params.independant_store_num);
        intent.putExtra("SSOUsername", ssoUsername);
        startActivity(intent);
    }
}
