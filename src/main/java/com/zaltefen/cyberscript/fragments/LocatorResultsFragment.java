/*
 * Lists the pharmacies that the host LocatorBaseActivity fetches and hands the one the user picks
 * back to that activity. Each onStart requests up to base.params.maxStoresExpected pharmacies. The
 * callback flattens each pharmacy into a row map kept in pharmacyRows, which serves both as the
 * adapter's data and as the source selectPharmacy reads from. The LocatorContext argument picks
 * the row layout and hides the home button when the flow began at registration.
 */
package com.zaltefen.cyberscript.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltefen.cyberscript.activities.LocatorBaseActivity;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.adapters.SpecialAdapter;
import com.zaltefen.cyberscript.models.LocatorPharmacy;
import com.zaltefen.cyberscript.models.ResponseError;
import com.zaltefen.cyberscript.networking.XMLRequestMgr;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocatorResultsFragment extends Fragment {
    private View rootView;
    private LocatorBaseActivity activity;
    private String locatorContext = "";
    /**
     * Row maps keyed by Number, Name, Address, City, State, Citystate, Phone, FmtPhone and SplSvc;
     * list positions match the ListView rows because the adapter is built on this same list.
     */
    private List<HashMap<String,String>> pharmacyRows = new ArrayList<>();

    public LocatorResultsFragment() {

    }

    /**
     * Row button handler: the row's position in the list picks its pharmacy, since pharmacies may
     * share a location name.
     */
    public void SelectPharmacyBtnHandler(View currentView) {
        ListView pharmacyList = (ListView) this.rootView.findViewById(R.id.locatorResults_locationList);
        // getPositionForView maps the tapped button to its row index, e.g. 2 for the third row;
        // the index is valid only while pharmacyRows still matches the list the adapter shows.
        String pharmNo = pharmacyRows.get(pharmacyList.getPositionForView(currentView)).get("Number");
        selectPharmacy(pharmNo);
    }
        
    private void selectPharmacy(String pharmNo) {
        HashMap<String,String> pharmacyMap = null;
        int i;
        // Matches the first row holding pharmNo as any of its values, not only under Number.
        for(i = 0; i < pharmacyRows.size(); i++) {
            pharmacyMap = pharmacyRows.get(i);
            if(pharmacyMap.containsValue(pharmNo)) {
                break;
            }        
        }
        // pharmacyMap stays null only when there are no rows.
        if(pharmacyMap == null) {
            return;
        }
        
        // Only the fields kept in the row map are copied onto the new pharmacy; Nameplate receives
        // the display name that came from getLocationName.
        LocatorPharmacy pharmacy = new LocatorPharmacy();
        pharmacy.PharmNo = pharmacyMap.get("Number");
        pharmacy.Address = pharmacyMap.get("Address");
        pharmacy.City = pharmacyMap.get("City");
        pharmacy.State = pharmacyMap.get("State");
        pharmacy.Phone = pharmacyMap.get("Phone");
        pharmacy.Nameplate = pharmacyMap.get("Name");
        activity.submitPharmacy(pharmacy);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (LocatorBaseActivity)getActivity();

        this.rootView = inflateView(inflater, container);

        /*Gets the context of whether locator was selected on main menu or registration, for the back home button*/
        Bundle args = getArguments();
        // getString returns null when the key is absent, which the check below allows for.
        this.locatorContext = args.getString("LocatorContext");

        Button backHomeBtn =(Button) rootView.findViewById(R.id.locatorResults_homeBtn); 
        backHomeBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View myButton)
            {
                onHomeClick();
            }
        });
        // The home button stays visible for every context except Registration.
        if(locatorContext!=null)
        {
            if (locatorContext.equals("Registration"))
            {
                backHomeBtn.setVisibility(Button.GONE);
            }
        }
        
        return this.rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fetch repeats on each start, so returning to this screen reloads the list.
        activity.getPharmacies(base.params.maxStoresExpected, new XMLRequestMgr.LocatorCallback() {
            @Override
            public void setPharmacies(List<LocatorPharmacy> pharmacies, ResponseError err) {
                // The answer may arrive after the view is gone, in which case it is ignored; an
                // error leaves the list as it was.
                if(!isVisible()) {
                    return;
                }    

                if(err != null) {
                    return;
                }
                
                showPharmacies(pharmacies);
            }
        });
    }
    
    private void onHomeClick() {
        this.returnToMenu();
    }
    private void returnToMenu() {
        activity.goToMainMenu();
    }

    private void showPharmacies(List<LocatorPharmacy> pharmacies) {
        if(!this.isVisible()) {
            return;
        }

        final ListView pharmacyList = (ListView) this.rootView.findViewById(R.id.locatorResults_locationList);

        // The rows kept in fields are rebuilt from this response on each onStart.
        this.pharmacyRows.clear();
        for(LocatorPharmacy pharmacy : pharmacies) {
            HashMap<String,String> pharmacyRow = new HashMap<>();
            pharmacyRow.put("Number",pharmacy.PharmNo);
            pharmacyRow.put("Name", pharmacy.getLocationName());
            pharmacyRow.put("Address", pharmacy.Address);
            pharmacyRow.put("City", pharmacy.City);
            pharmacyRow.put("State", pharmacy.State);
            pharmacyRow.put("Citystate", pharmacy.City + ", " + pharmacy.State + " " + pharmacy.Zip);
            pharmacyRow.put("Phone", pharmacy.Phone);
            pharmacyRow.put("FmtPhone", base.FormatPhoneNum(pharmacy.Phone));
            pharmacyRow.put("SplSvc", pharmacy.SpecialitySvc);
            this.pharmacyRows.add(pharmacyRow);
        }

        TextView InfoLabel = (TextView) this.rootView.findViewById(R.id.locatorResults_infoLabel);
        String LocatorInfoMessage = base.MsgOvr.getString(this.getActivity(), R.string.R32010);
        // The message template carries the placeholder STORECNT, which is replaced with the count,
        // e.g. 12 pharmacies turn it into 12; replaceAll treats its first argument as a regex, and
        // these plain letters match literally.
        LocatorInfoMessage = LocatorInfoMessage.replaceAll("STORECNT", Integer.toString(pharmacies.size()));
        InfoLabel.setText(LocatorInfoMessage);

        SpecialAdapter adapter;
        // The Locator context uses the pharmacyrow layout; every other context uses
        // pharmacyrowselect with its own cell ids, fed the same five keys in the same order.
        if(locatorContext.equals("Locator"))
        {
            adapter = new SpecialAdapter(this.getActivity(),pharmacyRows, R.layout.pharmacyrow,
                    new String[] {"Name","Address","Citystate","FmtPhone","SplSvc"},
                    new int[] {R.id.PharmacyNumber_CELL, R.id.Address_CELL, R.id.CityState_CELL, R.id.Phone_CELL, R.id.SpecialitySvc});
        }
        else
        {
            adapter = new SpecialAdapter(this.getActivity(),pharmacyRows, R.layout.pharmacyrowselect,
                    new String[] {"Name","Address","Citystate","FmtPhone","SplSvc"},
                    new int[] {R.id.PharmacyNumberSel_CELL, R.id.AddressSel_CELL, R.id.CityStateSel_CELL, R.id.PhoneSel_CELL, R.id.SpecialitySvcSel});
        }
        pharmacyList.setAdapter(adapter);
    }

    private View inflateView(LayoutInflater inflater, ViewGroup container) {
        View inflatedView = inflater.inflate(R.layout.locator_results_fragment, container, false);

        Button BackHomeButton = (Button) inflatedView.findViewById(R.id.locatorResults_homeBtn);
        // The home button background comes from the image manager under the key bigbutton.
        BackHomeButton.setBackgroundDrawable(base.imageMgr.lookup("bigbutton"));

        return inflatedView;
    }
}
