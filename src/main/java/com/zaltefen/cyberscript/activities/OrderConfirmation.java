/*
 * Shows the final screen after an order: the confirmation, address and thank-you texts passed in
 * as intent extras, plus a warning when base.IsMailOrderWithoutLinkedCC is set. Both the Home
 * button handler and the back key return to MainMenu rather than to the previous screen.
 */
package com.zaltefen.cyberscript.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.yalehealth.cyberscript.R;

import java.util.Calendar;

@SuppressLint("Override")
public class OrderConfirmation extends base{

	/**
	 * These start as "". onCreate overwrites them from the extras and turns missing values back
	 * into "", so the equals checks below never see null.
	 */
	@SuppressWarnings("unused")
	private String confirmMessage = "", addressMessage = "", thankYouMessage = "";
	
	/**
	 * view is not used, which lets onBackPressed call this with null. The "IsLoading" extra is
	 * passed as "N".
	 */
	public void HomeBtnHandler(View view)
	{
		Intent launchMainMenu = new Intent(this, MainMenu.class);
		//clearing the backstack of all activities in the current activity stack and laucnhing a new intent
		launchMainMenu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launchMainMenu.putExtra("IsLoading", "N");
		startActivity(launchMainMenu);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back does not return to the order screens. It goes home the same way the Home button
		// does.
		HomeBtnHandler(null);
	}
	
	private void initLayout(){
	
		View view = getLayoutInflater().inflate(R.layout.orderconfirmation, null);
		
		view.setBackgroundDrawable(imageMgr.lookup("background"));
		setContentView(view);
		
		//Set static message text
		TextView warning = (TextView)findViewById(R.id.OrderConfirmWarning);
		warning.setText(MsgOvr.getString(OrderConfirmation.this, R.string.mailNoCCWarning));
		
		addLogos();
	}
	
	private void addLogos() {
		ImageView aisLogo = (ImageView) findViewById(R.id.aislogo_orderConfirmation);
		aisLogo.setImageDrawable(imageMgr.lookup("aislogo"));
		
		Button homeBtn = (Button) findViewById(R.id.HomeBtn);
		homeBtn.setBackgroundDrawable(imageMgr.lookup("buttonback2"));
		
		Calendar cal = Calendar.getInstance();
		TextView footer = (TextView) findViewById(R.id.OrderConfirmationFooter);
		footer.setText(MsgOvr.getString(this, R.string.CyberScriptFooter).replace("[YEAR]", String.valueOf(cal.get(Calendar.YEAR))));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The layout must be in place before the findViewById calls below.
		initLayout();
		
		Bundle extras = getIntent().getExtras();
		confirmMessage = (extras != null) ? extras.getString("ConfirmMessage") : null;
		addressMessage = (extras != null) ? extras.getString("AddressMessage") : null;
		thankYouMessage = (extras != null) ? extras.getString("ThankYouMessage") : null;
		
		if(confirmMessage == null)
			confirmMessage = "";
		if(addressMessage == null)
			addressMessage = "";
		if(thankYouMessage == null)
			thankYouMessage = "";
		
		if(base.IsMailOrderWithoutLinkedCC)
			findViewById(R.id.OrderConfirmWarning).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.OrderConfirmWarning).setVisibility(View.GONE);
		
		TextView text = (TextView)findViewById(R.id.OrderConfirmText);
		text.setText(confirmMessage);
		text = (TextView)findViewById(R.id.OrderConfirmAddressText);
		// The leading newline puts space between the address and the confirmation text above it.
		text.setText("\n" + addressMessage);
		text = (TextView)findViewById(R.id.OrderConfirmThankYouText);
		text.setText("\n" + thankYouMessage);

		// An empty thank-you hides both blocks, but the address check after it decides the address
		// on its own. For example, with no thank-you and a non-empty address, the address ends up
		// visible.
		if (thankYouMessage.equals("")) {
			findViewById(R.id.OrderConfirmAddressText).setVisibility(View.GONE);
			findViewById(R.id.OrderConfirmThankYouText).setVisibility(View.GONE);
		} else {
			findViewById(R.id.OrderConfirmAddressText).setVisibility(View.VISIBLE);
			findViewById(R.id.OrderConfirmThankYouText).setVisibility(View.VISIBLE);
		}
		
		if (addressMessage.equals("")) {
			findViewById(R.id.OrderConfirmAddressText).setVisibility(View.GONE);
		} else {
			findViewById(R.id.OrderConfirmAddressText).setVisibility(View.VISIBLE);
		}
		
	}

}
