/*
 * Runs the final review screen for a refill order and submits it. onCreate either sends a delivery
 * refill at once and finishes, when the screen would have nothing to collect, or inflates the
 * layout and binds the views. onResume then sets which fields are visible and fills the pick-up or
 * delivery panel. setupLayout, bindViews and refreshOrderDetails must run in that order, because
 * the later steps use views found by the earlier ones. The submit button sends RefillRequest
 * through XMLRequestMgr. Its callback either re-enables the button on error or builds confirmation
 * text and starts OrderConfirmation.
 */
package com.zaltefen.cyberscript.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.zaltefen.cyberscript.Validator;
import com.zaltefen.cyberscript.fragments.CustomDeliveryInfoFragment;
import com.zaltefen.cyberscript.fragments.DeliveryInfoFragment;
import com.zaltefen.cyberscript.fragments.PharmacyInfoFragment;
import com.zaltefen.cyberscript.models.Address;
import com.zaltefen.cyberscript.models.CreditCard;
import com.zaltefen.cyberscript.models.CsDelivery;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.zaltefen.cyberscript.models.RefillResponse;
import com.zaltefen.cyberscript.models.ResponseError;
import com.zaltefen.cyberscript.networking.XMLRequestMgr;
import com.yalehealth.cyberscript.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class OrderDetail extends base {

	/**
	 * These view fields are assigned in bindViews and stay null until it has run, so
	 * configureFieldVisibility and showPickupTime depend on it.
	 */
	public Button changePickUpButton;
	public TextView  pickUpTimeMessage;
	public TextView callbackLabel;
	public EditText pharmacyMessageBox;
	public EditText callbackField;

	/**
	 * Set when a request is sent and cleared only in the error callbacks, so repeated taps while a
	 * request is in flight are ignored. After a success it stays true.
	 */
	public boolean submitting = false;
	/**
	 * True only when onCreate submits on its own. It lets the delivery callback go on to the
	 * confirmation screen even though finish() has already been called on this activity.
	 */
	public boolean autoSubmit = false;

	/**
	 * These static forwarders let the anonymous refill callbacks reach the confirmation builders
	 * on this instance.
	 */
	public static void showReadyConfirmationFor(OrderDetail orderDetail, RefillResponse refillResponse) {
		orderDetail.showReadyConfirmation(refillResponse);
	}

	public static void showDeliveryConfirmationFor(OrderDetail orderDetail, RefillResponse refillResponse) {
		orderDetail.showDeliveryConfirmation(refillResponse);
	}

	/**
	 * onResume calls refreshOrderDetails again when this screen comes back, so the pick-up label
	 * is rebuilt from Pickup_Time after ChoosePickUpTime closes.
	 */
	public void ChangePickUpTimeBtnHandler(View v) {
		Intent intent = new Intent(this, ChoosePickUpTime.class);
		intent.putExtra("Contact_Via", Contact_Via);
		startActivity(intent);
	}

	public void SubmitOrdBtnHandler(View v) {

		String callbackValue = callbackField.getText().toString();
		// The phone check runs before the submitting guard, so an invalid number shows a toast
		// without locking further taps. A hidden callback field is not checked.
		if (callbackField.getVisibility() == View.VISIBLE && ! Validator.validatePhoneNum(callbackValue)) {
			Toast.makeText(this, MsgOvr.getString(this, R.string.InvalidCallback), Toast.LENGTH_LONG).show();
			return;
		}

		// Duplicate taps stop here while a request is pending.
		if (submitting) return;
		submitting = true;

		// When the message box is hidden this is empty, because configureFieldVisibility clears
		// its text.
		SpecialInstr = pharmacyMessageBox.getText().toString();

		// A visible callback number is saved to the user profile and sent. A hidden one blanks
		// Customer_Callback so that an earlier value is not sent.
		if (callbackField.getVisibility() == View.VISIBLE) {
			user.setCallbackPhone(callbackValue);
			Customer_Callback = callbackValue;
		} else {
			Customer_Callback = "";
		}

		// Both pick-up types use the pick-up confirmation. Every other delivery method goes
		// through the delivery or mail path.
		if (Delivery_Method.equals(DELIVERY_TYPE_PICKUP) || Delivery_Method.equals(DELIVERY_TYPE_OUTSIDE_PICKUP)) {
			submitPickupRefill();
		} else {
			submitDeliveryRefill();
		}

	}

	/**
	 * Unlike the pickup path, this can run from onCreate before setupLayout, so the submit button
	 * may not exist yet. That is why it is null-checked here and in the error path.
	 */
	public final void submitDeliveryRefill() {
		final Button submitButton = (Button) findViewById(R.id.SubmitBtn);
		if (submitButton != null) {
			submitButton.setEnabled(false);
		}

		new XMLRequestMgr(this).refillRequest(RefillRequest, new XMLRequestMgr.RefillCallback() {
			@Override
			public void setRefillResponse(RefillResponse response, ResponseError error) {
				// A result that arrives after the activity stops is dropped, except during
				// auto-submit, when this activity has already finished.
				if ( (! isActivityRunning) && ! autoSubmit) return;

				if (error != null) {
					Toast.makeText(getApplicationContext(), error.ErrorText, Toast.LENGTH_LONG).show();
					if (submitButton != null) {
						submitButton.setEnabled(true);
					}
					submitting = false;
				} else {
					showDeliveryConfirmationFor(OrderDetail.this, response);
				}
			}
		});
	}

	/**
	 * Unlike the delivery path, this one is reached only from the submit button, so the layout
	 * already exists and the button is used without a null check.
	 */
	public final void submitPickupRefill() {
		final Button submitButton = (Button) findViewById(R.id.SubmitBtn);
		submitButton.setEnabled(false);
		new XMLRequestMgr(getApplicationContext()).refillRequest(RefillRequest, new XMLRequestMgr.RefillCallback() {
			@Override
			public void setRefillResponse(RefillResponse response, ResponseError error) {
				// A late result is dropped. submitting then stays true, but the activity is no
				// longer running.
				if ( ! isActivityRunning ) return;

				if (error != null) {
					Toast.makeText(getApplicationContext(), error.ErrorText, Toast.LENGTH_LONG).show();
					submitButton.setEnabled(true);
					submitting = false;
				} else {
					showReadyConfirmationFor(OrderDetail.this, response);
				}
			}
		});
	}

	/**
	 * Returns an empty string when READ_PHONE_NUMBERS is not granted, which bindViews then formats
	 * into the callback field. When permission is granted, the SIM line number is returned as the
	 * telephony service reports it.
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"}) // Check permission before getting phone number.
	public final String getDevicePhoneNumber() {
		// Attempt to get the phone number from the device
		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_PHONE_NUMBERS);

		if(permission != PackageManager.PERMISSION_GRANTED) return "";
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyMgr.getLine1Number();

	}

	/**
	 * Used for delivery and mail orders, and for pick-up when skipPickUpTimeMenu is set.
	 */
	public final void hidePickUpViews() {

		// Hide picked up time message
		pickUpTimeMessage.setVisibility(View.GONE);

		// Hide picked up time field
		TextView timeView = (TextView) findViewById(R.id.orderDetails_pickupTime);
		timeView.setVisibility(View.GONE);

		// Hide change pick up button
		changePickUpButton.setVisibility(View.GONE);
	}
	
	/**
	 * An empty Delivery_Method is treated as pick-up. deliveryInfo becomes non-empty only when the
	 * DeliveryList entry at Delivery_Index has a DeliveryInfo that differs from the method code.
	 * If they are equal it stays "", and pick-up shows the standard pharmacy panel.
	 */
	public final void refreshOrderDetails() {
		if (Delivery_Method.equals(""))
			Delivery_Method = DELIVERY_TYPE_PICKUP;

		// Needs the views from bindViews, which is why this runs from onResume after onCreate.
		configureFieldVisibility();

		String deliveryInfo = "";
		if(PickUpPharmacy.DeliveryList != null && PickUpPharmacy.DeliveryList.size() > 0 && Delivery_Index >= 0)
		{
			CsDelivery del = PickUpPharmacy.DeliveryList.get(Delivery_Index);
			if(!Delivery_Method.equals(del.DeliveryInfo)) 
				deliveryInfo = del.DeliveryInfo;
		}
		
		if (Delivery_Method.equals(DELIVERY_TYPE_PICKUP) || Delivery_Method.equals(DELIVERY_TYPE_OUTSIDE_PICKUP)) {
			showPickupInfo(deliveryInfo);
		} else {
			showDeliveryOrMailInfo(deliveryInfo);
		}
	}
	
	/**
	 * The callback field is prefilled from the stored callback phone. If none is stored, the
	 * device's own line number is used.
	 */
	public final void bindViews() {
		
		pickUpTimeMessage = (TextView) findViewById(R.id.PickUpTimeMessage);
		changePickUpButton = (Button)findViewById(R.id.ChangePickUpBtn);
		pharmacyMessageBox = (EditText) findViewById(R.id.PharMsgTextBox);
		callbackField = (EditText) findViewById(R.id.orderDetails_callbackField);

		String callbackPhone = user.getCallbackPhone();
		if (callbackPhone.equals("")) callbackPhone = getDevicePhoneNumber();
		callbackField.setText(FormatPhoneNum(callbackPhone));

		callbackLabel = (TextView) findViewById(R.id.orderDetails_callbackLabel);
		
		// A single-line box keeps the keyboard's Done key in place of Enter, while setLines(2)
		// with horizontal scrolling off lets long text wrap over two lines.
		pharmacyMessageBox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		pharmacyMessageBox.setSingleLine(true);
		pharmacyMessageBox.setLines(2);
		pharmacyMessageBox.setHorizontallyScrolling(false);
		pharmacyMessageBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
		pharmacyMessageBox.setOnEditorActionListener(new OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            // Returning true consumes Done after the keyboard is hidden. Other actions fall
	            // through to the default handling.
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            	hideSoftKeyboard();
	            	return true;
	            }
	            return false;
	        }
	    });
	}
	
	/**
	 * The screen is skinned with drawables looked up by name in imageMgr. The footer's [YEAR]
	 * placeholder is replaced with the current calendar year.
	 */
	public final void setupLayout() {
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.orderdetail, null);
		v.setBackgroundDrawable(imageMgr.lookup("background"));
		setContentView(v);
		
		ImageView logo = (ImageView) findViewById(R.id.aislogo_orderDetail);
		logo.setImageDrawable(imageMgr.lookup("aislogo"));

		((Button)findViewById(R.id.ChangePickUpBtn)).setBackgroundDrawable(imageMgr.lookup("graybutton"));
		((Button)findViewById(R.id.SubmitBtn)).setBackgroundDrawable(imageMgr.lookup("buttonback2"));
		
		Calendar cal = Calendar.getInstance();
		TextView footer = (TextView) findViewById(R.id.OrderReviewFooter);
		footer.setText(MsgOvr.getString(this, R.string.CyberScriptFooter).replace("[YEAR]", String.valueOf(cal.get(Calendar.YEAR))));
	}

	/**
	 * Pickup_Time uses the yyyyMMddHHmm layout. For example, a value for 14:30 on a Tuesday is
	 * shown as "2:30 PM Tue".
	 */
	public final void showPickupTime() {
		String formattedPickupTime = "";
		String dayOfWeek = "";
		Date pickupTimeDate = null;
		// Parser for the stored pick-up time
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		// Convert the incoming time string
		String pickupTimeText = Pickup_Time.trim();
		// An empty or unreadable time leaves the label blank but still visible.
		if (! pickupTimeText.equals("")) {
			// On a parse failure, the trace is printed and the time label stays blank but visible.
			try {
				pickupTimeDate = sdf.parse(pickupTimeText);
				// Format the day of the week
				sdf = new SimpleDateFormat("EEE");
				dayOfWeek = sdf.format(pickupTimeDate);
				// Format the time
				sdf = new SimpleDateFormat("h:mm a");
				formattedPickupTime = sdf.format(pickupTimeDate) + " " + dayOfWeek;
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}

		TextView timeView = (TextView) findViewById(R.id.orderDetails_pickupTime);
		timeView.setText(formattedPickupTime);
		timeView.setVisibility(View.VISIBLE);

		// Show or hide the pick-up and change pick up views depending on config parameters
		pickUpTimeMessage.setText(MsgOvr.getString(this, R.string.ReadyAt));
		pickUpTimeMessage.setVisibility(View.VISIBLE);
		// removePickUpTimeOverride hides the change button, so the shown time cannot be changed
		// here.
		if (params.removePickUpTimeOverride) {
			changePickUpButton.setVisibility(View.GONE);
		} else {
			changePickUpButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The auto-submit test matches configureFieldVisibility: the order is not a pick-up, the
	 * message box is off, the callback field would be hidden, and skipAllMailAndBillingInfo is
	 * set. The same test in OrderDetailList.setupLayout relabels that screen's submit button.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reset on every creation, so a stale true value never lets a later delivery callback skip
		// the running check.
		autoSubmit = false;

		if (! Delivery_Method.equals(DELIVERY_TYPE_PICKUP) && ! Delivery_Method.equals(DELIVERY_TYPE_OUTSIDE_PICKUP)
           && ! params.customer_message.equalsIgnoreCase("ON")
           && ! params.always_show_callback_phone.equalsIgnoreCase("ON")
           && ! (RefillRequest.getNumOutsideXfer() != 0 && params.callback_phone.equalsIgnoreCase("ON"))
		   && params.skipAllMailAndBillingInfo) {
			// finish() does not return, so setupLayout and bindViews still run below while the
			// request is pending.
			autoSubmit = true;
			submitDeliveryRefill();
			finish();
		}

		setupLayout();
		bindViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshOrderDetails();
	}

	/**
	 * Only DELIVERY_TYPE_DELIVERY is shown as delivery. Every other non-pick-up method is shown as
	 * mail.
	 */
	public final void showDeliveryOrMailInfo(String deliveryInfo) {

		if(Delivery_Method.equals(DELIVERY_TYPE_DELIVERY)) {
			String confirmMsg = MsgOvr.getString(this, R.string.DeliveryConfirmationMessage);
			showDeliveryInfo(RefillRequest.getShippingAddress(), RefillRequest.getBillingCard(), confirmMsg, false);
		} else {
			String confirmMsg = MsgOvr.getString(this, R.string.MailConfirmationMessage);
			showDeliveryInfo(RefillRequest.getShippingAddress(), RefillRequest.getBillingCard(), confirmMsg, true);
		}
		hidePickUpViews();
	}

	/**
	 * The message box, when on, is limited to params.MaxSPLen characters. The callback field shows
	 * when always_show_callback_phone is ON, or when the order has outside transfers and
	 * callback_phone is ON.
	 */
	public final void configureFieldVisibility() {

		if(params.customer_message.equalsIgnoreCase("ON")) {
			pharmacyMessageBox.setVisibility(View.VISIBLE);
			InputFilter filters[] = {new InputFilter.LengthFilter(params.MaxSPLen)};
			pharmacyMessageBox.setFilters(filters);
		} else {
			pharmacyMessageBox.setText("");
			pharmacyMessageBox.setVisibility(View.GONE);
		}

		if (params.always_show_callback_phone.equalsIgnoreCase("ON")) {
			callbackField.setVisibility(View.VISIBLE);
			callbackLabel.setVisibility(View.VISIBLE);
		} else if (RefillRequest.getNumOutsideXfer() != 0 && params.callback_phone.equalsIgnoreCase("ON")) {
			callbackField.setVisibility(View.VISIBLE);
			callbackLabel.setVisibility(View.VISIBLE);
		} else {
			callbackField.setVisibility(View.GONE);
			callbackLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * A StatusCode of 0 means success. Any other number gives the "call your pharmacy" text, and a
	 * missing or non-numeric code throws into the catch, which gives the same text.
	 */
	public final void showDeliveryConfirmation(RefillResponse response) {

		String confirmMessage = "";
		String callbackMessage = "";
		String addressMessage = "";

		try	{
			// Integer.parseInt throws on null or non-numeric text, which sends control to the
			// catch below.
			int status = Integer.parseInt(response.StatusCode);
			if (status == 0)
			{
				// Set the confirmation message
				if(Shipping_Address_On_File.equals("1"))
				{
					if(Delivery_Method.equals("D"))
					{
						confirmMessage = MsgOvr.getString(OrderDetail.this,R.string.R12022) + " " + convertInteger(RefillRequest.getNumPrescriptions()) + " " + MsgOvr.getString(OrderDetail.this,R.string.DeliveryConfirmAddressOnFileTxt) + "\n\n";
						callbackMessage = MsgOvr.getString(this, R.string.ThankYouConfirmTxt).replace("COMPANY_NAME", params.CompanyName);
					}
					else
					{
						confirmMessage = MsgOvr.getString(OrderDetail.this,R.string.R12022) + " " + convertInteger(RefillRequest.getNumPrescriptions()) + " " + MsgOvr.getString(OrderDetail.this,R.string.MailConfirmAddressOnFileTxt)+ "\n\n";
						callbackMessage = MsgOvr.getString(this, R.string.ThankYouConfirmTxt).replace("COMPANY_NAME", params.CompanyName);
					}
				}
				else
				{
					// Display the new shipping address
					addressMessage = RefillRequest.getShippingAddress().toLabel();
					if(Delivery_Method.equals("D"))
					{
						confirmMessage = MsgOvr.getString(OrderDetail.this,R.string.R12022) + " " + convertInteger(RefillRequest.getNumPrescriptions()) + " " + MsgOvr.getString(OrderDetail.this,R.string.R12021);
						callbackMessage = MsgOvr.getString(this, R.string.ThankYouConfirmTxt).replace("COMPANY_NAME", params.CompanyName);
					}
					else
					{
						confirmMessage = MsgOvr.getString(OrderDetail.this,R.string.R12022) + " " + convertInteger(RefillRequest.getNumPrescriptions()) + " " + MsgOvr.getString(OrderDetail.this,R.string.R12020);
						callbackMessage = MsgOvr.getString(this, R.string.ThankYouConfirmTxt).replace("COMPANY_NAME", params.CompanyName);
					}
				}
			}
			else
			{
				confirmMessage = MsgOvr.getString(this, R.string.R12025) + " " + FormatPhoneNum(PickUpPharmacy.PhoneNum) +".";
			}
		}
		catch (Exception e)
		{
			// On any error, show the pharmacy phone number
			CsPharmacy phar = PickUpPharmacy;
			// Falls back to the user's own pharmacy when no pick-up pharmacy is set, so the
			// message still has a phone number.
			if(phar == null)
				phar = user.getPharmacy();
			confirmMessage = MsgOvr.getString(this, R.string.R12025) + " " + FormatPhoneNum(phar.PhoneNum) +".";
		}
		// OrderConfirmation always gets all three extras. Unused ones are empty strings.
		Intent i = new Intent(this, OrderConfirmation.class);
		i.putExtra("ConfirmMessage", confirmMessage);
		i.putExtra("AddressMessage", addressMessage);
		i.putExtra("ThankYouMessage", callbackMessage);
		OrderDetail.this.startActivity(i);
	}

	public final void showPickupInfo(String deliveryInfo) {
		if (params.skipPickUpTimeMenu) {
			hidePickUpViews();
		} else {
			showPickupTime();
		}
		
		if("".equals(deliveryInfo))
			showPharmacyInfo(PickUpPharmacy);
		else
			showCustomDeliveryInfo(MsgOvr.getString(this, R.string.PickupConfirmationMessage), DELIVERY_TYPE_PICKUP, deliveryInfo);
	}

	/**
	 * Pickup_Time is parsed before the status is checked. An empty or unreadable time therefore
	 * sends even a successful response to the catch, and the call-pharmacy message is shown.
	 */
	public final void showReadyConfirmation(RefillResponse response) {

		String confirmationMessage = "";
		try {
			SimpleDateFormat sdfPickupDateTime = new SimpleDateFormat("yyyyMMddHHmm");
			Date pickupDT = sdfPickupDateTime.parse(Pickup_Time.trim());
			
			SimpleDateFormat sdfOrderReadyAt = new SimpleDateFormat("h:mm a");
			String orderReadyAt = sdfOrderReadyAt.format(pickupDT);
			orderReadyAt = MsgOvr.getString(this, R.string.R38003) + " " + orderReadyAt;
			
			SimpleDateFormat sdfPickupDate = new SimpleDateFormat("EEEE, MMMM d, yyyy");
			String pickupDate = sdfPickupDate.format(pickupDT);

			int status = Integer.parseInt(response.StatusCode);
			if (status == 0) {
				confirmationMessage = MsgOvr.getString(this, R.string.R17005) + " " + Integer.toString(RefillRequest.getNumPrescriptions());
				// With skipPickUpTimeMenu set, the date and ready time are left out, because the
				// user never chose them.
				if(params.skipPickUpTimeMenu)
				{
					confirmationMessage += " " + MsgOvr.getString(this, R.string.R17007);
				}
				else
				{
					confirmationMessage += " " + MsgOvr.getString(this, R.string.R17006) + " " + pickupDate + " " + orderReadyAt + ". ";
				}
				
				// Contact_Via "N" with no outside transfers adds extra text. Orders that include
				// any doctor-call prescriptions get the doctor-call wording, and the rest get the
				// standard wording.
				if(Contact_Via.equals("N") && RefillRequest.getNumOutsideXfer() == 0)
				{				
					if (RefillRequest.getNumDoctorCall() > 0) 
					{
						confirmationMessage += " " + MsgOvr.getString(this, R.string.R21006) + " " + MsgOvr.getString(this, R.string.R21007) + " " + 
								               MsgOvr.getString(this, R.string.Cyberscript) + " " + MsgOvr.getString(this, R.string.R21009) + " " + 
				                               MsgOvr.getString(this, R.string.R21019);
					} 
					else 
					{
						confirmationMessage += " " + MsgOvr.getString(this, R.string.R21003) + " " + 
								               MsgOvr.getString(this, R.string.Cyberscript) + " " + MsgOvr.getString(this, R.string.R21005);
					}
				}
			} else {
				confirmationMessage = MsgOvr.getString(this, R.string.R12025) + " " + FormatPhoneNum(PickUpPharmacy.PhoneNum) +".";
			}
		} catch (Exception e) {
			confirmationMessage = MsgOvr.getString(this, R.string.R12025) + " " + FormatPhoneNum(PickUpPharmacy.PhoneNum) +".";
		}
		Intent i = new Intent(this, OrderConfirmation.class);
		i.putExtra("ConfirmMessage", confirmationMessage);
		i.putExtra("AddressMessage", "");
		i.putExtra("ThankYouMessage", "");
		OrderDetail.this.startActivity(i);
	}

	/**
	 * The phone number comes from the user's pharmacy, not PickUpPharmacy.
	 */
	public final void showCustomDeliveryInfo(String confirmMsg, String type, String methodName)
	{
		TextView hdr = (TextView)findViewById(R.id.orderDetails_orderTitle);
		hdr.setText(confirmMsg); 	
		
		Fragment newFragment = new CustomDeliveryInfoFragment();
		Bundle args = new Bundle();
		args.putString("Type", type);
		args.putString("MethodName", methodName);
		args.putString("PhoneNumber", FormatPhoneNum(user.getPharmacy().PhoneNum));
		newFragment.setArguments(args);

		replaceDeliveryFragment(newFragment);
	}

	/**
	 * isMail selects the "Mail" or "Delivery" type that is passed to the fragment.
	 */
	public final void showDeliveryInfo(Address shippingAddress, CreditCard billingCard, String confirmMsg, boolean isMail)
	{
		TextView hdr = (TextView)findViewById(R.id.orderDetails_orderTitle);
		hdr.setText(confirmMsg);

		Fragment newFragment = new DeliveryInfoFragment();
		Bundle args = new Bundle();
		if(isMail) {
			args.putString("Type", "Mail");
		} else {
			args.putString("Type", "Delivery");
		}
		args.putSerializable("ShippingAddress", shippingAddress);
		args.putSerializable("BillingCard", billingCard);
		args.putString("PhoneNumber", FormatPhoneNum(user.getPharmacy().PhoneNum));
		newFragment.setArguments(args);

		replaceDeliveryFragment(newFragment);
	}

	/**
	 * commitAllowingStateLoss lets the panel be replaced even after the activity's state has been
	 * saved, without throwing. The change may be lost if that state is later restored.
	 */
	public final void replaceDeliveryFragment(Fragment newFragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.orderDetails_deliveryDetails, newFragment);
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * Used for pick-up when refreshOrderDetails finds no custom delivery text.
	 */
	public final void showPharmacyInfo(CsPharmacy selectedPharmacy) 
	{
		TextView hdr = (TextView)findViewById(R.id.orderDetails_orderTitle);
		hdr.setText(MsgOvr.getString(this, R.string.PickupConfirmationMessage));

		Fragment newFragment = new PharmacyInfoFragment();
		Bundle args = new Bundle();
		args.putSerializable("Pharmacy", selectedPharmacy);
		args.putString("Title", MsgOvr.getString(this, R.string.PickUpAt));
		args.putBoolean("BoldTitle", false);
		newFragment.setArguments(args);

		replaceDeliveryFragment(newFragment);
	}
}
