/*
 * Asks whether a pharmacy picked elsewhere should become the user's default, then moves on to
 * choosing a pick-up time. onCreate reads SelectedPharmacyNumber. When that is absent or already
 * the default, it sets base.PickUpPharmacy to the default and opens ChoosePickUpTime at once.
 * Otherwise it loads that pharmacy asynchronously into base.PickUpPharmacy, shows it in a
 * PharmacyInfoFragment and enables Continue after a successful load. On Continue, Yes requires the
 * last four phone digits and saves them and the new default on base.user, while No leaves the
 * default unchanged; both open the pick-up time screen.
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

public class ChangeDefaultPharmacy extends base 
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        initLayout();
        // setupPhoneField runs after initLayout because it needs the inflated phone box.
        setupPhoneField();
        
        Bundle extras = getIntent().getExtras();
        
        if(extras != null)
        	extras.getString("LocatorContext");
        
        String pharmacyNumber = null;
        
        if(extras != null)
        	pharmacyNumber = extras.getString("SelectedPharmacyNumber");
        
        // If no pharmacy was selected or the selected one is already the default, no confirmation
        // is needed and the pick-up time screen opens straight away for the default pharmacy.
        if(pharmacyNumber == null || pharmacyNumber.equals(base.user.getPharmacy().PharmNo))
        {
        	// The pick-up pharmacy is the current default here, and the return skips the whole
        	// confirmation setup below.
        	base.PickUpPharmacy = base.user.getPharmacy();
        	openPickUpTimeScreen();
        	
        	return;
        }
        
        // PharmNo is set before loading, so the object already carries the number even if the load
        // fails.
        base.PickUpPharmacy = new CsPharmacy();
        base.PickUpPharmacy.PharmNo = pharmacyNumber;
        
        base.PickUpPharmacy.LoadPharmacyObject(ChangeDefaultPharmacy.this, pharmacyNumber, new LoadCallback()
        {
        	@Override
        	public void onLoadComplete(boolean success)
        	{
        		// UI work is skipped when isActivityRunning is false, as the load may finish after
        		// the screen has been left.
        		if(!isActivityRunning)
        			return;
        		
        		if (!success)
        		{
                    Toast.makeText(getApplicationContext(), base.MsgOvr.getString(getApplicationContext(), R.string.R10006),
                            Toast.LENGTH_LONG).show();
                }
        		else
        		{
        			showPharmacyInfo(base.PickUpPharmacy);
                    
        			// The loaded object's PharmNo is compared with the default again; a match
        			// skips confirmation and opens the pick-up screen.
        			if(base.user.getPharmacy().PharmNo.equals(base.PickUpPharmacy.PharmNo) == true)
                    {
        				openPickUpTimeScreen();
        				return;
                    }
        			
        			Button button = (Button)findViewById(R.id.btnContinueConfirmChange);
           			button.setEnabled(true); 
                }	
            }
        });
        
        RadioButton radioYesBtn = (RadioButton)findViewById(R.id.RdChangePharmYes);
        RadioButton radioNoBtn = (RadioButton)findViewById(R.id.RdChangePharmNo);
        
        //Setting Initial Values
        radioYesBtn.setOnClickListener(pharmacyChangeListener);
        radioNoBtn.setOnClickListener(pharmacyChangeListener);
        // No starts checked, so the phone label and box are hidden below to match what the
        // listener shows for No.
        radioYesBtn.setChecked(false);
        radioNoBtn.setChecked(true);
        
        ((TextView)findViewById(R.id.confirmDefaultLast4PhoneLabel)).setVisibility(View.GONE);
        ((EditText)findViewById(R.id.ConfirmDefaultPhoneNoTxtBox)).setVisibility(View.GONE);
	}
	
	//Response Activity for RadioButton
	public View.OnClickListener pharmacyChangeListener = new View.OnClickListener()
	{
	    // One listener serves both radio buttons, told apart by id. The phone label and box are
	    // shown when Yes is checked and hidden when No is checked.
	    public void onClick(View v)
	    {
	        RadioButton radioButton = (RadioButton)v;
	        TextView textView = (TextView)findViewById(R.id.confirmDefaultLast4PhoneLabel);
	        EditText editView = (EditText)findViewById(R.id.ConfirmDefaultPhoneNoTxtBox);
	        
	        if(radioButton.getId() == R.id.RdChangePharmNo)
	        {
	            if(radioButton.isChecked())
	            {
	                textView.setVisibility(View.GONE);
	                editView.setVisibility(View.GONE);
	            }
	            else
	            {
	                textView.setVisibility(View.VISIBLE);
	                editView.setVisibility(View.VISIBLE);
	            }               
	        }
	        else
	        {
	            if(radioButton.isChecked())
	            {
	                textView.setVisibility(View.VISIBLE);
	                editView.setVisibility(View.VISIBLE);
	            }
	            else
	            {
	                textView.setVisibility(View.GONE);
	                editView.setVisibility(View.GONE);
	            }
	        }
	    }
	};
	
	public final void initLayout()
	{
    	// Builds the themed layout and fills the footer by replacing [YEAR] with the current
    	// calendar year.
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
        // The pharmacy is passed to PharmacyInfoFragment as a Serializable argument under the key
        // "Pharmacy".
        args.putSerializable("Pharmacy", pharmacy);
        newDetailsFragment.setArguments(args);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction ();
        
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            
        ft.add(R.id.ChangePharmacyFrameLayout, newDetailsFragment);
        // commitAllowingStateLoss lets the commit go ahead even if the load finishes after the
        // activity state was saved; the added fragment may then not be restored.
        ft.commitAllowingStateLoss();
    }
	
	//Last 4 phone digits
    public final void setupPhoneField()
    {
    	//Set the 2 filters we apply to the phone number box
		InputFilter[] filters = new InputFilter[2];
		// Limits the box to at most four characters; the stored last four digits prefill it below.
		filters[0] = new InputFilter.LengthFilter(4); 
		filters[1] = new OnlyNumFilter();
		
		EditText phoneNumEditText = (EditText)findViewById(R.id.ConfirmDefaultPhoneNoTxtBox);
		phoneNumEditText.setFilters(filters);
		phoneNumEditText.setText(base.user.getLast4Digits());
    }
    
  //Continue Button Activity
    public void ContinueConfirmChangeBtnHandler(View v)
    {
    	RadioButton radioYesBtn = (RadioButton)findViewById(R.id.RdChangePharmYes);
        RadioButton radioNoBtn = (RadioButton)findViewById(R.id.RdChangePharmNo);
        EditText defaultPhoneNumEntered = ((EditText)findViewById(R.id.ConfirmDefaultPhoneNoTxtBox));
        String last4phone = "";
        
        if(radioYesBtn.isChecked())
        {
        	// Only Yes requires exactly four characters after trimming; with No the box is not
        	// read at all.
        	if(defaultPhoneNumEntered.getText().toString().trim().length() != 4)
        	{
        		Toast.makeText(this, base.MsgOvr.getString(this, R.string.InvalidLast4Digits), Toast.LENGTH_LONG).show();
        		return;
        	}
        	
        	last4phone = defaultPhoneNumEntered.getText().toString().trim();
        }

        if(radioYesBtn.isChecked() == true)
        {
        	Button button = (Button)findViewById(R.id.btnContinueConfirmChange);
   			// Continue is disabled before saving so it cannot be tapped again on this screen.
   			button.setEnabled(false); 
   			
        	base.user.setLast4Digits(last4phone);
            
        	// The user's default becomes base.PickUpPharmacy, the pharmacy loaded in onCreate.
        	base.user.setPharmacy(base.PickUpPharmacy);
            //Goes to the pick up time screen
        	openPickUpTimeScreen();
        }
        else
        {
        	// No keeps the current default, but base.PickUpPharmacy still holds the loaded
        	// pharmacy for the pick-up screen.
        	openPickUpTimeScreen();
        }
    }
    
    public final void openPickUpTimeScreen()
    {
        Intent intent = new Intent(this, ChoosePickUpTime.class);
        startActivity(intent);
    }
}
