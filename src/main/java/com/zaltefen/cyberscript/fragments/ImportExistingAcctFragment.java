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
import android.widget.Toast;

import com.zaltefen.cyberscript.ExistingAcctMgr;
import com.zaltefen.cyberscript.Validator;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.services.RxLookupSvc;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used to display the dialog to quick import an existing account and subsequent handling.
 */
public class ImportExistingAcctFragment extends DialogFragment {

	/**
	 * Callback the hosting class must implement to listen to events that happen in this DialogFragment.
	 */
	public interface ImportAccountListener {
		void onPrescriptionsImported(List<CPrescription> prescriptions);
	}

	public View dialogView;
	public ImportAccountListener listener;

	public static ImportExistingAcctFragment newInstance(ImportAccountListener listener) {
		ImportExistingAcctFragment f = new ImportExistingAcctFragment();
		// The listener is held only in a field, so a fragment recreated by the system has no
		// listener and imports into the signed-in user itself.
		f.setListener(listener);

		return f;
	}

	public View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		dialogView = inflater.inflate(R.layout.import_existing_acct_fragment, container, false);

		EditText pwordView = dialogView.findViewById(R.id.importAcct_passwordField);
		pwordView.setTypeface(Typeface.DEFAULT);

		return dialogView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_FRAME, getTheme());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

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

	@Override
	public void onStart() {
		super.onStart();

		final AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Disable the button during processing
					button.setEnabled(false);

					EditText pwordView = dialogView.findViewById(R.id.importAcct_passwordField);
					String password = pwordView.getText().toString();

					// check entered password
					String err = checkPassword(password);

					if (err != null) {
						Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
						button.setEnabled(true);

						return;
					}

					// read the existing account's prescription numbers and pharmacy number
					ExistingAcctMgr.AccountInfo acctInfo = ExistingAcctMgr.readAccountInfo(password, getActivity());

					// A wrong password or missing stored data both end up here with one generic
					// failure message.
					if (acctInfo == null || acctInfo.rxNumbers == null || acctInfo.pharmacyNumber == null) {
						Toast.makeText(getActivity(),
								base.MsgOvr.getString(getActivity(), R.string.importAcct_failure),
								Toast.LENGTH_LONG).show();

						button.setEnabled(true);

						return;
					}

					// build placeholder prescriptions from the stored numbers
					List<CPrescription> shallow = new ArrayList<>();

					// Every stored prescription number shares the single pharmacy number of the
					// existing account.
					for (String rxNumber : acctInfo.rxNumbers) {
						CPrescription presc = new CPrescription();
						presc.RxNumber = rxNumber;
						presc.PharmacyNumber = acctInfo.pharmacyNumber;

						shallow.add(presc);
					}

					// look up the full prescriptions
					RxLookupSvc rxLookup = new RxLookupSvc(getActivity());
					rxLookup.lookupRxsForUser(shallow, base.user.getUsername(), new RxLookupSvc.RxLookupCallback() {
						@Override
						public void onSuccess(final List<CPrescription> prescriptions) {

							// A dialog cancelled during the lookup has left its activity; its
							// answer is dropped.
							if (!isAdded()) {
								return;
							}

							Toast.makeText(getActivity(),
									base.MsgOvr.getString(getActivity(), R.string.importAcct_success),
									Toast.LENGTH_LONG).show();

							// A fragment recreated by the system has lost its listener, so the
							// prescriptions go to the signed-in user as the host adds them.
							if (listener != null) {
								listener.onPrescriptionsImported(prescriptions);
							} else {
								base.user.addPrescriptions(prescriptions);
							}

							((base) getActivity()).hideSoftKeyboard(dialog);

							// The screen may have been left (its state saved) during the lookup.
							dismissAllowingStateLoss();
						}

						@Override
						public void onError(String message) {
							if (!isAdded()) {
								return;
							}
							Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

							button.setEnabled(true);
						}
					});
				}
			});

			Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((base) getActivity()).hideSoftKeyboard(dialog);

					dismiss();
				}
			});
			// Runs on every dismissal, so the stored existing-account data is deleted after
			// success, cancel or back press, and a failed import cannot be retried later.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// whether imported or canceled, do not keep the existing account data; a
					// dialog that the fragment's view destruction (e.g. rotation) dismissed has
					// already been let go, and the data stays for the recreated dialog
					if (getDialog() != null) {
						ExistingAcctMgr.deleteExistingAccount(getActivity());
					}
					// DialogFragment's own dismiss handling, which this listener replaces,
					// removes the fragment after a back press or outside touch.
					ImportExistingAcctFragment.this.onDismiss(dialog);
				}
			});
		}
	}

	public void setListener(ImportAccountListener listener) {
		this.listener = listener;
	}

	/**
	 * Validates the password supplied by the user.  This method does not check whether they exist or can log in, it
	 * simply checks if the password itself is valid.
	 *
	 * @param password the password the user entered
	 * @return null if valid, otherwise error message
	 */
	public final String checkPassword(String password) {
		// Returns a message rather than a boolean so the caller can show it directly.
		boolean passwordIsValid = Validator.validatePassword(password);

		if (!passwordIsValid) {
			return base.MsgOvr.getString(getActivity(), R.string.registration_invalid_password);
		}

		return null;
	}
}
