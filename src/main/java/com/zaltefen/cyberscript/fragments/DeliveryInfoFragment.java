/*
 * Builds a read-only summary screen from the fragment's arguments, all read once in onCreateView.
 * The type chooses the shipping label. The serialized address and card fill the shipping and
 * billing text, or fall back to "on file" messages when absent. An optional phone number fills a
 * questions section whose button opens the dialer.
 */
package com.zaltefen.cyberscript.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.Address;
import com.zaltefen.cyberscript.models.CreditCard;
import com.yalehealth.cyberscript.R;

/**
 * Fragment used to display information about the user's delivery type, address, and credit card info
 */
public class DeliveryInfoFragment extends Fragment {

	/**
	 * The "Type" argument is compared only against TYPE_DELIVERY. Any other value, including null
	 * or TYPE_MAIL, gets the ship-to label.
	 */
	public static final String TYPE_DELIVERY = "Delivery";
	public static final String TYPE_MAIL = "Mail";

	public View rootView;

	public void handlePhoneBtn(String phoneNumber) {
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
		// no call permission is needed.
		Uri uri = Uri.parse("tel:" + phoneNumber);

		Intent iCall = new Intent(Intent.ACTION_DIAL, uri);

		startActivity(iCall);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.delivery_info_fragment, container,
				false);

		// The fragment must be created with an arguments bundle; with none, b is null and the
		// first getString throws.
		Bundle b = getArguments();

		// the type in the bundle could be "Delivery" or "Mail"
		String type = b.getString("Type");
		final Address ship = (Address) b.getSerializable("ShippingAddress");
		CreditCard bill = (CreditCard) b.getSerializable("BillingCard");

		final String phoneNumber = b.getString("PhoneNumber");

		TextView shipLabel = rootView
				.findViewById(R.id.deliveryInfo_shippingLabel);
		TextView shipInfo = rootView.findViewById(R.id.deliveryInfo_shippingInfo);
		TextView billInfo = rootView.findViewById(R.id.deliveryInfo_billingInfo);

		final TextView questionPhoneNumber = rootView
				.findViewById(R.id.deliveryInfo_questionsPhoneNumber);

		RelativeLayout questionsLayout = rootView
				.findViewById(R.id.deliveryInfo_questionsLayout);

		// The comparison is case-sensitive: a type of "delivery" in lower case still shows the
		// ship-to label.
		if (type == null || !type.equals(TYPE_DELIVERY))
			shipLabel.setText(base.MsgOvr.getString(getActivity(), R.string.ShipTo));
		else
			shipLabel.setText(base.MsgOvr.getString(getActivity(), R.string.DeliverTo));

		if (ship != null)
			shipInfo.setText(ship.toLabel());
		else
			shipInfo.setText(base.MsgOvr.getString(getActivity(), R.string.ShipToOnFile));

		if (bill != null)
			billInfo.setText(bill.toTitle());
		else
			billInfo.setText(base.MsgOvr.getString(getActivity(), R.string.BillToOnFile));

		// With no phone number, the whole questions layout is hidden and the phone button never
		// gets a listener. The number is final so the click listener can capture it.
		if (phoneNumber != null){
			questionPhoneNumber.setText(phoneNumber);

			ImageButton phoneBtn = rootView
					.findViewById(R.id.deliveryInfo_phoneBtn);

			phoneBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handlePhoneBtn(phoneNumber);
				}
			});
		}
		else{
			questionsLayout.setVisibility(View.GONE);
		}

		return rootView;
	}

}
