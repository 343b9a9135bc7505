/*
 * Shows a prescription's drug name, its Rx number after the overridable RxNum label and, when
 * present, its directions. newInstance stores the prescription in the fragment's arguments, and
 * onCreateView reads it back from there, so the data survives when the system recreates the
 * fragment.
 */
package com.zaltefen.cyberscript.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.CPrescription;
import com.yalehealth.cyberscript.R;

/**
 * Read-only prescription header: drug name, Rx number and directions.
 */
public class PrescriptionInfoFragment extends Fragment {

    /**
     * The system needs the empty public constructor to recreate the fragment; create new ones
     * through newInstance so the arguments are set.
     */
    public PrescriptionInfoFragment() {

    }

    public static PrescriptionInfoFragment newInstance(CPrescription prescription) {
        PrescriptionInfoFragment fragment = new PrescriptionInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable("Prescription", prescription);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.prescription_info_fragment, container, false);
        CPrescription prescription = (CPrescription) getArguments().getSerializable("Prescription");

        ((TextView) rootView.findViewById(R.id.prescriptionInfo_drugName)).setText(prescription.DrugName);
        ((TextView) rootView.findViewById(R.id.prescriptionInfo_rxNumber)).setText(
                base.MsgOvr.getString(getActivity(), R.string.RxNum) + " " + prescription.RxNumber);

        TextView directions = (TextView) rootView.findViewById(R.id.prescriptionInfo_directions);
        // Null or empty directions are hidden with GONE, so the line takes no space in the layout.
        if (prescription.Directions != null && prescription.Directions.length() != 0) {
            directions.setText(prescription.Directions);
        } else {
            directions.setVisibility(View.GONE);
        }

        return rootView;
    }
}
