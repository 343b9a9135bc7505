/*
 * Creates an account for someone whose pharmacy and security code arrive as intent extras. Without
 * an SSOUsername extra it shows a full form with username, password and a security question
 * spinner. With that extra the credential fields are hidden, name and email are copied from the
 * existing user and the registration is submitted at once. submitRegistration validates the input,
 * calls AccountMgr.register or registerSSO, and on success stores the new user with its security
 * code and year of birth. loadConfiguration then starts the message and parameter loads together,
 * and the two flags make the main menu open only after both succeed.
 */
package com.zaltefen.cyberscript.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.AccountMgr;
import com.zaltefen.cyberscript.LoadCallback;
import com.zaltefen.cyberscript.Validator;
import com.zaltefen.cyberscript.adapters.SpinnerWithTitleAdapter;
import com.zaltefen.cyberscript.models.CUser;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.google.common.base.Joiner;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserRegistration extends base {
	public Integer securityCodeType;
    public String securityCode;
    public String yearOfBirth;
	public CsPharmacy pharmacy;
	public String ssoUsername;
	/**
	 * Holds the question code picked in the spinner, not its displayed text.
	 */
	public String securityQuestion;
	
	/**
	 * Set by whichever of the two configuration loads finishes; goToMainMenu runs once both are
	 * true.
	 */
	public boolean parametersLoaded = false;
	public boolean messagesLoaded = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupLayout();
		
        Intent intent = getIntent();
        pharmacy = (CsPharmacy) intent.getSerializableExtra("SelectedPharmacy");        
        // Defaults to 0 when the extra is absent.
        securityCodeType = getIntent().getIntExtra("securityCodeType", 0);
        securityCode = intent.getStringExtra("securityCode");
        if(intent.hasExtra("yearOfBirth")) {
        	yearOfBirth = intent.getStringExtra("yearOfBirth");
        }
		
        // Both the pharmacy and the security code are required; without them the screen closes at
        // once.
        if(pharmacy == null || securityCode == null) {
			Toast.makeText(this, "No pharmacy and/or last 4 digits found, finishing.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		if(intent.hasExtra("SSOUsername")) {
			// Hide password and security questions because there is no login associated with
			// the registration
			ssoUsername = intent.getStringExtra("SSOUsername");
			findViewById(R.id.userReg_usernameField).setVisibility(View.GONE);
			findViewById(R.id.userReg_passwordField).setVisibility(View.GONE);
			findViewById(R.id.userReg_confirmPasswordField).setVisibility(View.GONE);
			findViewById(R.id.userReg_securityQSpinner).setVisibility(View.GONE);
			findViewById(R.id.userReg_securityAField).setVisibility(View.GONE);
			
			EditText field;
			field = (EditText) findViewById(R.id.userReg_firstNameField);
			field.setText(user.getFirstName());
			field.setEnabled(false);
			
			field = (EditText) findViewById(R.id.userReg_lastNameField);
			field.setText(user.getLastName());
			field.setEnabled(false);
			
			field = (EditText) findViewById(R.id.userReg_emailField);
			field.setText(user.getEmail());
			field.setEnabled(false);
			
			// Submits right away with the prefilled values; validateInputs skips the username,
			// password and question checks because ssoUsername is now set.
			this.submitRegistration();
		}
		else {
			// Each code in the parameter list names a string resource, and the map goes from
			// displayed text back to code. A code that fails to resolve is printed and left out.
			String[] rawSqs = parseCommaDelimitedList(params.securityQuestions);
			final Map<String, String> questionMap = new HashMap<String, String>();
			for(int i = 0; i < rawSqs.length; i++) {
				try {
					String questionCode = rawSqs[i];
					int resourceId = getResources().getIdentifier(questionCode, "string", this.getApplicationContext().getPackageName());
					// When two codes show the same text, the later one overwrites the earlier, so
					// the spinner lists that text only once.
					questionMap.put(MsgOvr.getString(this, resourceId), questionCode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			Spinner sqSpinner = (Spinner)findViewById(R.id.userReg_securityQSpinner);
			
			List<String> questionList = new ArrayList<String>();
			// HashMap key order is unspecified, so the spinner order need not match the order in
			// the parameters.
			questionList.addAll(questionMap.keySet());
			
			final String prompt = MsgOvr.getString(this, R.string.userReg_securityQPrompt); 
			SpinnerWithTitleAdapter spinnerAdapter = new SpinnerWithTitleAdapter(this, R.layout.spinnerlayout,
				questionList, prompt, new SpinnerWithTitleAdapter.OnSpinnerItemSelectedListener() {
					@Override
					public void onSpinnerItemSelected(String item, int position) {
						securityQuestion = questionMap.get(item);
					}
				}
			);
			sqSpinner.setAdapter(spinnerAdapter);
			sqSpinner.setOnItemSelectedListener(spinnerAdapter);
		}
	}
	
	public void submitRegistrationHandler(View v) {
		submitRegistration();
	}
	
	/**
	 * Needs the user and its pharmacy set. The schedule is started for the user, and the task is
	 * cleared so Back does not return to registration.
	 */
	public final void goToMainMenu() {
		scheduleMgr.initForUser(user);
		
		Intent i = new Intent(UserRegistration.this, MainMenu.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		i.putExtra("LoggedInUser", user.getUsername());
		i.putExtra("Pharmacy_Number", user.getPharmacy().PharmNo);
		i.putExtra("Last4Digits", user.getLast4Digits());
		i.putExtra("IsLoading", "Y");
		startActivity(i);
		finish();
	}
	
    public final void setupLayout(){
        View v=getLayoutInflater().inflate(R.layout.user_registration,null);
        
		v.setBackgroundDrawable(base.imageMgr.lookup("background"));
        setContentView(v);
		
		((ImageView) findViewById(R.id.userReg_aislogo)).setImageDrawable(base.imageMgr.lookup("aislogo"));
		Button b = (Button) findViewById(R.id.userReg_submitBtn);
		b.setBackgroundDrawable(base.imageMgr.lookup("buttonback2"));
		
		CharSequence txt = b.getText();
		// Three spaces are put before the existing button text.
		txt = "   " + txt.toString();
		b.setText(txt);
		
		EditText e;
		e = (EditText) findViewById(R.id.userReg_passwordField);
		e.setTypeface(Typeface.DEFAULT);
		e = (EditText) findViewById(R.id.userReg_confirmPasswordField);
		e.setTypeface(Typeface.DEFAULT);
		
		Calendar c = Calendar.getInstance();
        ((TextView)findViewById(R.id.userReg_footer)).setText(
        		MsgOvr.getString(this, R.string.CyberScriptFooter).replace("[YEAR]", String.valueOf(c.get(Calendar.YEAR))));
    }
    
    /**
     * The button is disabled at the start and re-enabled on every path that stops here: validation
     * failure, a null user or reported issues.
     */
    public final void submitRegistration() {
		final Button btn = (Button) findViewById(R.id.userReg_submitBtn);
		btn.setEnabled(false);
		
		String username = ((EditText) findViewById(R.id.userReg_usernameField)).getText().toString();
		String fname = ((EditText) findViewById(R.id.userReg_firstNameField)).getText().toString();
		String lname = ((EditText) findViewById(R.id.userReg_lastNameField)).getText().toString();
		String email = ((EditText) findViewById(R.id.userReg_emailField)).getText().toString();
		String password = ((EditText) findViewById(R.id.userReg_passwordField)).getText().toString();
		String confirmPassword = ((EditText) findViewById(R.id.userReg_confirmPasswordField)).getText().toString();
		String securityAnswer = ((EditText) findViewById(R.id.userReg_securityAField)).getText().toString();
		
		String error = validateInputs(username, fname, lname, email, password, confirmPassword, securityAnswer);
		if(error != null) {
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			btn.setEnabled(true);
			return;
		}
		
		final UserRegistration activity = this;
		AccountMgr.LoadUserCallback callback = new AccountMgr.LoadUserCallback() {
			@Override
			public void onLoad(CUser user, String errorMsg, List<String> issues) {
				if(!activity.isActivityRunning)
					return;
				// A non-empty issues list takes priority. Without issues, a null user means
				// failure, and errorMsg is shown.
				if(issues == null || issues.isEmpty()) {
					displayIssues(null);
					if(user == null) { // Error
						Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
						btn.setEnabled(true);
						return;
					}

					// The new user replaces the activity's user, and goToMainMenu later reads it.
					activity.user = user;
					Toast.makeText(activity, MsgOvr.getString(activity, R.string.NewLoginCreated), Toast.LENGTH_LONG).show();

                    // Save security code.
                    activity.user.setSecurityCode(securityCodeType, securityCode);

                    // Save year of birth
                    if(yearOfBirth != null && yearOfBirth != "") {
                        activity.user.setUserParam("YOB",yearOfBirth);
                    }

					// Load the configuration before going to the MainMenu.
					loadConfiguration();
				}
				else { // Issues
					displayIssues(issues);
					btn.setEnabled(true);
				}
			}
		};
		
		// The SSO path sends no username, password or security question.
		if(ssoUsername != null) {
			AccountMgr.registerSSO(params.SSOProvider, ssoUsername,
					fname, lname, email, pharmacy,
					this, callback);
		}
		else {
			AccountMgr.register(username, fname, lname, email, password, securityQuestion, securityAnswer, pharmacy,
					this, callback);
			
		}
	}
    
    /**
     * Init runs first. For an independent store, both loads are skipped, both flags are set and
     * the main menu opens at once.
     */
    public final void loadConfiguration() {
    	Init();
		String storeNum = params.independant_store_num;
		if(storeNum != null && storeNum.length() > 0) {
			parametersLoaded = true;
			messagesLoaded = true;
			goToMainMenu();
			return;
		}
    	
    	final UserRegistration activity = this;
    	// The two loads may finish in either order; the second one to succeed sees the other's
    	// flag set and opens the main menu. On failure a toast is shown and its flag stays false,
    	// so this call never reaches the menu.
    	MsgOvr.Load(this, new LoadCallback() {
			
			@Override
			public void onLoadComplete(boolean success) {
				if(success) {
					messagesLoaded = true;
					if(parametersLoaded) {
						goToMainMenu();
					}
				}
				else {
					Toast.makeText(activity, MsgOvr.getString(activity, R.string.R22002), Toast.LENGTH_LONG).show();
				}
			}
		});
    	
    	params.LoadParameterObject(activity, new LoadCallback () {
			@Override
			public void onLoadComplete(boolean success) {
				if(success) {
			    	parametersLoaded = true;
			    	if(messagesLoaded) {
			    		goToMainMenu();
			    	}
				}
				else {
					Toast.makeText(activity, MsgOvr.getString(activity, R.string.R22002), Toast.LENGTH_LONG).show();
				}
			}
		});
    	
    }
    
    /**
     * Null clears and hides the list. Otherwise each issue gets a "- " prefix and they are joined
     * with newlines, so ["a","b"] shows as "- a" over "- b".
     */
    public final void displayIssues(List<String> issues) {
    	TextView tv = (TextView)findViewById(R.id.userReg_issuesList);
    	if(issues == null) {
    		tv.setText("");
        	tv.setVisibility(View.GONE);
    		return;
    	}
    	
    	List<String> lines = new ArrayList<String>();
    	for(String i : issues) {
    		lines.add("- " + i);
    	}
    	tv.setText(Joiner.on("\n").join(lines));
    	tv.setVisibility(View.VISIBLE);
    }
    
    /**
     * Returns the first failing rule's message, or null. Email is checked first, then the
     * credential rules only outside SSO, then names last; with an empty username and an empty
     * name, the username message is returned.
     */
    public final String validateInputs(String username, String fname, String lname, String email, String password, String confirmPassword, String securityAnswer) {
    	if(!Validator.validateEmail(email)) {
			return MsgOvr.getString(this, R.string.registration_invalid_email);
		}
    	
    	if(ssoUsername == null) {
	    	if(username.isEmpty()) {
	    		return MsgOvr.getString(this, R.string.registration_invalid_username);
	    	}
	    	
	    	if(password.isEmpty()) {
	    		return "Please enter a password.";
	    	}
	    	
	    	if(!password.equals(confirmPassword)) {
				return MsgOvr.getString(this, R.string.registration_confirm_password_error);
			}
	    	
	    	if(securityQuestion == null || securityQuestion.equals("")) {
	    		return MsgOvr.getString(this, R.string.registration_invalid_security_question);
	    	}
	    	
	    	if(securityAnswer.equals("")) {
	    		return MsgOvr.getString(this, R.string.registration_invalid_security_answer);
	    	}
    	}
    	
    	if(fname.equals("") || lname.equals("")) {
    		return MsgOvr.getString(this, R.string.registration_invalid_full_name);
    	}
    	
		return null;
	}
}
