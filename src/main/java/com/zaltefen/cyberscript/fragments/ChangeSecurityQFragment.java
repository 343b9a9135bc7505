/*
 * Shows a dialog for changing the account's security question and answer, confirmed by the
 * password. createDialogView fills the question spinner from the comma-separated ids in
 * base.params.securityQuestions, mapping each id's localized title back to the id, and the spinner
 * callback stores the chosen id in selectedQuestionId. onStart replaces the OK and Cancel
 * handlers. OK validates the password, chosen id and answer through checkSecurityQFields, then
 * sendChangeSecurityQuestionRequest posts them with OK disabled. The callback re-enables OK with a
 * toast on any failure, or shows a success toast and dismisses.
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
import android.widget.Spinner;
import android.widget.Toast;

import com.zaltefen.cyberscript.ErrorMappings;
import com.zaltefen.cyberscript.Validator;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.adapters.SpinnerWithTitleAdapter;
import com.zaltefen.cyberscript.networking.JsonRequestMgr;
import com.zaltefen.cyberscript.networking.JsonTransaction;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeSecurityQFragment extends DialogFragment {

    /**
     * Root of the inflated form, null until onCreateDialog runs; the OK handler reads the password
     * and answer fields through it.
     */
    public View dialogView;
    public Toast currentToast;
    /**
     * Id of the question picked in the spinner. It stays null until a selection reaches the
     * spinner callback, and checkSecurityQFields treats null as no question chosen.
     */
    public String selectedQuestionId;

    public static ChangeSecurityQFragment newInstance() {
        return new ChangeSecurityQFragment();
    }

    /**
     * Inflates the form, gives the two text fields the default typeface and fills the spinner. It
     * must run before onStart because the button handlers read dialogView.
     */
    public View createDialogView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        dialogView = inflater.inflate(R.layout.change_security_q_fragment, container, false);
        ((EditText) dialogView.findViewById(R.id.changeSecQ_passwordField))
                .setTypeface(Typeface.DEFAULT);
        ((EditText) dialogView.findViewById(R.id.changeSecQ_securityAField))
                .setTypeface(Typeface.DEFAULT);

        // Each entry of the configured list is used as the name of a string resource holding that
        // question's display text.
        String[] securityQIds = base.parseCommaDelimitedList(base.params.securityQuestions);
        // Keyed by title so the spinner's selected text can be mapped back to its id; two ids with
        // the same title collapse to the later one.
        final Map<String, String> questionIdsByTitle = new HashMap<String, String>();
        for (int i = 0; i < securityQIds.length; i++) {

            try {

                String id = securityQIds[i];
                // An id with no matching string resource gives 0, and the resulting failure is
                // caught so that question is left out.
                int stringResourceId = this.getResources().getIdentifier(id, "string", getActivity().getPackageName());
                String title = base.MsgOvr.getString(getActivity(), stringResourceId);
                questionIdsByTitle.put(title, id);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Spinner spinner = (Spinner) dialogView.findViewById(R.id.changeSecQ_securityQSpinner);
        List<String> spinnerTitles = new ArrayList<String>();
        // Titles come out in HashMap key order, which need not match the order of the configured
        // list.
        spinnerTitles.addAll(questionIdsByTitle.keySet());
        // The header is passed to the adapter separately and is never added to spinnerTitles, so
        // it has no entry in questionIdsByTitle.
        String header = base.MsgOvr.getString(getActivity(), R.string.userReg_securityQPrompt);
        SpinnerWithTitleAdapter spinnerAdapter = new SpinnerWithTitleAdapter(getActivity(), R.layout.spinnerlayout, spinnerTitles, header,
                new SpinnerWithTitleAdapter.OnSpinnerItemSelectedListener() {
                    @Override
                    public void onSpinnerItemSelected(final String spinnerItem, final int position) {
                        // Any item text missing from the map yields null here, which
                        // checkSecurityQFields then rejects.
                        selectedQuestionId = questionIdsByTitle.get(spinnerItem);
                    }
                });
        spinner.setAdapter(spinnerAdapter);
        // The adapter also serves as the item-selected listener; without this line the spinner
        // would not report selections to it, and selectedQuestionId would stay null.
        spinner.setOnItemSelectedListener(spinnerAdapter);

        return dialogView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the style is already in place when onCreateDialog builds the dialog.
        setStyle(DialogFragment.STYLE_NO_FRAME, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty listeners only make the AlertDialog create both buttons; onStart attaches the
        // handlers that act.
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
        // Zero spacing on every side puts the custom view flush against the dialog's edges.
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

        // super.onStart shows the dialog, and the buttons exist only after that. A
        // View.OnClickListener set on a button replaces the AlertDialog's own handler, which would
        // dismiss the dialog on every press, so invalid input leaves it open.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String password = ((EditText) dialogView.findViewById(R.id.changeSecQ_passwordField)).getText().toString();
                    final String securityAnswer = ((EditText) dialogView.findViewById(R.id.changeSecQ_securityAField)).getText().toString();
                    // selectedQuestionId is read at click time, so the latest spinner choice is
                    // what gets validated and sent.
                    final String errMsg = checkSecurityQFields(password, selectedQuestionId, securityAnswer);
                    if (errMsg != null)
                        showToast(errMsg);
                    else
                        sendChangeSecurityQuestionRequest(base.user.getUsername(), password, selectedQuestionId, securityAnswer, positiveButton);

                }
            });
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cast requires the host activity to extend base; the keyboard is hidden
                    // while the dialog still exists, and the dialog is dismissed afterwards.
                    base baseActivity = (base) getActivity();
                    baseActivity.hideSoftKeyboard(dialog);

                    dismiss();
                }
            });
        }
    }

    /**
     * Returns null when all three pass, otherwise the message for the first failure, checked in
     * the order password, question, answer. The answer only has to be non-empty, so " " passes,
     * while a null or empty question id fails.
     */
    public final String checkSecurityQFields(final String password, final String questionId, final String answer) {
        if (!Validator.validatePassword(password))
            return base.MsgOvr.getString(getActivity(), R.string.registration_invalid_password);
        else if (questionId == null || questionId.equals(""))
            return base.MsgOvr.getString(getActivity(), R.string.registration_invalid_security_question);
        else if (answer.equals(""))
            return base.MsgOvr.getString(getActivity(), R.string.registration_invalid_security_answer);
        return null;
    }

    /**
     * Cancels the previous toast first so a new message replaces it rather than waiting behind it.
     */
    public final void showToast(String text) {
        if (currentToast != null)
            currentToast.cancel();
        currentToast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
        currentToast.show();
    }

    /**
     * Only the request error and IsSuccess decide the outcome here; no issue list is shown for
     * this request.
     */
    public final void sendChangeSecurityQuestionRequest(final String username, final String password,
                                                   final String securityQuestionId, final String securityAnswer,
                                                   final Button positiveButton) {
        // OK stays disabled while the request is in flight so repeated presses cannot send
        // duplicates. Each failure path re-enables it, and success dismisses the dialog.
        positiveButton.setEnabled(false);

        JsonTransaction.ChangeSecurityQuestionRequest req = new JsonTransaction.ChangeSecurityQuestionRequest();
        req.Username = username;
        req.Password = password;
        req.SecurityQuestionId = securityQuestionId;
        req.SecurityAnswer = securityAnswer;
        new JsonRequestMgr(getActivity()).jsonRequest(req,
                JsonTransaction.ChangeSecurityQuestionResponse.class,
                new JsonRequestMgr.JsonResponseCallback<JsonTransaction.ChangeSecurityQuestionResponse>() {
                    @Override
                    public void handleJsonResponse(JsonTransaction.ChangeSecurityQuestionResponse response, String errorMessage) {
                        // If the dialog was dismissed while waiting, the response is dropped,
                        // since there is no longer a form to update.
                        if (getDialog() == null) return;
                        if (errorMessage != null) {
                            // The request itself failed, so its error message is displayed
                            showToast(errorMessage);
                            positiveButton.setEnabled(true);
                        } else {
                            // IsSuccess is read only when the request itself succeeded, so the
                            // response object is not touched after a request error.
                            if (!response.IsSuccess) {
                                // The change security question operation failed, so a user-friendly error message will be displayed
                                showToast(ErrorMappings.errorMessageForChangeSecurityQuestionRequest(response.Error, getActivity()));
                                positiveButton.setEnabled(true);
                            } else {
                                // On success OK is left disabled because the dialog is being
                                // closed.
                                showToast(base.MsgOvr.getString(getActivity(), R.string.changeSecQ_success));
                                ((base) getActivity()).hideSoftKeyboard(getDialog());
                                dismiss();
                            }
                        }
                    }
                });
    }
}
