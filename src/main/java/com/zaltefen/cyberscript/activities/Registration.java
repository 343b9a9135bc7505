/*
 * Collects a pharmacy and a prescription security code, then starts UserRegistration with them.
 * The pharmacy comes either from the SelectedPharmacyNumber extra, loaded asynchronously, or from
 * the locator screen opened with request code 1. The register button stays disabled until a
 * pharmacy has been shown. On register the pharmacy is checked, the validation fragment supplies
 * the code or an error, and the results, plus an SSO username when one was given, are packed into
 * the next intent.
 */
package com.zaltefen.cyberscript.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.LoadCallback;
import com.zaltefen.cyberscript.fragments.PharmacyInfoFragment;
import com.zaltefen.cyberscript.fragments.PrescriptionValidationFragment;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.yalehealth.cyberscript.R;

import java.util.Calendar;

// This class contains the Patient Registration screen
public class Registration extends base {

	/**
	 * Extra naming a pharmacy number to preselect; when it is absent, the locator opens at once.
	 */
	public static final String SELECTED_PHARMACY_NUMBER_KEY = "SelectedPharmacyNumber";

	private CsPharmacy pharmacy;
	private PrescriptionValidationFragment validationFragment;
	/**
	 * SSO username passed unchanged to UserRegistration when the incoming intent carried one.
	 */
	private String ssoUsername;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupViews();

		Intent i = getIntent();
		String pharmNumber = i.getStringExtra(SELECTED_PHARMACY_NUMBER_KEY);
		if (i.hasExtra("SSOUsername"))
			ssoUsername = i.getStringExtra("SSOUsername");

		((Button) findViewById(R.id.RegisterUserBtn)).setEnabled(false);

		// When isIndependentApp is true, the selected-pharmacy caption is blanked and, further
		// below, the change-pharmacy button is hidden for a preselected pharmacy.
		if (isIndependentApp()) {
			((TextView) findViewById(R.id.RegistrationYouSelectedLabel)).setText("");
		}

		// Without a preselected number, the user has to pick a pharmacy before registering.
		if (pharmNumber == null) {
			openPharmacyLocator();
		}
		else {
			pharmacy = new CsPharmacy();
			// Loading is asynchronous: the button is enabled only after a successful load shows
			// the pharmacy, and a failed load leaves it disabled.
			pharmacy.LoadPharmacyObject(this, pharmNumber, new LoadCallback() {
				@Override
				public void onLoadComplete(boolean success) {
					if (success) {
						showPharmacyInfo(pharmacy);
						((Button) findViewById(R.id.RegisterUserBtn)).setEnabled(true);
					}
				}
			});

			if (isIndependentApp()) {
				Button pharmBtn = (Button) findViewById(R.id.RegistrationChangePharmacyBtn);
				pharmBtn.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void changePharmacyBtnHandler(View view) {
		openPharmacyLocator();
	}

	/**
	 * Registration needs a pharmacy with a non-empty number and a security code that the fragment
	 * accepts; either failure shows a toast and stays on this screen.
	 */
	public void RegisteruserBtnHandler(View view) {
		if (pharmacy == null || pharmacy.PharmNo.equals("")) {
			Toast.makeText(this, MsgOvr.getString(this, R.string.ChoosePharmacyWarning), Toast.LENGTH_LONG).show();
			return;
		}

		PrescriptionValidationFragment.ValidationResult result = validationFragment.getSecurityCode();
		if (result.validationError != null) {
			Toast.makeText(this, result.validationError, Toast.LENGTH_LONG).show();
			return;
		}

		startUserRegistration(pharmacy, result);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Request 1 is the pharmacy locator. Cancelling it ends registration when there is no
		// pharmacy to register with; a pharmacy already chosen stays.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				pharmacy = (CsPharmacy) data.getSerializableExtra("SelectedPharmacy");
				// A null result leaves the earlier pharmacy and button state as they were.
				if (pharmacy != null) {
					((Button) findViewById(R.id.RegisterUserBtn)).setEnabled(true);
					showPharmacyInfo(pharmacy);
				}
			}
			else if (pharmacy == null || pharmacy.PharmNo.equals("")) {
				finish();
			}
		}
	}

	/**
	 * Opens the locator with request code 1, which onActivityResult matches, and sets its context
	 * extra to Registration.
	 */
	private void openPharmacyLocator() {
		Intent intent = new Intent(this, LocatorBaseActivity.class);
		intent.putExtra("LocatorContext", "Registration");
		startActivityForResult(intent, 1);
	}

	/**
	 * The year of birth is added only when it is non-empty, and the SSO username only when
	 * present.
	 */
	private void startUserRegistration(CsPharmacy pharmacy, PrescriptionValidationFragment.ValidationResult result) {
		Intent intent = new Intent(this, UserRegistration.class);
		intent.putExtra("SelectedPharmacy", pharmacy);
		intent.putExtra("securityCodeType", result.securityCodeType);
		intent.putExtra("securityCode", result.securityCode);
		if (result.yearOfBirth != null && !result.yearOfBirth.isEmpty())
			intent.putExtra("yearOfBirth", result.yearOfBirth);
		if (ssoUsername != null)
			intent.putExtra("SSOUsername", ssoUsername);
		startActivity(intent);
	}

	/**
	 * Replaces the pharmacy panel with a new info fragment; commitAllowingStateLoss lets this run
	 * from the load callback or an activity result even after the state has been saved.
	 */
	private void showPharmacyInfo(CsPharmacy pharmacy) {
		Fragment newFragment = new PharmacyInfoFragment();
		Bundle args = new Bundle();
		args.putSerializable("Pharmacy", pharmacy);
		newFragment.setArguments(args);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.RegistrationPharmacyFrameLayout, newFragment);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Inflates the screen and sets up the layout-declared validation fragment with the security
	 * code type from params, with its card background hidden; the register handler later reads the
	 * code from this fragment.
	 */
	private void setupViews() {
		LayoutInflater factory = getLayoutInflater();
		View v = factory.inflate(R.layout.registration, null);
		v.setBackgroundDrawable(imageMgr.lookup("background"));
		setContentView(v);

		validationFragment = (PrescriptionValidationFragment) getSupportFragmentManager().findFragmentById(R.id.reg_validationFragment);
		validationFragment.setSecurityType(params.rxLookSecurityCodeType);
		validationFragment.setCardBackgroundVisibility(View.GONE);

		ImageView logo = (ImageView) findViewById(R.id.aislogo_registration);
		logo.setImageDrawable(imageMgr.lookup("aislogo"));

		Button registerBtn = (Button) findViewById(R.id.RegisterUserBtn);
		registerBtn.setBackgroundDrawable(imageMgr.lookup("buttonback2"));

		Calendar cal = Calendar.getInstance();
		TextView cyberscriptFooter = (TextView) findViewById(R.id.RegistrationFooter);
		cyberscriptFooter.setText(MsgOvr.getString(this, R.string.CyberScriptFooter)
				.replace("[YEAR]", String.valueOf(cal.get(Calendar.YEAR))));
	}

}
