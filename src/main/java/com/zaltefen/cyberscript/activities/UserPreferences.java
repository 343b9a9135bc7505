/*
 * Shows the signed-in user's profile and lets them edit their name, email, security code, year of
 * birth and default pharmacy. onCreate builds the layout, fills the fields from the shared user
 * object and embeds a pharmacy info fragment. Picking another pharmacy goes through a locator
 * activity; its result replaces that fragment and is kept in the pharmacy field. Saving first
 * checks the form and the embedded validation fragment, then writes the values onto the user and
 * calls changePharmacy, whose callback closes the screen on success. The password, security
 * question and account deletion actions each open a dialog fragment, which is kept in dialog.
 */
package com.zaltefen.cyberscript.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.Validator;
import com.zaltefen.cyberscript.fragments.ChangePasswordFragment;
import com.zaltefen.cyberscript.fragments.ChangeSecurityQFragment;
import com.zaltefen.cyberscript.fragments.DeleteAccountFragment;
import com.zaltefen.cyberscript.fragments.PharmacyInfoFragment;
import com.zaltefen.cyberscript.fragments.PrescriptionValidationFragment;
import com.zaltefen.cyberscript.models.CUser;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.yalehealth.cyberscript.R;

import java.util.Calendar;

public class UserPreferences extends base  {
    /**
     * Pharmacy picked in this session through the locator; it stays null until a result arrives,
     * and saveBtnHandler then falls back to the user's current pharmacy.
     */
    public CsPharmacy pharmacy;
    /**
     * Looked up in setupLayout; saveBtnHandler reads the security code from it, so setupLayout
     * must run before any save.
     */
    public PrescriptionValidationFragment validationFragment;
    public DialogFragment dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come first, because every later findViewById call and validationFragment depend on
		// the inflated layout.
		setupLayout();
		
		showPharmacyInfo(user.getPharmacy());
		
		Button btn = (Button) findViewById(R.id.userPref_changePharmacyBtn);
		// The button is hidden when the parameters disable changing pharmacy or the app is
		// independent.
		if(params.disableChangePharmacy || isIndependentApp()) {
            btn.setVisibility(View.GONE);
        }
        else
        {
            btn.setVisibility(View.VISIBLE);
        }
		
		((EditText) findViewById(R.id.userPref_firstNameField)).setText(user.getFirstName());
		((EditText) findViewById(R.id.userPref_lastNameField)).setText(user.getLastName());
		((EditText) findViewById(R.id.userPref_emailField)).setText(user.getEmail());
		
		// We don't allow users logging in using SSO to change their password or security question.
		if(params.SSOType.equals("8")) {
			findViewById(R.id.userPref_changePasswordBtn).setVisibility(View.GONE);
			findViewById(R.id.userPref_changeSecurityQBtn).setVisibility(View.GONE);
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Request code 1 matches changePharmacyBtnHandler; a cancelled or empty result leaves the
    	// current pharmacy and fragment as they were.
    	if(requestCode == 1 && resultCode == Activity.RESULT_OK)
    	{
    		pharmacy = (CsPharmacy) data.getSerializableExtra("SelectedPharmacy");
    		if(pharmacy != null) {
    			showPharmacyInfo(pharmacy);
    		}
    	}
    }
	
	/**
	 * Each call swaps in a new PharmacyInfoFragment that carries the pharmacy under "Pharmacy".
	 * commitAllowingStateLoss avoids an exception when this runs after the state is saved, for
	 * example from onActivityResult.
	 */
	public final void showPharmacyInfo(CsPharmacy pharmacy) {
		Fragment f = new PharmacyInfoFragment();
		Bundle args = new Bundle();
		args.putSerializable("Pharmacy", pharmacy);
		f.setArguments(args);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.userPref_pharmacyInfo, f);
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * Returns the first error message, or null when the input is valid. Names are checked before
	 * email, so with both wrong the name message wins; only an empty string counts as missing, and
	 * a name of spaces passes.
	 */
	public final String validateInputs(String fname, String lname, String email) {
		if(fname.equals("") || lname.equals("")) {
			return MsgOvr.getString(this, R.string.registration_invalid_full_name);
		}
		
		if(!Validator.validateEmail(email)) {
			return MsgOvr.getString(this, R.string.registration_invalid_email);
		}
		
		return null;
	}
	
	public void saveBtnHandler(View v) {
		String fname = ((EditText) findViewById(R.id.userPref_firstNameField)).getText().toString();
		String lname = ((EditText) findViewById(R.id.userPref_lastNameField)).getText().toString();
		String email = ((EditText) findViewById(R.id.userPref_emailField)).getText().toString();
		
		String err = validateInputs(fname, lname, email);
		if(err != null) {
			Toast.makeText(this, err, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Security code errors stop the save before any user field is changed, just like the name
		// and email errors above.
		PrescriptionValidationFragment.ValidationResult res = validationFragment.getSecurityCode();
		if(res.validationError != null) {
			Toast.makeText(this, res.validationError, Toast.LENGTH_LONG).show();
			return;
		}
		
        user.setSecurityCode(res.securityCodeType, res.securityCode);

        String yob = res.yearOfBirth;
		if(yob != "" && yob != null) {
            user.setUserParam("YOB",yob);
        }
		
		user.setFirstName(fname);
		user.setLastName(lname);
		user.setEmail(email);
		
		// Fall back to the user's current pharmacy when none was selected.
		// A pharmacy picked in this session wins; otherwise the current one is re-saved so the
		// callback still confirms the other edits.
		if(pharmacy == null) {
			pharmacy = user.getPharmacy();
		}
		
		// The button stays disabled while the request is pending, so a second tap cannot send
		// another change; it is re-enabled only on error, since success finishes the activity.
		if(pharmacy != null){
			final Button saveButton = (Button)findViewById(R.id.userPref_saveBtn);
			saveButton.setEnabled(false);
			final UserPreferences activity = this;
			user.changePharmacy(this, pharmacy, new CUser.ChangePharmacyCallback() {

				@Override
				public void onSuccess() {
					// The callback can arrive after the activity has stopped, and then no toast or
					// finish is done.
					if(!isActivityRunning)
						return;
					Toast.makeText(activity, getString(R.string.infosaved_success), Toast.LENGTH_LONG).show();
					finish();
				}

				@Override
				public void onError(String err) {
					if(!isActivityRunning)
						return;
					Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
					saveButton.setEnabled(true);
				}
			});
		}
	}
	
	/**
	 * Request code 1 is the one onActivityResult checks; the "ChangePharmacyDefault" context is
	 * passed to the locator screen.
	 */
	public void changePharmacyBtnHandler(View v) {
		Intent i = new Intent(UserPreferences.this, LocatorBaseActivity.class);
		i.putExtra("LocatorContext", "ChangePharmacyDefault");
		startActivityForResult(i, 1);
	}
	
	public void changeSecurityQBtnHandler(View v) {
		dialog = ChangeSecurityQFragment.newInstance();
		dialog.show(getSupportFragmentManager(), "dialog");
	}
	
	public void changePasswordBtnHandler(View v) {
		dialog = ChangePasswordFragment.newInstance();
		dialog.show(getSupportFragmentManager(), "dialog");
	}
	
	/**
	 * After the dialog confirms deletion, the listener clears the remembered login and sends the
	 * user to the login screen matching their sign-in type.
	 */
	public void deleteAcctBtnHandler(View v) {
		DeleteAccountFragment fragment = DeleteAccountFragment.newInstance();
		fragment.setListener(new DeleteAccountFragment.DeleteAccountListener() {
			@Override
			public void onAccountDelete() {
				// Remove the deleted user's username from preferences
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// The stored username is blanked only when it matches the deleted account,
				// ignoring case; a different remembered username is kept.
				if(sp.getString("Username", "").equalsIgnoreCase(user.getUsername())) {
					SharedPreferences.Editor sped = sp.edit();
			        sped.putString("Username","");
			        sped.commit();
				}
				user = null;
				Intent i;
				if(params.SSOType.equals("8")) {
					i = new Intent(UserPreferences.this, SSOLogin.class);
				}
				else {
					i = new Intent(UserPreferences.this, Login.class);
				}
				// NEW_TASK with CLEAR_TASK drops every activity of the deleted session, so Back
				// cannot return to it.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				finish();
			}
        });
		dialog = fragment;
		dialog.show(getSupportFragmentManager(), "dialog");
	}
	
    public final void setupLayout()
    {
        View v=getLayoutInflater().inflate(R.layout.user_preferences,null);
        
		// Backgrounds and logos come from the shared image manager by key, not from layout
		// resources.
		v.setBackgroundDrawable(base.imageMgr.lookup("background"));
        setContentView(v);
		
        // Setup validation fragment
        validationFragment = (PrescriptionValidationFragment) 
        		getSupportFragmentManager().findFragmentById(R.id.userPref_validationFragment);
        
        validationFragment.setSecurityType(params.rxLookSecurityCodeType);
        validationFragment.setCardBackgroundVisibility(View.GONE);
		
		((ImageView) findViewById(R.id.userPref_aisLogo)).setImageDrawable(base.imageMgr.lookup("aislogo"));
		((Button) findViewById(R.id.userPref_changePharmacyBtn)).setBackgroundDrawable(base.imageMgr.lookup("graybutton"));
		((Button) findViewById(R.id.userPref_changeSecurityQBtn)).setBackgroundDrawable(base.imageMgr.lookup("graybutton"));
		((Button) findViewById(R.id.userPref_saveBtn)).setBackgroundDrawable(base.imageMgr.lookup("buttonback2"));
		((Button) findViewById(R.id.userPref_changePasswordBtn)).setBackgroundDrawable(base.imageMgr.lookup("graybutton"));
		((Button) findViewById(R.id.userPref_deleteAccountBtn)).setBackgroundDrawable(base.imageMgr.lookup("graybutton"));
		
		// The footer text's "[YEAR]" placeholder is replaced with the current calendar year.
		Calendar c = Calendar.getInstance();
        ((TextView)findViewById(R.id.userPref_footer)).setText(
        		MsgOvr.getString(this, R.string.CyberScriptFooter).replace("[YEAR]", String.valueOf(c.get(Calendar.YEAR))));
    }
}
