/*
 * Lets the user pick special services to filter the pharmacy search, then passes the picks to the
 * host LocatorBaseActivity and opens the results. onStart asks the activity for the services. The
 * callback shows them in a list where each tap flips the item's Y/N flag and adds it to or removes
 * it from selectedServices, the list handleSubmit sends.
 */
package com.zaltefen.cyberscript.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zaltefen.cyberscript.activities.LocatorBaseActivity;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.adapters.SplServiceCustomAdapter;
import com.zaltefen.cyberscript.models.ResponseError;
import com.zaltefen.cyberscript.models.SpecialService;
import com.zaltefen.cyberscript.networking.XMLRequestMgr;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.List;

public class LocatorSplSvcFragment extends Fragment {
    private View rootView;
    private LocatorBaseActivity activity;
    /**
     * Reset to empty in onCreateView, so a recreated view starts with no picks; filled only by
     * list taps.
     */
    private List<SpecialService> selectedServices;

    public LocatorSplSvcFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (LocatorBaseActivity)getActivity();

        rootView = inflateView(inflater, container);

        this.selectedServices = new ArrayList<>();
        
        Button submitBtn =(Button) rootView.findViewById(R.id.locatorSplSvc_SubmitBtn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View myButton) {
                handleSubmit();
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Requested on every start; a response that arrives after the view is gone, a null list or
        // an error leaves the list unchanged.
        activity.getSpecialServices(new XMLRequestMgr.SplSvcCallback() {
            @Override
            public void setSplSvcs(List<SpecialService> services, ResponseError err) {
                if(!isVisible()) {
                    return;
                }    

                if(services == null || err != null) {
                    return;
                }
                
                // Copied into an ArrayList because showServices and the adapter take that type.
                showServices(new ArrayList<>(services));
            }
        });
    }

    public void handleSubmit() {
        this.activity.setSelectedSplSvcs(this.selectedServices);
        // The selections are stored on the activity before switching screens, so the results step
        // can read them.
        this.activity.goToLocatorResults(true);
    }

    private List getSelectedServices() {
        return this.selectedServices;
    }

    private void showServices(ArrayList<SpecialService> services) {
        if(!isVisible()) {
            return;
        }

        final ListView listView = (ListView) rootView.findViewById(R.id.locatorSplSvc_ListviewSvcs);
        final SplServiceCustomAdapter adapter = new SplServiceCustomAdapter(getActivity(), services);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggle the selection of the clicked service
                SpecialService item = (SpecialService) listView.getItemAtPosition(position);

                // Only "N" counts as unselected; any other flag value is treated as selected and
                // turns to "N" on tap.
                if (item.getIsSelected().equals("N")) {
                    item.setIsSelected("Y");
                    getSelectedServices().add(item);
                } else {
                    item.setIsSelected("N");
                    getSelectedServices().remove(item);
                }
                // Redraws the rows so the changed flag shows at once.
                adapter.notifyDataSetChanged();
            }
        });
    }

    private View inflateView(LayoutInflater inflater, ViewGroup container) {
        View inflatedView = inflater.inflate(R.layout.locator_spl_svc_fragment, container, false);

        Button SubmitButton = (Button) inflatedView.findViewById(R.id.locatorSplSvc_SubmitBtn);
        // The submit button background comes from the image manager under the key buttonback2.
        SubmitButton.setBackgroundDrawable(base.imageMgr.lookup("buttonback2"));

        return inflatedView;
    }
}
