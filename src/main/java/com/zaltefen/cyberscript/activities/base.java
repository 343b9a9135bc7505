package com.zaltefen.cyberscript.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zaltefen.cyberscript.AccountMgr;
import com.zaltefen.cyberscript.BillingMgr;
import com.zaltefen.cyberscript.HttpObj;
import com.zaltefen.cyberscript.ImageMgr;
import com.zaltefen.cyberscript.MsgOverride;
import com.zaltefen.cyberscript.Parameters;
import com.zaltefen.cyberscript.Scheduler;
import com.zaltefen.cyberscript.fragments.FullscreenImageDialog;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CUser;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.zaltefen.cyberscript.networking.RefillRequest;
import com.flurry.android.FlurryAgent;
import com.yalehealth.cyberscript.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class base extends FragmentActivity {
	public static Parameters params = new Parameters();
	public static HttpObj http = new HttpObj();
	public static MsgOverride MsgOvr = new MsgOverride();
	public static CUser user;

	/* Bring in ImageMgr for image caching */
	public static ImageMgr imageMgr = new ImageMgr();
	public static Scheduler scheduleMgr = new Scheduler();
	public static BillingMgr billingMgr = null;
	
	public static String STAT_COMM_ERROR = "A";
	public static String STAT_SECURITY	= "B";
	public static String STAT_SECURITY_NOPHONE = "H";
	public static String STAT_NOT_FOUND = "C";
	public static String STAT_OTHER = "D";
	public static String STAT_SCHEDULE_2 = "F";
	public static String STAT_REFILLABLE = "G";
	public static String STAT_NO_REF_REMAIN = "N";
	public static String STAT_REFILL_TOO_SOON = "O";
	public static String STAT_REASSIGN_BUG = "P";
	public static String STAT_TRANSFERRED = "T";
	public static String STAT_DEACTIVATED = "V";
	public static String STAT_EXPIRED = "X";
	public static String STAT_PARTIAL_QTY_REM = "Y";
	public static String STAT_PARTIAL_QTY_REM_NO_DOC_CALL = "K";
	public static String STAT_INSUF_QTY = "W";
	public static String STAT_ALREADY_ORDERED = "Z";

	public static String DELIVERY_TYPE_US_MAIL = "M";
	public static String DELIVERY_TYPE_DELIVERY = "D";
	public static String DELIVERY_TYPE_2DAY = "2";
	public static String DELIVERY_TYPE_PICKUP = "P";
	public static String DELIVERY_TYPE_NEXTDAYAIR = "Y";
	public static String DELIVERY_TYPE_OUTSIDE_PICKUP = "O";
	
	public static CsPharmacy PickUpPharmacy = new CsPharmacy(); 
	
	public static RefillRequest RefillRequest;
	public static String payor_id;
	public static String profile_dirty;
	public static String Use_childproof;
	public static String Use_generic;
	public static String ReqProgress;
	public static String Pickup_Time;

	public static String[] PickUpPharmacyOpenTime ;

	public static String[] PickUpPharmacyCloseTime ;

	// user option settings
	public static String Use_ins;
	public static String ResetAllRTSValues;
	public static String Company_Charge_Account;
	public static String Shipping_Address_On_File;
	public static String Billing_Shipping_Same_Address;
	public static String Contact_Via;
	public static String Customer_Callback;
	public static boolean IsMailOrderWithoutLinkedCC = false;
	
	public static String SpecialInstr;

	public static boolean isGoogleServicesEnabled;

	/*
	 * When non-null this will contain the extras from the intent that started
	 * up this instance of the application.
	 */
	public static Bundle notificationExtras;

	/**
	 * Storage of the currently selected delivery type of the visible
	 * {@link DeliveryOptionFragment}.
	 * */
	public static int Delivery_Index;

	/**
	 * Storage of the currently selected delivery method of the visible
	 * {@link DeliveryOptionFragment}.
	 * */
	public static String Delivery_Method;

	/**
	 * Holds a reference to the Alert Dialog that is shown if the application
	 * detects that there is no internet connection to display.
	 */
	public AlertDialog alert;

	/**
	 * Stores the reference to the broadcast receiver for connectivity change
	 * events.
	 */
	public ConnectivityReceiver cR;

	public ConnectivityManager cM;
	
	/**
	 * When set to true, no further internet checks are started.
	 */
	public boolean exiting = false;
	
	public static Date sessionExpiration;
	
	public static boolean isSessionExpired = false;
	public boolean isSessionsEnabled = true;
	public boolean isActivityRunning;
	
	//Used to mark if the app is launched from notification.
	public static boolean isLaunchedFromNotification = false;

	public static String FormatPhoneNum(String aNum) {

		if(aNum == null)
			return "";
		
		// The punctuation is stripped before the length is checked, so "5551234567" and
		// "(555)123-4567" both give "(555)123-4567", and "555-1234" gives "555-1234".
		aNum = aNum.replace("-", "").replace(" ", "").replace("(", "").replace(")", "");
		if (aNum.length() == 10) {
			String phoneNumber = "";
			
			try{
				String digits = aNum.replace("-", "").replace(" ", "");
				digits = digits.replace("(", "");
				digits = digits.replace(")", "");
				phoneNumber = "(" + digits.substring(0, 3) + ")"
						+ digits.substring(3, 6) + "-" + digits.substring(6);
			} catch (Exception e){
				e.printStackTrace();
			}
			return phoneNumber;

		} else if (aNum.length() == 7) {
			return String.format("%s-%s", aNum.substring(0, 3),
					aNum.substring(3));
		} else {
			return "";
		}
	}

	public static String UnformatPhoneNum(String aNum) {
		// Throws on null input, unlike FormatPhoneNum.
		return aNum.replaceAll("[^0-9]", "");
	}

	public static void showErrorDialogFor(base b, Context c) {
		b.showErrorDialog(c);
	}

	public class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An indication that the connectivity of the device has changed.
			// Since it is always possible that this event will be fired spuriously, check the active network.
			// If we do not have an active network, then we need to show the message.
			if (connectionExists()) {
				return;
			}
			// show error dialog
			showErrorDialogFor(base.this, context);
		}
	}

	/**
	 * Show the fullscreen prescription image for the given {@code CPrescription} object
	 * @param prescription the prescription to show in full screen
	 */
	public void showFullscreenImage(CPrescription prescription) {
		FullscreenImageDialog fullscreenImageDialog = new FullscreenImageDialog();
		
		Bundle bundle = new Bundle();
		bundle.putSerializable("Prescription", prescription);
		fullscreenImageDialog.setArguments(bundle);
		fullscreenImageDialog.show(this.getSupportFragmentManager(), null);
		
	}


	public void attachFragmentToLayout(Fragment frag, int layout) {
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(layout, frag);
		fragmentTransaction.commitAllowingStateLoss();
	}

	public static String convertInteger(int anInt) {
		return Integer.toString(anInt);
	}

	public static String convertStreamToString(InputStream is) throws IOException {
		if (is != null) {
			StringBuilder builder = new StringBuilder();

			try {
				// Lines are joined with "\n" whatever the original line ending, and the result
				// always ends with a trailing "\n" when there is any input. The stream is closed
				// even if reading fails.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,
						"UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
					builder.append("\n");
				}
			} finally {
				is.close();
			}
			return builder.toString();
		} else {
			return "";
		}
	}

	public void Init() {
		initOrder();
	}

	public boolean isIndependentApp() {
		// The app counts as independent when the store-number resource is non-empty or HostedApp
		// is "1". A null HostedApp throws here.
		return !this.getString(R.string.independant_store_num).equalsIgnoreCase(
				"") || params.HostedApp.equalsIgnoreCase("1");

	}

	/**
	 * A fresh RefillRequest is created, Delivery_Index is set to -1 to mean no delivery selection,
	 * and the order options are reset to their defaults.
	 */
	public void initOrder() {
		RefillRequest = new RefillRequest();
		Delivery_Index = -1;
		Delivery_Method = "";

		SpecialInstr = "";
		initOrderOptions();
	}

	public void initOrderOptions() {
		payor_id = "-1";
		profile_dirty = "0";
		Use_childproof = "0";
		Use_generic = "0";
		Use_ins = "0";
		ResetAllRTSValues = "0";
		Company_Charge_Account = "0";
		Shipping_Address_On_File = "0";
		Billing_Shipping_Same_Address = "0";
		Contact_Via = "N";
		IsMailOrderWithoutLinkedCC = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isActivityRunning = true;
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isActivityRunning = false;
		if (cR != null)
			unregisterReceiver(cR);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/***************************************************************************
	 * method: onPause
	 * 
	 * description: called when the activity is sent to the background or when
	 * it is exiting. Override of base class behavior for this event.
	 * 
	 * parameters: none
	 * 
	 * return value: void
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Every pause pushes the expiry to now + sessionLengthMinutes (e.g. 15 minutes after a
		// 10:00 pause gives 10:15). Once a session has expired the deadline is left alone so a
		// stale pause cannot extend it.
		if (isSessionsEnabled && !isSessionExpired) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, params.sessionLengthMinutes);
			sessionExpiration = cal.getTime();
		}
	}

	/***************************************************************************
	 * method: onResume
	 * 
	 * description: called when the activity is sent to the foreground (or
	 * resumes). Override of base class behavior for this event.
	 * 
	 * parameters: none
	 * 
	 * return value: void
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Check for null so that we dont start destroying the app if
		// session is not started off by
		// the base.OnPause()
		if (isSessionsEnabled && sessionExpiration != null && sessionExpiration.before(new Date())) { 
			isSessionExpired = true;
			
			// The notification flag is taken from the intent that started this activity, so a
			// notification launch keeps its extras through the restart.
			restartApplication(true, getIntent().getBooleanExtra("WithNotification", false));
		}

		// Once the session has expired, the activity finishes; otherwise the
		// pending expiration is cleared.
		if (isSessionsEnabled && isSessionExpired) {
			finish();
		} else {
			sessionExpiration = null;
		}
	}
	
	public void startInternetCheck(Context context){
		// Once exiting is set, no ConnectivityManager or receiver is created. Only the first call
		// registers a receiver, which onDestroy unregisters.
		if (exiting || cR != null) {
			return;
		}
		cM = ((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
		cR = new ConnectivityReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(cR, filter);
	}
	
	public boolean connectionExists(){
		boolean isConnectionExist = false;
		
		try{
			// Throws when the receiver has not been registered yet (cM is null) or there is no
			// active network. Both cases fall to false, which reads as "no connection".
			isConnectionExist = cM.getActiveNetworkInfo().isConnected();
		}catch(Exception exception){
		}
		
		return isConnectionExist;
	}

	/***************************************************************************
	 * method: onStart
	 * 
	 * description: called immediately before the activity starts its lifecycle.
	 * Override of base class behavior for this event.
	 * 
	 * parameters: none
	 * 
	 * return value: void
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		FlurryAgent.onStartSession(this, getString(R.string.Flurry_Key));
		
		AccountMgr.notifyStartActivity();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
		AccountMgr.notifyEndActivity();
	}
	
	public void hideSoftKeyboard(){
		
		 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    View currentFocusedView = this.getCurrentFocus();
		    if (currentFocusedView == null) {
		        return;
		    }
		    imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
		            InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	public void hideSoftKeyboard(Dialog dialog){
		
		if(dialog != null && dialog.getCurrentFocus() != null){
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), 0);
		}
		
	}

	/***************************************************************************
	 * Inner class used for filtering non-digit characters out of phone entry field
	 */
	public class OnlyNumFilter implements InputFilter {

		@Override
		public CharSequence filter(CharSequence source, int srcStart,
				int srcEnd, Spanned dest, int dstStart, int dstEnd) {

			int adjusted_len = srcEnd - srcStart;

			if (source instanceof SpannableStringBuilder) {
				SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
				// The loop walks backwards so that deleting a character does not shift the indexes
				// still to be visited. The builder is edited in place and returned.
				for (int i = srcEnd - 1; i >= srcStart; i--) {
					char currentChar = source.charAt(i);
					if (!Character.isDigit(currentChar)) {
						sourceAsSpannableBuilder.delete(i, i + 1);
					}
				}
				return source;
			} else {
				StringBuilder filteredStringBuilder = new StringBuilder();
				// Indexes run srcStart..srcEnd, the inserted range of the source.
				for (int i = srcStart; i < srcStart + adjusted_len; i++) {
					char curr_char = source.charAt(i);
					if (Character.isDigit(curr_char)) {
						filteredStringBuilder.append(source.charAt(i));
					}
				}

				return filteredStringBuilder;
			}

		}
	}

	public static int dpToPixels(Context context, int dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel for non-negative input. For
		// example, 10dp at density 1.5 gives (int)(15.5) = 15.
		return (int) (dp * scale + 0.5f);
	}


	public class ExitRetryListener implements Dialog.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Positive is "Exit" and kills the process at once. Negative is "Retry", which shows
			// the dialog again only while there is still no connection.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// exit: kill current process
				android.os.Process.killProcess(android.os.Process.myPid());

			} else {
				// retry
				if (!connectionExists()) {
					base.showErrorDialogFor(base.this, base.this);
				} 
			}
		}

	}

	/**
	 * Shows a dialog telling the user that there is no internet connection,
	 * with Exit and Retry buttons.
	 * 
	 * param context The {@link Context} that the dialog will be shown in.
	 */
	public final void showErrorDialog(Context context) {

		// Failures such as showing a dialog with a context whose window is gone are only logged,
		// so a missing dialog never crashes the caller.
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			ExitRetryListener listener = new ExitRetryListener();

			builder.setTitle("");
			builder.setMessage(base.MsgOvr.getString(this,
					R.string.R10006));

			builder.setPositiveButton("Exit", listener);
			
			builder.setNegativeButton("Retry", listener);

			alert = builder.create();

			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Restart the application to log out the user or to redirect the users who
	 * comes back to application after session expiration to home screen. Pass
	 * in info regarding notifications and session status so that those fields
	 * can be handled accordingly in {@code CyberFinal}.
	 **/
	public void restartApplication(boolean SessionEnded, boolean withNotification) {
		Log.e("CyberScript-Session", String.format("Restarting app with args: isSession = %b, withNotification = %b", 
				SessionEnded, withNotification));
		Intent intent = new Intent(this, CyberFinal.class);
		if (withNotification) {
			intent.putExtra("WithNotification", true);
			// putExtras copies every extra of the launching intent, which may also carry its own
			// WithNotification and SessionEnded values. The putExtra calls around it decide which
			// value is kept.
			intent.putExtras(getIntent().getExtras());
		}
		
		if (SessionEnded) {
			intent.putExtra("SessionEnded", true);
		}

		// CLEAR_TOP brings CyberFinal to the top of the task and removes the activities above it.
		// NEW_TASK lets the start happen from any context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// This activity finishes even though CLEAR_TOP may already have removed it.
		finish();
	}


	public static String getResponseLanguage() {
		// get the default language from the android system locale if Spanish
		// change it to SP or get what ever we get from android
		String language = Locale.getDefault().getLanguage();
		// Spanish is sent as "sp". Every other language passes through as the two-letter system
		// code.
		if (language.equals("es")) {
			return "sp";
		} else {
			return language;
		}
	}

	public static String[] parseCommaDelimitedList(String rawList) {
		// Empty entries vanish ("a,,b" gives ["a","b"]) because StringTokenizer skips adjacent
		// separators. Each token is trimmed after splitting, so " a , b " gives ["a","b"].
		String[] result = parseList(rawList, ",");
		for (int j = 0; j < result.length; j++) {
			result[j] = result[j].trim();
		}
		return result;
	}

	public static String[] parseList(String rawList, String seperator) {
		List<String> rslt = new ArrayList<String>();
		// Each character of seperator is a separate delimiter, not a whole string. A null rawList
		// throws, and an empty one gives an empty array.
		StringTokenizer st = new StringTokenizer(rawList, seperator);
		while (st.hasMoreTokens()) {
			rslt.add(st.nextToken());
		}
		return rslt.toArray(new String[0]);
	}

}
