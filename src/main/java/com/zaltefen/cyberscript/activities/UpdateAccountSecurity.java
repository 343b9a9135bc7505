/*
 * Shows a list of account issues and lets the user change their username and password. The issues
 * come from the "AccountIssues" extra, and the username field starts with the current username. On
 * submit, the input is checked locally and then sent as an UpdateAccountSecurityRequest through
 * JsonRequestMgr. The response leads to one of four outcomes: a network error toast, a refreshed
 * issue list, a mapped error toast, or a local username update followed by a return to MainMenu.
 * initLayout binds the view fields, so it must run before any of them is used.
 */
package com.zaltefen.cyberscript.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.ErrorMappings;
import com.zaltefen.cyberscript.networking.JsonRequestMgr;
import com.zaltefen.cyberscript.networking.JsonTransaction;
import com.google.common.base.Joiner;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Displays an account security screen with the user's current username and the list of issues.
 * Allows the user to update their username and password.
 */
public class UpdateAccountSecurity extends base {

    /**
     * Bound in initLayout; every later method uses them.
     */
    public TextView issuesList;
    public EditText usernameField;
    public EditText passwordField;
    public EditText confirmPasswordField;
    public Button submitBtn;

    public final void initLayout() {
        View view = getLayoutInflater().inflate(R.layout.update_account_security, null);

        view.setBackgroundDrawable(base.imageMgr.lookup("background"));
        setContentView(view);

        issuesList = (TextView) findViewById(R.id.updateSecurity_issuesList);
        usernameField = (EditText) findViewById(R.id.updateSecurity_usernameField);
        passwordField = (EditText) findViewById(R.id.updateSecurity_passwordField);
        confirmPasswordField = (EditText) findViewById(R.id.updateSecurity_confirmPasswordField);
        submitBtn = (Button) findViewById(R.id.updateSecurity_submitBtn);

        ImageView logo = (ImageView) findViewById(R.id.updateSecurity_aislogo);
        logo.setImageDrawable(base.imageMgr.lookup("aislogo"));

        // Use the default typeface for the input fields.
        usernameField.setTypeface(Typeface.DEFAULT);
        passwordField.setTypeface(Typeface.DEFAULT);
        confirmPasswordField.setTypeface(Typeface.DEFAULT);

        submitBtn.setBackgroundDrawable(base.imageMgr.lookup("buttonback2"));

        Calendar cal = Calendar.getInstance();
        TextView footer = (TextView) findViewById(R.id.updateSecurity_footer);
        String str = MsgOvr.getString(this, R.string.CyberScriptFooter);
        str = str.replace("[YEAR]", String.valueOf(cal.get(Calendar.YEAR)));
        footer.setText(str);
    }

    public static void returnToMainMenu(UpdateAccountSecurity activity) {
        activity.goToMainMenu();
    }

    /**
     * Goes back to the main menu.
     */
    public final void goToMainMenu() {
        // CLEAR_TOP removes the screens above an existing MainMenu, and finish also closes this
        // screen.
        Intent i = new Intent(this, MainMenu.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("LoggedInUser", user.getUsername());
        i.putExtra("Pharmacy_Number", user.getPharmacy().PharmNo);
        i.putExtra("Last4Digits", user.getLast4Digits());
        i.putExtra("IsLoading", "Y");
        startActivity(i);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
        usernameField.setText(user.getUsername());

        Intent intent = getIntent();
        // displayIssues loops over this list, so the extra must be present:
        // getStringArrayListExtra gives null when it is missing.
        List<String> issues = intent.getStringArrayListExtra("AccountIssues");
        displayIssues(issues);
    }

    public void submitAccountUpdateHandler(View view) {
        // Validate the user's input.
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        String confirmPW = confirmPasswordField.getText().toString();

        // Checks run in order and stop at the first failure. Only empty fields are rejected, so a
        // value made only of spaces passes.
        if (username.isEmpty()) {
            Toast.makeText(this, "Please enter a username", Toast.LENGTH_LONG).show();
            return;
        }
        if (password.isEmpty()) {
            Toast.makeText(this, "Please enter a password", Toast.LENGTH_LONG).show();
            return;
        }
        if (!password.equals(confirmPW)) {
            Toast.makeText(this, "Passwords must match", Toast.LENGTH_LONG).show();
            return;
        }

        // Send the update request.
        sendAccountUpdate(username, password);
    }

    public final void sendAccountUpdate(final String username, String password) {
        // Initialize the update object
        JsonTransaction.UpdateAccountSecurityRequest updateRequest =
                new JsonTransaction.UpdateAccountSecurityRequest();
        // UserId is the current username and NewUserId the entered one; they are equal when only
        // the password changes.
        updateRequest.UserId = user.getUsername();
        updateRequest.NewUserId = username;
        updateRequest.NewPassword = password;
        updateRequest.UserType = 'W';

        // Make the network request to send the update
        JsonRequestMgr jsonMgr = new JsonRequestMgr(this);
        final UpdateAccountSecurity activity = this;
        jsonMgr.jsonRequest(updateRequest, JsonTransaction.UpdateAccountSecurityResponse.class,
                new JsonRequestMgr.JsonResponseCallback<JsonTransaction.UpdateAccountSecurityResponse>() {
                    @Override
                    public void handleJsonResponse(JsonTransaction.UpdateAccountSecurityResponse response, String error) {
                        // The result is dropped once the screen is no longer running.
                        if (!isActivityRunning) {
                            return;
                        }
                        // Check for network error.
                        if (error != null) {
                            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Are there still issues to fix?
                        if (response.AccountErrors != null && !response.AccountErrors.isEmpty()) {
                            showAccountIssues(UpdateAccountSecurity.this, response.AccountErrors);
                            return;
                        }

                        // Is the change successful?
                        if (!response.IsSuccess) {
                            // The server's error is turned into a user message by ErrorMappings.
                            String msg = ErrorMappings
                                    .errorMessageForUpdateAccountSecurityRequest(
                                            response.Error, UpdateAccountSecurity.this);
                            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Success!
                        base.user.setUsername(username);
                        returnToMainMenu(UpdateAccountSecurity.this);
                    }
                });
    }

    public final void displayIssues(List<String> issues) {
        // Each issue gets a "- " prefix and the lines are joined with newlines: ["a", "b"] becomes
        // "- a\n- b", and an empty list gives empty text.
        List<String> items = new ArrayList<String>();
        for (String item : issues) {
            items.add("- " + item);
        }
        issuesList.setText(Joiner.on("\n").join(items));
    }

    /**
     * Static so that the response callback can refresh the issue list.
     */
    public static void showAccountIssues(UpdateAccountSecurity activity, List<String> issues) {
        activity.displayIssues(issues);
    }
}
