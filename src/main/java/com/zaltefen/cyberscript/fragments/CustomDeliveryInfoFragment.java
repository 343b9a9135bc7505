/*
 * Shows how an order will be fulfilled, built entirely from the fragment's arguments Type,
 * MethodName and PhoneNumber. Type picks the heading, getMethodDetail turns MethodName into a
 * description, and an optional phone number fills a questions panel whose button opens the dialer.
 */
package com.zaltefen.cyberscript.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltefen.cyberscript.activities.base;
import com.yalehealth.cyberscript.R;

/**
 * Arguments must be set before the fragment is displayed, because onCreateView reads them
 * directly.
 */
public class CustomDeliveryInfoFragment extends Fragment {

    /**
     * Recognised values of the Type argument; any other non-null value selects the pick-up
     * heading.
     */
    public static final String TYPE_DELIVERY = "Delivery";
    public static final String TYPE_MAIL = "Mail";

    public View contentView;

    public CustomDeliveryInfoFragment() {}

    /**
     * Case-insensitive lookup from the codes CDM1 to CDM8 to their resource text; for example,
     * "cdm3" gives the CDM3 string. Any other name is returned unchanged and shown as is.
     */
    public final String getMethodDetail (String methodName) {

        String methodDetail = "";
        FragmentActivity context = getActivity();

        if (methodName.equalsIgnoreCase("CDM1"))
            methodDetail = base.MsgOvr.getString(context, R.string.CDM1);
        else if (methodName.equalsIgnoreCase("CDM2"))
            methodDetail = base.MsgOvr.getString(context, R.string.CDM2);
        else if (methodName.equalsIgnoreCase("CDM3"))
            methodDetail = base.MsgOvr.getString(context, R.string.CDM3);
        else if (methodName.equalsIgnoreCase("CDM4"))
            methodDetail = base.MsgOvr.getString(context, R.string.CDM4);
        else if (methodName.equalsIgnoreCase("CDM5"))
            methodDetail = base.MsgOvr.getString(context, R.string.CDM5);
        else if (methodName.equalsIgnoreCase("CDM6"))
            methodDetail = base.MsgOvr.getString(context, R.string.CDM6);
        else if (methodName.equalsIgnoreCase("CDM7"))
            methodDetail = base.MsgOvr.getString(context, R.string.CDM7);
        else if (methodName.equalsIgnoreCase("CDM8"))
            methodDetail = base.MsgOvr.getString(context, R.string.CDM8);
        else
            methodDetail = methodName;

        return methodDetail;
    }

    /*
     * Creates an action based off of the phone button.
     */
    public void handlePhoneBtn(String phoneNumber) {
        String uri = "tel:" + phoneNumber;
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user, so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.custom_delivery_info_fragment, container, false);

        final Bundle args = getArguments();
        String type = args.getString("Type");
        String methodName = args.getString("MethodName");
        // Declared final so the click listener below can capture it.
        final String phoneNumber = args.getString("PhoneNumber");

        TextView deliveryTypeLabel = (TextView) contentView.findViewById(R.id.customDeliveryInfo_deliveryMethodTypeLabel);
        TextView methodDetailLabel = (TextView) contentView.findViewById(R.id.customDeliveryInfo_deliveryMethodDetailLabel);

        TextView phoneNumberLabel = (TextView) contentView.findViewById(R.id.customDeliveryInfo_questionsPhoneNumber);
        ImageButton phoneBtn = (ImageButton) contentView.findViewById(R.id.customDeliveryInfo_phoneBtn);
        RelativeLayout questionsLayout = (RelativeLayout) contentView.findViewById(R.id.customDeliveryInfo_questionsLayout);

        // Set text for different objects
        switch (type) {
            case TYPE_DELIVERY:
                deliveryTypeLabel.setText(base.MsgOvr.getString(getActivity(), R.string.DeliverTo));
                break;
            case  TYPE_MAIL:
                deliveryTypeLabel.setText(base.MsgOvr.getString(getActivity(), R.string.ShipTo));
                break;
            default:
                deliveryTypeLabel.setText(base.MsgOvr.getString(getActivity(), R.string.PickUpAt));
                break;
        }
        methodDetailLabel.setText(getMethodDetail(methodName));

        // Only show questions panel if phone number was supplied
        if (phoneNumber != null) {
            phoneNumberLabel.setText(phoneNumber);
            phoneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handlePhoneBtn(phoneNumber);
                }
            });
        } else {
            // GONE also removes the panel's space from the layout, not just its contents.
            questionsLayout.setVisibility(RelativeLayout.GONE);
        }

        return contentView;
    }
}
