/*
 * Shows the refill status of the prescriptions chosen on the previous screen and builds
 * RefillRequest from them. onCreate reads the selection from the intent, disables submit, and asks
 * RxLookupSvc for refill status. A successful lookup stores the billing manager, pick-up time and
 * pharmacy in shared state, fills the card list, and enables submit if anything can be refilled.
 * Submit then opens OrderDetail for pick-up orders, or GetBillingInfo for every other method.
 */
package com.zaltefen.cyberscript.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltefen.cyberscript.BillingMgr;
import com.zaltefen.cyberscript.adapters.StatusListAdapter;
import com.zaltefen.cyberscript.fragments.CardListFragment;
import com.zaltefen.cyberscript.models.CPrescription;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.zaltefen.cyberscript.services.RxLookupSvc;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OrderDetailList extends base {

	/**
	 * Intent extra key under which the caller passes the selected prescriptions as a serializable
	 * list.
	 */
	public static final String RX_KEY = "SelectedPrescriptions";

	/**
	 * Lets the lookup callbacks reach the instance's list builder.
	 */
	public static void showRefillStatusFor(OrderDetailList orderDetailList, List statusList, String errorDescription) {
		orderDetailList.showStatusList(statusList, errorDescription);
	}

	public void SubmitBtnHandler(View v) {
		if (Delivery_Method.equals(DELIVERY_TYPE_PICKUP) || Delivery_Method.equals(DELIVERY_TYPE_OUTSIDE_PICKUP)) {
			Intent i = new Intent(this, OrderDetail.class);
			OrderDetailList.this.startActivity(i);
		} else {
			Intent i = new Intent(this, GetBillingInfo.class);
			OrderDetailList.this.startActivity(i);
		}
	}
	
	public final void setupLayout() {
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.orderdetaillist, null);
		v.setBackgroundDrawable(imageMgr.lookup("background"));
		setContentView(v);
		
		ImageView logo = (ImageView) findViewById(R.id.aislogo_orderReview);
		logo.setImageDrawable(imageMgr.lookup("aislogo"));
		
		Button submit = (Button) findViewById(R.id.SubmitBtn);
		submit.setBackgroundDrawable(imageMgr.lookup("buttonback2"));

		// Same test OrderDetail.onCreate uses to submit without showing its screen, so the button
		// gets a different label for that case.
		if (! Delivery_Method.equals(DELIVERY_TYPE_PICKUP) && ! Delivery_Method.equals(DELIVERY_TYPE_OUTSIDE_PICKUP)
			&& ! params.customer_message.equalsIgnoreCase("ON")
			&& ! params.always_show_callback_phone.equalsIgnoreCase("ON")
			&& ! (RefillRequest.getNumOutsideXfer() != 0 && params.callback_phone.equalsIgnoreCase("ON"))
			&& params.skipAllMailAndBillingInfo) {
			submit.setText(MsgOvr.getString(this, R.string.R40011));
		}

		Calendar cal = Calendar.getInstance();
		TextView footer = (TextView) findViewById(R.id.OrderReviewFooter);
		footer.setText(MsgOvr.getString(this, R.string.CyberScriptFooter).replace("[YEAR]", String.valueOf(cal.get(Calendar.YEAR))));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupLayout();

		Intent intent = getIntent();
		List<CPrescription> selectedPrescriptions;
		// A failed cast falls back to an empty list.
		try	{
			selectedPrescriptions = (List<CPrescription>) intent.getSerializableExtra(RX_KEY);
		} catch(Exception e) {
			selectedPrescriptions = new ArrayList<>();
		}
		
		Button submit = (Button) findViewById(R.id.SubmitBtn);
		// Stays disabled until buildRefillRequest finds at least one prescription that can be
		// refilled.
		submit.setEnabled(false);

		RxLookupSvc rxLookupSvc = new RxLookupSvc(this);
		rxLookupSvc.lookupRxRefillsForUser(PickUpPharmacy, selectedPrescriptions, user.getUsername(), new RxLookupSvc.RxRefillLookupCallback() {
			@Override
			public void onSuccess(List<CPrescription> result, CsPharmacy selectedPharmacy, BillingMgr b) {
				// Results for a stopped activity are ignored before any shared state is changed.
				if ( ! isActivityRunning ) return;

				base.billingMgr = b;
				// Pickup_Time is set here for OrderDetail, which parses and shows it later.
				base.Pickup_Time = selectedPharmacy.PickUpTime;
				PickUpPharmacy = selectedPharmacy;
				showRefillStatusFor(OrderDetailList.this, result, null);
			}

			@Override
			public void onError(String errorDescription) {
				if ( ! isActivityRunning ) return;

				showRefillStatusFor(OrderDetailList.this, null, errorDescription);
			}
		});
	}

	/**
	 * On error only the title changes, so the list stays empty and submit stays disabled.
	 */
	public final void showStatusList(List<CPrescription> statusList, String errorDescription) {
		CardListFragment fragment = (CardListFragment) getSupportFragmentManager().findFragmentById(R.id.orderDetailList_statusList);
		if (errorDescription != null) {
             fragment.setTitle(MsgOvr.getString(this, R.string.R10006));
		} else {
			fragment.buildList(new StatusListAdapter(OrderDetailList.this, statusList, "Refill"));
			// build refill request and enable button
			buildRefillRequest(statusList);
		}
	}
	
	/**
	 * The request is cleared first so earlier lookups leave nothing behind. Status X, N or Y is
	 * added as a doctor-call prescription, K or G as refillable, and any other status is skipped.
	 * matches needs the whole string, so "K" is counted but "KG" is not. Submit is enabled only
	 * when at least one prescription was added.
	 */
	public final void buildRefillRequest(List<CPrescription> result) {
		RefillRequest.clearPrescriptions();
		List<CPrescription> refillablePrescriptions = new ArrayList<>();
		for (CPrescription p : result) {
			if (p.Status.matches("[XNY]")) {
				RefillRequest.addDocCallPrescriptionNum(p.RxNumber);
				refillablePrescriptions.add(p);
			} else if (p.Status.matches("[KG]")) {
				RefillRequest.addRefillablePrescriptionNum(p.RxNumber);
				refillablePrescriptions.add(p);
			}
		}
		if(!refillablePrescriptions.isEmpty()) {
			Button submit = (Button) findViewById(R.id.SubmitBtn);
			submit.setEnabled(true);
		}
	}
}
