/*
 * Fills a pharmacy card from the fragment's arguments: a CsPharmacy under "Pharmacy" is required
 * and a "Title" string is optional. The phone number is formatted by base.FormatPhoneNum. Today's
 * hours come from PharmacyHoursFormatter, using the host activity.
 */
package com.zaltefen.cyberscript.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CsPharmacy;
import com.zaltefen.cyberscript.models.PharmacyHoursFormatter;
import com.yalehealth.cyberscript.R;

/**
 * Shows the "Pharmacy" argument's name, address, phone and today's hours, under the optional
 * "Title" (bold unless "BoldTitle" is false).
 */
public class PharmacyInfoFragment extends Fragment {

    public PharmacyInfoFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pharmacy_info_fragment, container, false);

        Bundle args = getArguments();
        // Arguments holding "Pharmacy" must be set by whoever creates the fragment before its view
        // is built.
        CsPharmacy pharmacy = (CsPharmacy) args.getSerializable("Pharmacy");

        TextView title = (TextView) rootView.findViewById(R.id.pharmacyInfo_title);
        String titleText = args.getString("Title");
        // The title view is changed only when a title is given. BoldTitle defaults to true when it
        // is absent.
        if (titleText != null) {
            title.setText(titleText);
            title.setTypeface(null, args.getBoolean("BoldTitle", true) ? Typeface.BOLD : Typeface.NORMAL);
            title.setVisibility(View.VISIBLE);
        }

        ((TextView) rootView.findViewById(R.id.pharmacyInfo_name)).setText(pharmacy.toDisplayName());
        ((TextView) rootView.findViewById(R.id.pharmacyInfo_address)).setText(pharmacy.Address);
        ((TextView) rootView.findViewById(R.id.pharmacyInfo_cityState)).setText(pharmacy.City + ", " + pharmacy.State);
        ((TextView) rootView.findViewById(R.id.pharmacyInfo_phone)).setText(base.FormatPhoneNum(pharmacy.PhoneNum));
        ((TextView) rootView.findViewById(R.id.pharmacyInfo_hours)).setText(new PharmacyHoursFormatter(pharmacy).todaysHours(getActivity()));

        return rootView;
    }
}
