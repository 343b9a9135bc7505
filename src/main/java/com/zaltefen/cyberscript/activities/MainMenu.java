/*
 * Runs the main menu after login, routing each button to another screen. onCreate builds the
 * skinned layout and labels the buttons from the message table. It sets up two custom buttons from
 * pipe-delimited "key^value" strings, keeping their link and message in fields that the click
 * handlers read later. onCreate also shows the import dialog for an existing account unless one is
 * already attached. onResume leaves if the user is missing or not initialized, then shows the
 * pharmacy fragment, shows or hides buttons from params, and opens notifications once when
 * launched from one. Logout pushes pending user updates, marks the session expired and starts
 * SSOLogin or Login in a cleared task.
 */
package com.zaltefen.cyberscript.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.AccountMgr;
import com.zaltefen.cyberscript.ExistingAcctMgr;
import com.zaltefen.cyberscript.fragments.ImportExistingAcctFragment;
import com.zaltefen.cyberscript.fragments.PharmacyInfoFragment;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.yalehealth.cyberscript.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

public class MainMenu extends base
{
	// region MEMBERS
	public String customMsg1 = "";
	/**
	 * Link and alert text for custom button 1 (and, below, button 2), filled by
	 * configureCustomButton; they stay empty if the button was hidden.
	 */
	public String customLink1 = "";
	public String customMsg2 = "";
	public String customLink2 = "";
	/**
	 * Set by showImportAccountDialog and dismissed in onDestroy.
	 */
	public DialogFragment importDialog;

	// endregion

	public static String getCustomLink1(MainMenu menu) {
		// Static accessors used by the anonymous dialog listeners to read the stored links.
		return menu.customLink1;
	}

	public static String getCustomLink2(MainMenu menu) {
		return menu.customLink2;
	}

	/**
	 * Shows a short toast and returns false when the user has no prescriptions;
	 * getPrescriptionList must not return null.
	 */
	public final boolean hasPrescriptions() {
		List<CPrescription> prescList = user.getPrescriptionList();
		if (prescList.isEmpty()) {
			Toast toast = Toast.makeText(this, MsgOvr.getString(this, R.string.toast_no_prescriptions),
					Toast.LENGTH_SHORT);
			toast.show();
			return false;
		}
		return true;
	}

	public final void openNotifications() {
		// notificationExtras is passed through unchanged to the notification screen.
		Intent intentNotifications = new Intent(this, NotificationActivity.class);
		intentNotifications.putExtras(notificationExtras);
		startActivity(intentNotifications);
	}

	// region BUTTON EVENT HANDLERS
	public void ChangePharmacyBtnHandler(View view) {
		// The LocatorContext value tells the locator screen it is changing the default pharmacy
		// rather than just searching.
		Intent intent = new Intent(this, LocatorBaseActivity.class);
		intent.putExtra("LocatorContext", "ChangePharmacyDefault");
		startActivity(intent);

	}

	public void UserPreferencesBtnHandler(View view) {
		Intent intent = new Intent(this, UserPreferences.class);
		startActivity(intent);
	}

	public void MainMyPrescriptionsBtnHandler(View view) {
		Intent intent = new Intent(this, EditList.class);
		startActivity(intent);
	}

	public void MainRefillBtnHandler(View view) {
		// Refill and status are the only actions gated on having prescriptions; transfer is not.
		if (hasPrescriptions()) {
			Intent refillIntent = new Intent(this, DeliveryOptions.class);
			refillIntent.putExtra("OrderType", "Refill");
			startActivity(refillIntent);
		}
	}


	public void MainStatusBtnHandler(View view) {
		if (hasPrescriptions()) {
			Intent intent = new Intent(this, SelectPrescriptions.class);
			intent.putExtra("SelectContext", "Status");
			startActivity(intent);
		}
	}

	public void MainPharmacyLocatorBtnHandler(View view) {
		Intent pharmLocator = new Intent(this, LocatorBaseActivity.class);
		pharmLocator.putExtra("LocatorContext", "Locator");
		startActivity(pharmLocator);
	}

	public void MainTransferBtnHandler(View view) {
		// Uses the same DeliveryOptions screen as refill, with a different OrderType.
		Intent xfIntent = new Intent(this, DeliveryOptions.class);
		xfIntent.putExtra("OrderType", "Transfer");
		startActivity(xfIntent);
	}

	public void LogOutBtnHandler(View view)
	{
		// Push any pending user updates immediately before logging out.
		AccountMgr.updateUserImmediately();

		Intent i;

		// The session is marked expired before either login screen starts.
		isSessionExpired = true;
		// When SSOType is "8", logout goes through SSOLogin with a logout URL; any other value
		// returns to Login.
		if ( base.params.SSOType.equals("8") )
		{
			// Redirect to the SSO logout link
			String SSOLogoutURL = buildSsoLogoutUrl();

			i = new Intent(this, SSOLogin.class);
			// The logout extra is attached only when buildSsoLogoutUrl produced a URL.
			if ( SSOLogoutURL != "" )
				i.putExtra("SSOLogoutURL", SSOLogoutURL);
		}
		else
			i = new Intent(this, Login.class);

		// NEW_TASK with CLEAR_TASK removes this menu and every other screen from the back stack.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		startActivity(i);
	}

	public void MainCustomBtn1Handler(View view)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed by tapping outside it; OK opens customLink1 in a viewer,
		// and Cancel closes it.
		dialog.setMessage(customMsg1).setCancelable(false).setPositiveButton(
				MsgOvr.getString(this, R.string.OKButtonTitle),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface di, int id)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(getCustomLink1(MainMenu.this)));
						startActivity(intent);
						return;
					}
				}).setNegativeButton(
				MsgOvr.getString(this, R.string.CancelButtonTitle),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
		AlertDialog alert = dialog.create();
		alert.show();
	}

	public void MainCustomBtn2Handler(View view)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// Same flow as MainCustomBtn1Handler, using customMsg2 and customLink2.
		dialog.setMessage(customMsg2).setCancelable(false).setPositiveButton(
				MsgOvr.getString(this, R.string.OKButtonTitle),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface di, int id)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(getCustomLink2(MainMenu.this)));
						startActivity(intent);
						return;
					}
				}).setNegativeButton(
				MsgOvr.getString(this, R.string.CancelButtonTitle),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
		AlertDialog alert = dialog.create();
		alert.show();
	}

	// endregion

	// region OVERRIDE METHODS
	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);

		initLayout();

		String PrescriptionsTitle = MsgOvr.getString(this,
				R.string.MyPrescriptionsTitle);
		String RefillTxt = MsgOvr.getString(this, R.string.R43000);
		String TransferTxt = MsgOvr.getString(this, R.string.R43002);
		String StatusTxt = MsgOvr.getString(this,
				R.string.CheckPrescriptionStatusTxt);
		String LocatorTxt = MsgOvr.getString(this, R.string.R11000);
		String Custom1Parms = MsgOvr.getString(this, R.string.R39008);
		String Custom2Parms = MsgOvr.getString(this, R.string.R39009);

		Button menuBtn = (Button) findViewById(R.id.RefillButton);
		// The three leading spaces pad each label away from its button's left edge.
		menuBtn.setText("   " + RefillTxt);

		menuBtn = (Button) findViewById(R.id.TransferButton);
		menuBtn.setText("   " + TransferTxt);

		menuBtn = (Button) findViewById(R.id.CheckStatusButton);
		menuBtn.setText("   " + StatusTxt);

		menuBtn = (Button) findViewById(R.id.PharmacyLocatorButton);
		menuBtn.setText("   " + LocatorTxt);

		menuBtn = (Button) findViewById(R.id.MyPrescriptionsButton);
		menuBtn.setText("   " + PrescriptionsTitle);

		Button btn1 = (Button) findViewById(R.id.CustomBtn1);
		Button btn2 = (Button) findViewById(R.id.CustomBtn2);
		// Each custom button is hidden unless its parameters give both a button text and a link.
		configureCustomButton(btn1, Custom1Parms);
		configureCustomButton(btn2, Custom2Parms);

		// Check for the presence of an existing account; a recreated screen has its dialog back
		if (ExistingAcctMgr.isExistingAccount(this) && getSupportFragmentManager().findFragmentByTag("dialog") == null)
			showImportAccountDialog();
	}

	@Override
	public void onDestroy() {
		// The import dialog is dismissed when this screen is destroyed, if one was shown, while its
		// fragment is still attached; the state may already be saved.
		if (importDialog != null) {
			importDialog.dismissAllowingStateLoss();
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Without an initialized user the screen shows a toast and finishes before any view is
		// touched.
		if ( user == null || !user.isInitialized() )
		{
			Toast.makeText(this, "Initialization failed,  exiting...",  Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Update the view with the data
		showPharmacyInfo(user.getPharmacy());

		// Set the customizable visual elements based on the configuration settings
		 Button refillBtn = (Button) findViewById(R.id.RefillButton);
		Button transferBtn = (Button) findViewById(R.id.TransferButton);
		Button statusBtn = (Button) findViewById(R.id.CheckStatusButton);
		Button locatorBtn = (Button) findViewById(R.id.PharmacyLocatorButton);
		Button changePharmacyBtn = (Button) findViewById(R.id.ChangePharmacyBtn);
		Button logoutBtn = (Button) findViewById(R.id.LogOutBtn);

		// initOrder runs on every resume, before the button visibilities are set.
		initOrder();

		logoutBtn.setVisibility(View.VISIBLE);

		// A 0 for an offer flag hides its button; any other value shows it again on each resume.
		if (params.offer_refills == 0)
			refillBtn.setVisibility(View.GONE);
		else
			refillBtn.setVisibility(View.VISIBLE);

		if (params.offer_pharmacy_locator == 0)
			locatorBtn.setVisibility(View.GONE);
		else
			locatorBtn.setVisibility(View.VISIBLE);

		if (params.offer_outside_xfer == 0)
			transferBtn.setVisibility(View.GONE);
		else
			transferBtn.setVisibility(View.VISIBLE);

		// CheckStatus equal to "no", in any letter case, hides the status button.
		if (params.CheckStatus.equalsIgnoreCase("no"))
			statusBtn.setVisibility(View.GONE);
		else
			statusBtn.setVisibility(View.VISIBLE);

		// A non-blank independent store number hides the change-pharmacy button; nothing here
		// shows it again.
		if (!params.independant_store_num.trim().equalsIgnoreCase(""))
			changePharmacyBtn.setVisibility(View.GONE);

		// If we were launched from a notification, show it
		if (isLaunchedFromNotification) {
			openNotifications();
			// The flag is cleared after opening so later resumes don't reopen the notification
			// screen.
			isLaunchedFromNotification = false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	// endregion

	// region HELPER METHODS
	public final void initLayout()
	{
		// Inflates the menu layout and skins each button with drawables looked up by name.
		View mainView = getLayoutInflater().inflate(R.layout.menuoptions, null);
		mainView.setBackgroundDrawable(imageMgr.lookup("background"));
		setContentView(mainView);

		ImageView aisLogo = (ImageView) findViewById(R.id.aislogo_mainMenu);
		aisLogo.setImageDrawable(imageMgr.lookup("aislogo"));

		Button changePharmacyBtn = (Button) findViewById(R.id.ChangePharmacyBtn);
		changePharmacyBtn.setBackgroundDrawable(imageMgr.lookup("graybutton"));

		Button refillBtn = (Button) findViewById(R.id.RefillButton);
		refillBtn.setBackgroundDrawable(imageMgr.lookup("bigbutton"));

		Button transferBtn = (Button) findViewById(R.id.TransferButton);
		transferBtn.setBackgroundDrawable(imageMgr.lookup("bigbutton"));

		Button statusBtn = (Button) findViewById(R.id.CheckStatusButton);
		statusBtn.setBackgroundDrawable(imageMgr.lookup("bigbutton"));

		Button locatorBtn = (Button) findViewById(R.id.PharmacyLocatorButton);
		locatorBtn.setBackgroundDrawable(imageMgr.lookup("bigbutton"));

		Button myPresBtn = (Button) findViewById(R.id.MyPrescriptionsButton);
		myPresBtn.setBackgroundDrawable(imageMgr.lookup("bigbutton"));

		Button btn = (Button) findViewById(R.id.CustomBtn1);
		btn.setBackgroundDrawable(imageMgr.lookup("bigbutton"));
		btn = (Button) findViewById(R.id.CustomBtn2);
		btn.setBackgroundDrawable(imageMgr.lookup("bigbutton"));

		Button logoutBtn = (Button) findViewById(R.id.LogOutBtn);
		logoutBtn.setBackgroundDrawable(imageMgr.lookup("graybutton"));
		logoutBtn.setText(MsgOvr.getString(this, R.string.LogOffBtnLabel));

		Calendar cal = Calendar.getInstance();
		TextView footerLabel = findViewById(R.id.MainFooter);
		// The footer's [YEAR] placeholder becomes the current calendar year.
		footerLabel.setText(MsgOvr.getString(this, R.string.CyberScriptFooter).replace("[YEAR]", String.valueOf(cal
				.get(Calendar.YEAR))));
	}

	/**
	 * The "dialog" tag matches the lookup in onCreate that keeps a recreated screen from showing a
	 * second dialog.
	 */
	public final void showImportAccountDialog() {

		ImportExistingAcctFragment.ImportAccountListener listener = new ImportExistingAcctFragment.ImportAccountListener() {
			@Override
			public void onPrescriptionsImported(List<CPrescription> prescriptions) {
				if (prescriptions != null) {
					// Imported prescriptions are added to the current user; a null list is
					// ignored.
					user.addPrescriptions(prescriptions);
				}
			}
		};

		importDialog = ImportExistingAcctFragment.newInstance(listener);
		importDialog.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Parses entries such as "Link^x|ButtonText^Help|AlertMsg^Hi": here the button is labelled "
	 * Help", and customLink1 is "x" if this is CustomBtn1.
	 */
	public final void configureCustomButton(Button btn, String params)
	{
		String Link = "";
		String ButtonTxt = "";
		String AlertMsg = "";
		String[] entries;
		String[] keyValue;
		entries = params.split("\\|");
		for (int i = 0; i < entries.length; i++)
		{
			keyValue = entries[i].split("\\^");
			// Entries that don't split into exactly two parts are ignored. "Link^" splits to one
			// part because split drops trailing empty strings, and a value containing "^" gives
			// three parts. A later duplicate key overwrites an earlier one.
			if (keyValue.length == 2)
			{
				if (keyValue[0].equals("Link"))
				{
					Link = keyValue[1];
				}
				if (keyValue[0].equals("ButtonText"))
				{
					ButtonTxt = keyValue[1];
				}
				if (keyValue[0].equals("AlertMsg"))
				{
					AlertMsg = keyValue[1];
				}
			}
		}

		if (ButtonTxt.equals("") || Link.equals(""))
			btn.setVisibility(View.GONE);
		else
		{
			btn.setText("   " + ButtonTxt);
			Resources res = getResources();
			// The target fields are chosen by the button's resource entry name; any other button
			// gets its text but no stored link or message.
			if (res.getResourceEntryName(btn.getId()).equals("CustomBtn1"))
			{
				customLink1 = Link;
				customMsg1 = AlertMsg;
			}
			else if (res.getResourceEntryName(btn.getId()).equals("CustomBtn2"))
			{
				customLink2 = Link;
				customMsg2 = AlertMsg;
			}
		}
	}

	// Builds the SSO logout URL from the seventh SSO parameter, or returns "" if unavailable
	public final String buildSsoLogoutUrl()
	{
		// The URL needs at least seven pipe-separated fields. A trailing empty seventh field is
		// dropped by split, so the method returns "".
		String[] data = base.params.SSOParms.split("\\|" );
		String url = "";

		if ( data.length <= 6 )
			return "";

		try {
			byte[] dataBytes = data[6].getBytes("UTF-8" );
			// Field 6 is Base64-encoded on a single line, then URL-encoded so it fits in a query
			// value.
			url = URLEncoder.encode( Base64.encodeToString( dataBytes, Base64.NO_WRAP ), "UTF-8" );
		}
		catch (UnsupportedEncodingException e) {
			return "";
		}

		// For example, with field 6 set to "abc", FwdLoc becomes "YWJj"; "+", "/" and "=" of the
		// Base64 are escaped for the query.
		url = base.MsgOvr.getString(this, R.string._URLBase) + "NotAvailable.aspx?Err=" +
				"SLO_FWD&FwdLoc=" + url;
		return url;
	}

	/**
	 * Replaces whatever is in the pharmacy frame with a new fragment built on each resume;
	 * CsPharmacy must be Serializable to go into the arguments bundle.
	 */
	public final void showPharmacyInfo(CsPharmacy pharm) {
		Fragment pharmFragment = new PharmacyInfoFragment();
		Bundle b = new Bundle();
		b.putSerializable("Pharmacy", pharm);
		pharmFragment.setArguments(b);

		FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
		tx.replace(R.id.DefaultPharmacyFrameLayout,
				pharmFragment);
		// commitAllowingStateLoss lets the commit go through even if the activity's state has
		// already been saved.
		tx.commitAllowingStateLoss();
	}
	// endregion
}
