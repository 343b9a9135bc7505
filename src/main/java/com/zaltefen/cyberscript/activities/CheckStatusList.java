/*
 * Shows the status of the prescriptions passed in under RX_KEY. onCreate reads that list from the
 * intent and hands it, with the user's name, to RxLookupSvc for an asynchronous lookup. On
 * success, showPrescriptions wraps the returned list in a StatusListAdapter and fills the
 * CardListFragment; on error the message is shown as a toast. Home returns to MainMenu.
 */
package com.zaltefen.cyberscript.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.adapters.StatusListAdapter;
import com.zaltefen.cyberscript.fragments.CardListFragment;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.services.RxLookupSvc;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** 
 * Logic Levels: 
 * CheckStatusList   (Logic Tier) Bulk lookup required 
 * StatusListAdapter (Presentation Tier) List formatting
 */
public class CheckStatusList extends base
{
	/**
	 * Intent extra key under which callers pass a serializable list of CPrescription.
	 */
	public static final String RX_KEY = "SelectedPrescriptions";
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
           
        initLayout();
        
        List<CPrescription> selectedRxs;
        
        Intent intent = getIntent();
        
        try
        {
        	// If the extra is not a List the cast throws, and the catch falls back to an empty
        	// list.
        	selectedRxs = (List<CPrescription>)intent.getSerializableExtra(RX_KEY);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	selectedRxs = new ArrayList<CPrescription>(); //Empty list to degrade to a notification
        }
        
        //Set up for async lookup of the prescriptions
        new RxLookupSvc(this).lookupRxsForUser(selectedRxs, base.user.getUsername(), new RxLookupSvc.RxLookupCallback()
        {
			@Override
			public void onError(String errorMessage)
			{
				// Callbacks are ignored once isActivityRunning is false, since the lookup may
				// finish after the screen has been left.
				if(!isActivityRunning)
					return;
				
				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onSuccess(List<CPrescription> selectedRxs)
			{
				if(!isActivityRunning)
					return;
				
				// Shows the list handed back by the service, not the one read from the intent.
				showPrescriptions(selectedRxs);
			}
        });
    }
    
    public void HomeBtnHandler(View v)
    {
    	Intent intent = new Intent(this, MainMenu.class);
        intent.putExtra("IsLoading", "N");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    
    public final void initLayout()
    {
    	LayoutInflater inf=getLayoutInflater();
    	View stub=inf.inflate(R.layout.checkstatuslist, null);
    	stub.setBackgroundDrawable(base.imageMgr.lookup("background"));
    	setContentView(stub);	
    	((ImageView)findViewById(R.id.aislogo_checkStatusList)).setImageDrawable(base.imageMgr.lookup("aislogo"));
    	((Button)findViewById(R.id.HomeBtnStatus)).setBackgroundDrawable(base.imageMgr.lookup("buttonback2"));
    	
        Calendar c = Calendar.getInstance();
    
    	TextView txt = ((TextView)findViewById(R.id.checkStatusFooter));
    	txt.setText(base.MsgOvr.getString(this, R.string.CyberScriptFooter).replace("[YEAR]", String.valueOf((c.get(Calendar.YEAR)))));
    }
    
    public final void showPrescriptions(List<CPrescription> selectedRxs)
    {
    	StatusListAdapter statusListAdapter;
    	CardListFragment statusListFragment = 
    			(CardListFragment)getSupportFragmentManager().findFragmentById(R.id.checkStatusList_statusList);
    	
    	statusListAdapter = new StatusListAdapter(this, selectedRxs, "Status");
    	
    	statusListFragment.buildList(statusListAdapter);	
    	
    	// An empty result gets the R10006 message as the list title in place of rows.
    	if(selectedRxs.isEmpty())
    		statusListFragment.setTitle(base.MsgOvr.getString(this, R.string.R10006));
    }
}
