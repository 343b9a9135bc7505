/*
 * Shows the screen opened from a notification. It first checks that a user is logged in and the
 * session is still valid, then routes the intent by its "NotificationType" extra. A dosage
 * reminder lists the prescriptions whose schedule rules match the fire date. Refill, ready and
 * will-call types fetch a call request from the server and show its prescriptions, either as a
 * selectable list that leads to delivery options or as a read-only list with pharmacy details. A
 * missing or unknown type shows the "Message" extra. Views are reset before each intent, and async
 * callbacks check isActivityRunning before touching views.
 */
package com.zaltefen.cyberscript.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltefen.cyberscript.ErrorMappings;
import com.zaltefen.cyberscript.LoadCallback;
import com.zaltefen.cyberscript.adapters.ProfileListAdapter;
import com.zaltefen.cyberscript.fragments.CardListFragment;
import com.zaltefen.cyberscript.fragments.PharmacyInfoFragment;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CProfile;
import com.zaltefen.cyberscript.models.CUser;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.zaltefen.cyberscript.networking.JsonRequestMgr;
import com.zaltefen.cyberscript.networking.JsonTransaction;
import com.yalehealth.cyberscript.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class NotificationActivity extends base {
	
	/**
	 * The list fragment from the layout. It must be set before setReminderInfo is called with
	 * clearTitle true, because that call writes to the fragment's title.
	 */
	private CardListFragment prescriptionList;
	
	/**
	 * Values compared against the "NotificationType" extra. "W", "L" and "R" go through a call
	 * request lookup, and "Dosage" goes through the reminder schedule.
	 */
	public static final String NOTIFICATION_TYPE_WILL_CALL = "W";
	public static final String NOTIFICATION_TYPE_REFILL = "L";
	public static final String NOTIFICATION_TYPE_READY = "R";
	public static final String NOTIFICATION_TYPE_DOSAGE = "Dosage";
	private ArrayList<String> storeTableNos = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without a logged-in username nothing is shown and the app restarts, so the later
		// handlers can rely on user being non-null.
		if (user != null && user.getUsername() != null) {
			initLayout();
			
			// This lookup has to come after initLayout, because the fragment lives in the content
			// view that initLayout sets.
			prescriptionList = (CardListFragment) getSupportFragmentManager().findFragmentById(R.id.notificationActivity_prescriptionList);
			
			handleNotificationIntent(getIntent());
			
		} else {
			Log.e("CyberScript-Session", "Restarting app because user is not logged in.");
			restartApplication(false, true);
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// When the activity is reused, the previous intent's list is cleared before the new intent
		// is handled.
		if (prescriptionList != null) {
			prescriptionList.resetList();
		}
		else {
			prescriptionList = (CardListFragment) getSupportFragmentManager().findFragmentById(R.id.notificationActivity_prescriptionList);
		}
		
		handleNotificationIntent(intent);
	}
	
	private void handleNotificationIntent(final Intent intentVals) {
		
		// The session counts as expired if the flag is set or if the expiration time is already
		// past.
		if (isSessionExpired || (sessionExpiration != null && sessionExpiration.before(new Date()))) {
			restartApplication(true, true);
			return;
		}
		
		// Clears what the previous intent displayed, so a handler that returns early leaves a
		// blank screen rather than stale content.
		resetViews();
		
		// Intents not marked with "WithNotification" true only show the "no reminders" text.
		final boolean isNotificationIntent = intentVals.getBooleanExtra("WithNotification", false);
		if (!isNotificationIntent) {
			setReminderInfo(MsgOvr.getString(NotificationActivity.this, R.string.notification_no_reminders), true);
			return;
		}
		
		final String username = intentVals.getStringExtra("Username");
		// A missing or empty username is accepted. Otherwise it must match the logged-in user,
		// ignoring case.
		if (username != null && !username.equals("") && !username.equalsIgnoreCase(user.getUsername())) {
			// This is not the user that this notification was going to be sent to, so ignore the notification
			setReminderInfo(MsgOvr.getString(NotificationActivity.this, R.string.reminder_usernames_dont_match), true);
			return;
		}
		
		// Load the user's profiles before handling the notification
		user.loadProfiles(NotificationActivity.this, new CUser.LoadProfilesCallback() {
			@Override
			public void onLoad(List<CProfile> profiles, String errorMsg) {
				
				// The load finishes asynchronously and may arrive after the activity has stopped,
				// so the views are left alone in that case.
				if (!isActivityRunning) {
					return;
				}
				
				// A null type and any unrecognised type both fall back to showing the plain
				// "Message" extra.
				final String notificationType = intentVals.getStringExtra("NotificationType");
				if (notificationType == null) {
					
					handleMessageExtra(intentVals);
					
				} else {
					if (notificationType.equals(NOTIFICATION_TYPE_DOSAGE)) {
						
						handleFireDateIntent(intentVals);
						
					} else if (notificationType.equals(NOTIFICATION_TYPE_REFILL)
							|| notificationType.equals(NOTIFICATION_TYPE_READY)
							|| notificationType.equals(NOTIFICATION_TYPE_WILL_CALL)) {
						
						handleRequestIntent(intentVals, notificationType);
						
					} else {
						handleMessageExtra(intentVals);
					}
				}
			}
		});
	}
	
	private void handleMessageExtra(Intent intentVals) {
		String notificationMsg = intentVals.getStringExtra("Message");
		
		// With no message, the views stay as resetViews left them.
		if (notificationMsg == null) {
			return;
		}
		
		showPharmacyMessage(notificationMsg);
	}
	
	private void initLayout() {
		View view = getLayoutInflater().inflate(R.layout.notification_activity_layout, null);
		view.setBackgroundDrawable(imageMgr.lookup("background"));
		setContentView(view);
		
		ImageView aisLogo = (ImageView) findViewById(R.id.aislogo_notification_activity);
		aisLogo.setImageDrawable(imageMgr.lookup("aislogo"));
		
		Button contBtn = (Button) findViewById(R.id.notification_activity_continueBtn);
		contBtn.setBackgroundDrawable(imageMgr.lookup("buttonback2"));
		
		Calendar cal = Calendar.getInstance();
		TextView footer = (TextView) findViewById(R.id.notification_activity_footer);
		// Replaces the "[YEAR]" placeholder in the footer text with the current calendar year.
		footer.setText(MsgOvr.getString(this, R.string.CyberScriptFooter).replace("[YEAR]", String.valueOf(cal.get(Calendar.YEAR))));
	}
	
	private void showPharmacyMessage(String message) {
		setLabelText(MsgOvr.getString(NotificationActivity.this, R.string.notification_from_pharmacy_title));
		setReminderInfo(message, true);
	}
	
	private void handleFireDateIntent(Intent intentVals) {
		// Get fire date and display prescriptions
		Date fireDate = (Date) intentVals.getSerializableExtra("FireDate");
		if (fireDate == null) {
			// This notification does not mean anything unless there is a fire date, so ignore it.
			setReminderInfo(MsgOvr.getString(NotificationActivity.this, R.string.notification_no_reminders), true);
			return;
		}
		
		showReminderSchedule(fireDate);
	}
	
	private void showWillCallPrescriptions(String pharmacyMessage, List<CPrescription> prescriptions, String storeNumber) {
		showPharmacyPrescriptions(
				prescriptions,
				pharmacyMessage,
				MsgOvr.getString(NotificationActivity.this, R.string.will_call_notification_no_prescriptions), 
				storeNumber);
	}

	private void showReminderSchedule(Date fireDate) {
		
		setLabelText(MsgOvr.getString(NotificationActivity.this, R.string.notification_activity_label));
		// A reminder has no pharmacy sender, so the "message from" block and the continue button
		// stay hidden.
		findViewById(R.id.notificationActivity_messageFromLayout).setVisibility(View.GONE);
		
		Button continueBtn = (Button)findViewById(R.id.notification_activity_continueBtn);
		continueBtn.setVisibility(View.GONE);
		
		// Use schedule manager to get a list of prescription's with rules that have this fire date
		List<String> rxTableNumbers = scheduleMgr.rxNumbersForFireDate(fireDate);
		List<CPrescription> allPres = user.getPrescriptionsForNumbers(rxTableNumbers);
		if (allPres.isEmpty()) {
			
			setReminderInfo(MsgOvr.getString(NotificationActivity.this, R.string.notification_no_reminders), true);
			return;
			
		} else {
			
			// Display only the prescriptions that have rules for this fire date
			List<CProfile> profilesForPres = user.getReducedProfilesForPrescriptions(allPres);
			final ProfileListAdapter listAdapter = new ProfileListAdapter(NotificationActivity.this, profilesForPres);
			listAdapter.setOnImageSelectedHandler(new ProfileListAdapter.OnImageSelectedListener() {
				@Override
				public void onImageSelected(CPrescription pres) {
					showFullscreenImage(pres);
				}
			});
			
			// Hidden prescriptions are forced visible so every matched prescription appears, with
			// directions shown and patient info left out.
			listAdapter.setAlwaysShowHidden(true);
			listAdapter.setShowPatientInfo(false);
			listAdapter.setShowDirections(true);
			prescriptionList.buildList(listAdapter);
			
			// Show fire date
			showReminderTime(fireDate, false);
		}
	}

	private void setLabelText(String labelUpperText) {
		TextView label = (TextView)findViewById(R.id.notification_activity_label);
		label.setText(labelUpperText);
	}

	/**
	 * Empties the label and reminder text, which setReminderInfo then hides, and hides the message
	 * block and continue button. clearTitle is false, so the list title is not touched here.
	 */
	private void resetViews() {
		setLabelText("");
		setReminderInfo("", false);
		findViewById(R.id.notificationActivity_messageFromLayout).setVisibility(View.GONE);
		findViewById(R.id.notification_activity_continueBtn).setVisibility(View.GONE);
	}
	
	private void handleRequestIntent(Intent intentVals, String notificationType) {
		// Get call request info
		String callReqIDStr = intentVals.getStringExtra("MessageId");
		String message = intentVals.getStringExtra("Message");
		final String storeNumber = intentVals.getStringExtra("StoreNumber");
		
		// A null message becomes "", which later makes setReminderInfo hide the text view instead
		// of showing "null".
		if (message == null) {
			message = "";
		}
		
		// Both the call request id and the store number are needed to query the server. Without
		// them, a failure message is shown.
		if (callReqIDStr == null || callReqIDStr.equals("") 
				|| storeNumber == null || storeNumber.equals("")) {
			
			setReminderInfo(MsgOvr.getString(NotificationActivity.this, R.string.notification_failed), true);
			return;
		}
		
		// The id arrives as a string extra and is parsed to the int the request field takes.
		int callReqID = Integer.parseInt(callReqIDStr);

		loadCallRequest(callReqID, message, notificationType, storeNumber);
	}

	/**
	 * Sends the call request id together with the store number as StoreName. The store number used
	 * for the pharmacy display comes from the response's PharmacyNumber, not from the intent.
	 */
	private void loadCallRequest(int callReqID, final String message, final String notificationType, String storeNumber) {
		JsonTransaction.GetCallReqRequest req = new JsonTransaction.GetCallReqRequest();
		req.CallRequestId = callReqID;
		req.StoreName = storeNumber;
		
		new JsonRequestMgr(NotificationActivity.this).jsonRequest(req, JsonTransaction.GetCallReqResponse.class, new JsonRequestMgr.JsonResponseCallback<JsonTransaction.GetCallReqResponse>() {
			
			@Override
			public void handleJsonResponse(JsonTransaction.GetCallReqResponse resp, String errorMsg) {
				
				if (!isActivityRunning) {
					return;
				}
				
				// errorMsg carries a transport failure and is shown as is. A response with
				// IsSuccess false is turned into text by ErrorMappings from its Error value.
				if (errorMsg != null) {
					setReminderInfo(errorMsg, true);
					
				} else if (!resp.IsSuccess) {
					errorMsg = ErrorMappings.errorMessageForGetCallRequest(resp.Error, getApplicationContext());
					setReminderInfo(errorMsg, true);
					
				} else if (resp != null && resp.CallRequest != null) {
					// RxTable holds the prescription numbers of the request, and user resolves
					// them to the prescriptions shown.
					List<String> presNumbers = resp.CallRequest.RxTable;
					
					List<CPrescription> prescriptions = user.getPrescriptionsForNumbers(presNumbers);
					
					// Show the prescriptions based on the call request type
					if (notificationType.equals(NOTIFICATION_TYPE_REFILL)) {
						
						showSelectablePrescriptions(message, prescriptions);
						
					} else if (notificationType.equals(NOTIFICATION_TYPE_READY)) {
						
						showReadyPrescriptions(message, prescriptions, resp.CallRequest.PharmacyNumber);
						
					} else if (notificationType.equals(NOTIFICATION_TYPE_WILL_CALL)) {
						
						showWillCallPrescriptions(message, prescriptions, resp.CallRequest.PharmacyNumber);
					}
				}
			}
		});
	}

	/**
	 * Refill flow: the user picks prescriptions and continues to delivery options. The continue
	 * button is visible in both branches but is only enabled when there is something to pick.
	 */
	private void showSelectablePrescriptions(String pharmacyMessage, List<CPrescription> prescriptions) {
		
		setLabelText(MsgOvr.getString(NotificationActivity.this, R.string.SelectPrescriptions));
		findViewById(R.id.notificationActivity_messageFromLayout).setVisibility(View.GONE);
		
		final Button continueBtn = (Button)findViewById(R.id.notification_activity_continueBtn);
		continueBtn.setVisibility(View.VISIBLE);
		
		if (prescriptions == null || prescriptions.isEmpty()) {
			
			continueBtn.setEnabled(false);
			setReminderInfo(MsgOvr.getString(NotificationActivity.this, R.string.refill_notification_no_prescriptions), true);
			return;
			
		} else {
			
			continueBtn.setEnabled(true);
			
			// The fragment is looked up again before the list is built.
			prescriptionList = (CardListFragment) getSupportFragmentManager().findFragmentById(R.id.notificationActivity_prescriptionList);

			List<CProfile> profiles = user.getReducedProfilesForPrescriptions(prescriptions);
			final ProfileListAdapter listAdapter = new ProfileListAdapter(NotificationActivity.this, profiles);
			
			// Handle when they click continue
			continueBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The selection is read when the button is clicked, so changes made after the
					// list was built are included.
					startDeliveryOptions(listAdapter.getSelectedPrescriptions());
				}});
			
			listAdapter.setOnImageSelectedHandler(new ProfileListAdapter.OnImageSelectedListener() {
				@Override
				public void onImageSelected(CPrescription pres) {
					showFullscreenImage(pres);
				}
			});
			
			listAdapter.setSelectable(true);
			// Every prescription in the request starts out selected. Hidden ones are not offered,
			// and patient info is left out.
			listAdapter.setSelectedPrescriptions(prescriptions);
			listAdapter.setShowPatientInfo(false);
			listAdapter.setAllowShowHidden(false);
			prescriptionList.buildList(listAdapter);
			
			// No reminder time to show
			setReminderInfo("", false);
		}
	}

	private void showReadyPrescriptions(String pharmacyMessage, List<CPrescription> prescriptions, final String storeNumber) {
		showPharmacyPrescriptions(prescriptions, 
				pharmacyMessage, 
				MsgOvr.getString(NotificationActivity.this, R.string.ready_notification_no_prescriptions), storeNumber);
	}

	/**
	 * Shared by the ready and will-call flows. The pharmacy is loaded asynchronously by store
	 * number, and its fragment replaces the frame content once the load completes. The
	 * prescription list meanwhile shows read-only items, or noPresMsg when the list is empty.
	 */
	private void showPharmacyPrescriptions(List<CPrescription> prescriptions, String pharmacyMessage, String noPresMsg, final String storeNumber) {
		setLabelText(MsgOvr.getString(NotificationActivity.this, R.string.notification_from_pharmacy_title));
		findViewById(R.id.notificationActivity_messageFromLayout).setVisibility(View.VISIBLE);
		
		final CsPharmacy pharmacy = new CsPharmacy();
		pharmacy.LoadPharmacyObject(NotificationActivity.this, storeNumber, new LoadCallback() {
			public void onLoadComplete(boolean success) {
				if (!isActivityRunning) {
					return;
				}
				
				showPharmacyFragment(pharmacy);
			}
		});
		
		Button continueBtn = (Button)findViewById(R.id.notification_activity_continueBtn);
		continueBtn.setVisibility(View.GONE);
		
		if (prescriptions.isEmpty()) {
			
			setReminderInfo(noPresMsg, true);
			return;
			
		} else {
			
			List<CProfile> profiles = user.getReducedProfilesForPrescriptions(prescriptions);
			ProfileListAdapter listAdapter = new ProfileListAdapter(NotificationActivity.this, profiles);
			listAdapter.setShowPatientInfo(false);
			listAdapter.setAlwaysShowHidden(true);
			listAdapter.setOnImageSelectedHandler(new ProfileListAdapter.OnImageSelectedListener() {
				@Override
				public void onImageSelected(CPrescription pres) {
					showFullscreenImage(pres);
				}
			});
			
			prescriptionList.buildList(listAdapter);
			
			// The pharmacy's own message is shown under the list with clearTitle false, so the
			// list title is kept.
			setReminderInfo(pharmacyMessage, false);
		}
	}
	
	private void startDeliveryOptions(List<CPrescription> selectedPres)
	{
		// The maximum is checked before the empty case. For example, with MaxOrderQty 5, selecting
		// 6 shows the warning with "MAX_QTY" replaced by 5, and selecting 0 shows the select
		// warning.
		if (selectedPres.size() > params.MaxOrderQty){
			Toast.makeText(this, MsgOvr.getString(this, R.string.MaxQtyWarning).replace("MAX_QTY", Integer.toString(params.MaxOrderQty)), Toast.LENGTH_LONG).show(); 
			return;
		}
		if (selectedPres.size() == 0){
			Toast.makeText(this, MsgOvr.getString(this, R.string.PresSelectWarning), Toast.LENGTH_LONG).show(); 
			return;
		}
		
		Intent intent = new Intent(this, DeliveryOptions.class);
		// The selection is copied into an ArrayList so it can go through putExtra's Serializable
		// overload.
		ArrayList<CPrescription> selectedList = new ArrayList<CPrescription>(selectedPres);
		intent.putExtra("Prescriptions", selectedList);
		startActivity(intent);
	}
	
	private void showReminderTime(Date fireDate, boolean clearTitle) {
		// Locale.US fixes the 12-hour format, so a fire time of 14:05 is shown as "2:05 PM".
		DateFormat formatter = new SimpleDateFormat("h:mm a", Locale.US);
		String timeStr = formatter.format(fireDate);
		setReminderInfo(timeStr, clearTitle);
	}
	
	private void setReminderInfo(String msgText, boolean clearTitle) {
		TextView msgTextView = (TextView)findViewById(R.id.notification_reminder_info);
		msgTextView.setText(msgText);
		
		// An empty string hides the view instead of leaving a blank gap.
		if (msgText.equals("")) {
			msgTextView.setVisibility(View.GONE);
		} else {
			msgTextView.setVisibility(View.VISIBLE);
		}
		
		// Only when clearTitle is true is the list fragment's title blanked.
		if (clearTitle) {
			prescriptionList.setTitle("");
		}
	}

	private void showPharmacyFragment(CsPharmacy pharmacy) {
		PharmacyInfoFragment pharmacyFragment = new PharmacyInfoFragment();
		Bundle args = new Bundle();
		args.putSerializable("Pharmacy", pharmacy);
		pharmacyFragment.setArguments(args);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		ft.replace(R.id.notificationActivity_pharmacyFrame, pharmacyFragment);
		// The pharmacy load can finish after the activity state is saved. In that case plain
		// commit() would throw IllegalStateException, while this call does not.
		ft.commitAllowingStateLoss();
	}
}
