package com.zaltefen.cyberscript.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CUser;
import com.yalehealth.cyberscript.R;

/**
 * Fragment used to display the dialog asking for the user's password and subsequent handling of the
 * account deletion call.
 */
public class DeleteAccountFragment extends DialogFragment {

    /**
     * Callback the hosting class must implement to listen to events that happen in this DialogFragment.
     */
    public interface DeleteAccountListener {
        void onAccountDelete();
    }

    public View dialogView;
    public TextView messageView;
    public TextView passwordView;

    public DeleteAccountListener listener;
    public Toast toast;

    public static DeleteAccountFragment newInstance() {
        return new DeleteAccountFragment();
    }

    /**
     * Convenience method for replacing any existing Toast message with the passed text.
     *
     * @param msg Toast message
     */
    public final void showToast(String msg) {
        // Cancelling the previous toast stops messages from queuing up when the user taps
        // repeatedly.
        if (toast != null)
            toast.cancel();

        toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
        toast.show();
    }

    public View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dialogView = inflater.inflate(R.layout.delete_account_fragment, container, false);

        messageView = dialogView.findViewById(R.id.deleteAcct_message);
        messageView.setText(base.MsgOvr.getString(getActivity(), R.string.deleteAcct_msg));

        passwordView = dialogView.findViewById(R.id.deleteAcct_password);

        return dialogView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The empty listeners only make the builder create the OK and Cancel buttons; onStart
        // replaces their click handling so the dialog is not closed automatically.
        AlertDialog ad = new AlertDialog.Builder(getActivity())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        View v = createDialogView(getActivity().getLayoutInflater(), null, savedInstanceState);

        // Provide no spacing around the dialog view.
        ad.setView(v, 0, 0, 0, 0);

        return ad;
    }

    /**
     * Validates the password and if any errors encountered displays them.  If it passes
     * validation then calls method to handle performing account deletion.
     * NOTE: we do NOT hide the soft keyboard in here or close the dialog unless successful.
     * If a problem occurs then they will need to access the soft keyboard again to correct
     * it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Buttons exist only once the dialog is shown, so listeners are attached here rather than
        // in onCreateDialog.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Overriding the button's own listener keeps the dialog open on a blank or rejected
            // password, so the user can retry.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // extract entered password from text field
                    String password = passwordView.getText().toString();

                    // Only emptiness is checked here; whether the password is correct is left to
                    // the server.
                    if (password.length() > 0) {
                        // have server perform deletion
                        deleteAccount(base.user.getUsername(), password, button);
                    } else {
                        showToast(base.MsgOvr.getString(getActivity(), R.string.R54031));
                    }
                }
            });
            // Cancel also closes the soft keyboard before dismissing, which the default handling
            // would not do.
            Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((base) getActivity()).hideSoftKeyboard(dialog);
                    dismiss();
                }
            });
        }
    }

    public void setListener(DeleteAccountListener listener) {
        this.listener = listener;
    }

    /**
     * Makes the API call to delete the account.
     */
    public final void deleteAccount(String username, String password, final Button button) {
        // Disabled so repeated taps cannot start a second deletion while one is pending;
        // re-enabled only on failure.
        button.setEnabled(false);

        base.user.delete(getActivity(), password, new CUser.DeleteUserCallback() {
            @Override
            public void onDelete(boolean success, String returnMsg) {
                // The callback can arrive after the dialog was dismissed, when the activity may be
                // gone.
                if (getDialog() == null)
                    return;  // Dialog dismissed already; avoid crashing including for toasts

                // A non-null message means failure regardless of the success flag; null means the
                // account was deleted.
                if (returnMsg != null) {
                    showToast(returnMsg);
                    button.setEnabled(true);
                } else {
                    showToast(base.MsgOvr.getString(getActivity(), R.string.deleteAcct_deleteSuccess));

                    ((base) getActivity()).hideSoftKeyboard(getDialog());
                    dismiss();

                    // The listener is notified after dismissal, so the host must not expect this
                    // dialog to still be showing.
                    if (listener != null)
                        listener.onAccountDelete();
                }
            }
        });

    }
}
