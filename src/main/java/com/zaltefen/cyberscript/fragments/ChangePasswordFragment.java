/*
 * Shows a change-password form as a dialog and submits it to the server without letting OK close
 * the dialog early. onCreateDialog builds an AlertDialog around the view from createDialogView,
 * which keeps that view in dialogView, and onStart then replaces both buttons' click handlers. OK
 * reads the three fields and checkPasswordFields rejects empty or mismatched input with a toast.
 * Otherwise sendChangePasswordRequest posts the request with OK disabled. The response callback
 * either re-enables OK with an error toast or issue list, or shows a success toast and dismisses.
 */
package com.zaltefen.cyberscript.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.ErrorMappings;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.networking.JsonRequestMgr;
import com.zaltefen.cyberscript.networking.JsonTransaction;
import com.google.common.base.Joiner;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.List;

public class ChangePasswordFragment extends DialogFragment {

    /**
     * Root of the inflated form, null until onCreateDialog runs; the button handlers and
     * showAccountErrors find the fields and the issue list through it.
     */
    public View dialogView;
    /**
     * The toast last shown, kept so showToast can cancel it before showing the next one.
     */
    public Toast currentToast;

    /**
     * Builds the fragment with no arguments bundle; everything it sends is read from the form
     * fields at click time.
     */
    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    /**
     * Cancelling the previous toast first means rapid messages replace each other instead of
     * queuing up one after another.
     */
    public final void showToast(String text) {
        if (currentToast != null)
            currentToast.cancel();
        currentToast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
        currentToast.show();
    }

    /**
     * Inflates the form without attaching it to container, then sets all three password fields to
     * the default typeface so they render in it regardless of what the layout specifies.
     */
    public View createDialogView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        dialogView = inflater.inflate(R.layout.change_password_fragment, container, false);
        ((EditText) dialogView.findViewById(R.id.changePass_currentPasswordField))
                .setTypeface(Typeface.DEFAULT);
        ((EditText) dialogView.findViewById(R.id.changePass_newPasswordField))
                .setTypeface(Typeface.DEFAULT);
        ((EditText) dialogView.findViewById(R.id.changePass_confirmNewPasswordField))
                .setTypeface(Typeface.DEFAULT);
        return dialogView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set here so it is already in place when onCreateDialog builds the dialog.
        setStyle(DialogFragment.STYLE_NO_FRAME, getTheme());
    }

    /**
     * The empty DialogInterface listeners only make the AlertDialog create OK and Cancel buttons;
     * the handlers that act are attached in onStart.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                ).setNegativeButton(
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                ).create();
        // Zero spacing on all four sides places the custom view flush against the dialog's edges.
        dialog.setView(
                createDialogView(getActivity().getLayoutInflater(), null, savedInstanceState),
                0,
                0,
                0,
                0
        );
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // super.onStart shows the dialog, and the buttons exist only after that, so this code must
        // follow it. Setting a View.OnClickListener on a button replaces the AlertDialog's own
        // handler, which would otherwise dismiss the dialog after every press, even on a
        // validation error.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String currentPassword = ((EditText) dialogView.findViewById(R.id.changePass_currentPasswordField)).getText().toString();
                    final String newPassword = ((EditText) dialogView.findViewById(R.id.changePass_newPasswordField)).getText().toString();
                    final String confirmPassword = ((EditText) dialogView.findViewById(R.id.changePass_confirmNewPasswordField)).getText().toString();

                    // A non-null message means the input is rejected and no request is sent.
                    final String errMsg = checkPasswordFields(currentPassword, newPassword, confirmPassword);
                    if (errMsg != null) {
                        showToast(errMsg);
                    } else {
                        // The username comes from the static base.user, not from the form.
                        sendChangePasswordRequest(base.user.getUsername(), currentPassword, newPassword, positiveButton);
                    }
                }
            });
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cast requires the host activity to extend base; the keyboard is hidden
                    // while the dialog still exists, and only then is it dismissed.
                    base baseActivity = (base) getActivity();
                    baseActivity.hideSoftKeyboard(dialog);

                    dismiss();
                }
            });
        }
    }

    /**
     * Returns null when the input is acceptable, otherwise the message to show. Emptiness is
     * checked before matching, so ("", "a", "a") gives the empty-field message and ("old", "a",
     * "b") gives the mismatch message. The current password is never compared with the new one
     * here.
     */
    public final String checkPasswordFields(String currentPassword, String newPassword, String confirmPassword) {
        if (currentPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
            return "Please enter a password.";
        } else if (!newPassword.equals(confirmPassword)) {
            return base.MsgOvr.getString(getActivity(), R.string.registration_confirm_password_error);
        }
        return null;
    }

    public final void sendChangePasswordRequest(final String username,
                                           final String currentPassword,
                                           final String newPassword,
                                           final Button positiveButton) {
        // OK stays disabled for the whole request so repeated presses cannot send duplicates.
        // Every failure path below re-enables it, and success dismisses the dialog instead.
        positiveButton.setEnabled(false);

        JsonTransaction.ChangePasswordRequest req = new JsonTransaction.ChangePasswordRequest();
        req.Username = username;
        req.CurrentPassword = currentPassword;
        req.NewPassword = newPassword;
        new JsonRequestMgr(getActivity()).jsonRequest(req,
                        JsonTransaction.ChangePasswordResponse.class, new JsonRequestMgr.JsonResponseCallback<JsonTransaction.ChangePasswordResponse>() {
                    @Override
                    public void handleJsonResponse(JsonTransaction.ChangePasswordResponse response, String errMsg) {
                        // If the dialog was dismissed while the request was in flight, the
                        // response is dropped rather than updating a form that is no longer shown.
                        if (getDialog() == null) return;
                        if (errMsg != null) {
                            // The request itself failed, so its error message is displayed
                            showToast(errMsg);
                            positiveButton.setEnabled(true);
                        } else if (response.AccountErrors != null && !response.AccountErrors.isEmpty()) {
                            // Account errors take priority over IsSuccess: when the server lists
                            // any, they are shown as a list and the result flag is not checked.
                            showAccountErrors(response.AccountErrors);
                            positiveButton.setEnabled(true);
                        } else {
                            // Clears any issue list left from an earlier attempt before reporting
                            // this result.
                            showAccountErrors(null);
                            if (!response.IsSuccess) {
                                // The change password operation failed, so a user-friendly error message will be displayed
                                showToast(ErrorMappings.errorMessageForChangePasswordRequest(response.Error, getActivity()));
                                positiveButton.setEnabled(true);
                            } else {
                                // On success the keyboard is hidden and the dialog closed; OK is
                                // left disabled because the dialog goes away.
                                showToast(base.MsgOvr.getString(getActivity(), R.string.changePass_success));
                                ((base) getActivity()).hideSoftKeyboard(getDialog());
                                dismiss();
                            }
                        }
                    }
                });
    }

    /**
     * Passing null clears and hides the issue list; any other list, even an empty one, makes it
     * visible. Each entry becomes its own line prefixed with a dash, so ["too short", "no digit"]
     * displays as "- too short" above "- no digit".
     */
    public final void showAccountErrors(List<String> errors) {
        TextView issuesList = (TextView) dialogView.findViewById(R.id.changePass_issuesList);
        if (errors == null) {
            issuesList.setText("");
            issuesList.setVisibility(View.GONE);
        } else {
            List<String> errorLines = new ArrayList<>();
            for (String err : errors)
                errorLines.add("- "+err);
            issuesList.setText(Joiner.on("\n").join(errorLines));
            issuesList.setVisibility(View.VISIBLE);
        }
    }
}
