/*
 * Confirms a new default pharmacy without offering to decline. It loads the pharmacy named by
 * SelectedPharmacyNumber into the pharmacy field, shows it in a PharmacyInfoFragment and enables
 * Continue once loading succeeds. It reuses the change-default layout but forces Yes and hides
 * both radio buttons and the question. Continue requires the last four phone digits, stores them
 * and the loaded pharmacy on base.user, then returns to MainMenu, clearing the screens above it.
 */
package com.zaltefen.cyberscript.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.LoadCallback;
import com.zaltefen.cyberscript.fragments.PharmacyInfoFragment;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.yalehealth.cyberscript.R;

import java.util.Calendar;

public class ChangePharmacyDefaultConfirmation extends base 
{
	/**
	 * Filled by the asynchronous load in onCreate; Continue saves this object as the user's
	 * default.
	 */
	public CsPharmacy pharmacy;
	/**
	 * Read from the intent extras; it stays null when the intent has no extras.
	 */
	public String pharmacyNumber;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        initLayout();
        setupPhoneField();
        
        Bundle extras = getIntent().getExtras();
        
        if(extras != null)
        	extras.getString("LocatorContext");
        
        pharmacyNumber = null;
        
        if(extras != null)
        	pharmacyNumber = extras.getString("SelectedPharmacyNumber");
        if(extras != null)
        	extras.getString("SelectedPharmacyAddress");
        if(extras != null)
        	extras.getString("SelectedPharmacyCity");
        if(extras != null)
        	extras.getString("SelectedPharmacyState");
        if(extras != null)
        	extras.getString("SelectedPharmacyPhoneNum");
        if(extras != null)
        	extras.getString("SelectedPharmacyName");
        
        pharmacy = new CsPharmacy();
        
        // Results arrive through this callback, which skips all UI work once isActivityRunning is
        // false.
        pharmacy.LoadPharmacyObject(ChangePharmacyDefaultConfirmation.this, pharmacyNumber, new LoadCallback()
        {
        	@Override
        	public void onLoadComplete(boolean success)
        	{
        		if(!isActivityRunning)
        			return;
        		
        		if (!success)
        		{
                    Toast.makeText(getApplicationContext(), base.MsgOvr.getString(getApplicationContext(), R.string.R10006),
                            Toast.LENGTH_LONG).show();
                }
        		else
        		{
        			showPharmacyInfo(pharmacy);
                    
        			// Continue is enabled here only after the pharmacy has loaded successfully.
        			Button button = (Button)findViewById(R.id.btnContinueConfirmChange);
           			button.setEnabled(true); 
                }	
            }
        });
        
        RadioButton radioYesBtn = (RadioButton)findViewById(R.id.RdChangePharmYes);
        RadioButton radioNoBtn = (RadioButton)findViewById(R.id.RdChangePharmNo);
        
        //Setting Initial Values
        radioYesBtn.setChecked(true);
        radioNoBtn.setChecked(false);
        radioYesBtn.setVisibility(View.GONE);
        radioNoBtn.setVisibility(View.GONE);
        ((TextView)findViewById(R.id.ConfirmChangeDefaultPharmacy)).setVisibility(View.GONE);
        
        ((EditText)findViewById(R.id.ConfirmDefaultPhoneNoTxtBox)).setText(base.user.getLast4Digits());
	}
	
	public final void initLayout()
	{
    	LayoutInflater inf = getLayoutInflater();
    	View stub = inf.inflate(R.layout.changedefaultpharm, null);
    	stub.setBackgroundDrawable(base.imageMgr.lookup("background"));
    	setContentView(stub);
    	((ImageView)findViewById(R.id.aislogo_confirmPharmacy)).setImageDrawable(base.imageMgr.lookup("aislogo"));
    	((Button)findViewById(R.id.btnContinueConfirmChange)).setBackgroundDrawable(base.imageMgr.lookup("buttonback2"));
    	
        Calendar c = Calendar.getInstance();
    	TextView txt = ((TextView)findViewById(R.id.PharmacyConfirmFooter));
    	txt.setText(base.MsgOvr.getString(this, R.string.CyberScriptFooter).replace("[YEAR]", String.valueOf((c.get(Calendar.YEAR)))));
	}
	
	public final void showPharmacyInfo(CsPharmacy pharmacy)
    {
        Fragment newDetailsFragment = new PharmacyInfoFragment();
        
        Bundle args = new Bundle();
        args.putSerializable("Pharmacy", pharmacy);
        newDetailsFragment.setArguments(args);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction ();
        
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            
        ft.add(R.id.ChangePharmacyFrameLayout, newDetailsFragment);
        // commit, not commitAllowingStateLoss, is used here; it throws IllegalStateException if
        // called after the activity's state has been saved.
        ft.commit();
    }
	
	//Last 4 phone digits
    public final void setupPhoneField()
    {
    	//Set the 2 filters we apply to the phone number box
		InputFilter[] filters = new InputFilter[2];
		filters[0] = new InputFilter.LengthFilter(4); 
		filters[1] = new OnlyNumFilter();
		
		EditText phoneNumEditText = (EditText)findViewById(R.id.ConfirmDefaultPhoneNoTxtBox);
		phoneNumEditText.setFilters(filters);
		phoneNumEditText.setText(base.user.getLast4Digits());
    }
    
  //Continue Button Activity
    public void ContinueConfirmChangeBtnHandler(View v)
    {
        EditText defaultPhoneNumEntered = ((EditText)findViewById(R.id.ConfirmDefaultPhoneNoTxtBox));
        String last4phone = "";
        
        // The digits are always required here: "123" is refused and "1234" accepted, and the
        // filters stop more than four characters being typed.
        if(defaultPhoneNumEntered.getText().toString().trim().length() != 4)
        {
        	Toast.makeText(this, base.MsgOvr.getString(this, R.string.InvalidLast4Digits), Toast.LENGTH_LONG).show();
        	return;
        }
        	
        last4phone = defaultPhoneNumEntered.getText().toString().trim();

        Button button = (Button)findViewById(R.id.btnContinueConfirmChange);
   		button.setEnabled(false); 
   			
        base.user.setLast4Digits(last4phone);
        base.user.setPharmacy(pharmacy);
        	
        Intent intent = new Intent(this, MainMenu.class);
        // FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainMenu and closes the screens stacked
        // above it; IsLoading "N" is passed along to MainMenu.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("IsLoading", "N");
        startActivity(intent);
    }
}
