/*
 * Shows pharmacy search results as markers on a Google map. Once the map is ready, the fragment
 * asks the hosting activity for special services and then for pharmacies, adds one marker per new
 * pharmacy, and picks a selected pharmacy. It then slides that pharmacy's detail fragment into the
 * info frame and fits the camera around the user and the results. The pharmacyMarkers bimap links
 * pharmacies and markers in both directions and is guarded by markerLock. Filter choices (services
 * flagged "Y" and openOnly) show or hide markers through filterPharmacy. When a fetch returns as
 * many results as requested, another fetch asks for ten times as many.
 */
package com.zaltefen.cyberscript.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zaltefen.cyberscript.activities.LocatorBaseActivity;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.adapters.MapInfoWindowAdapter;
import com.zaltefen.cyberscript.models.LocatorPharmacy;
import com.zaltefen.cyberscript.models.ResponseError;
import com.zaltefen.cyberscript.models.SpecialService;
import com.zaltefen.cyberscript.networking.XMLRequestMgr;
import com.zaltefen.cyberscript.ui.ListOptionsMapPopup;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.yalehealth.cyberscript.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocatorMapResultsFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Set by casting getActivity() in onCreateView; it serves every data request and navigation
     * call made here.
     */
    private LocatorBaseActivity activity;
    /**
     * Read from the "LocatorContext" argument; setupInfoButton compares it with "Locator" to
     * choose the pharmacy button's label and visibility.
     */
    private String locatorContext;

    /**
     * Set true when a fetch fails or returns nothing, and again once the map has loaded with
     * results; the delayed check in onResume shows the fallback dialog only while this is false.
     */
    private boolean noResults = false;

    private View rootView;

    private LocatorPharmacy selectedPharmacy;
    private Location userLocation;
    private GoogleMap map;
    /**
     * Keyed by pharmacy so updateMarkers can skip known pharmacies; inverse() lets a marker click
     * find its pharmacy. Created in onCreateView, and updateMarkers returns early while it is
     * null.
     */
    private BiMap<LocatorPharmacy, Marker> pharmacyMarkers;
    /**
     * Serialises marker clicks, marker updates, camera callbacks and the filter menu over
     * pharmacyMarkers.
     */
    private Object markerLock = new Object();
    /**
     * Replaced by the list the activity returns, with null turned into an empty list; a service
     * whose selected flag is "Y" acts as a required-service filter.
     */
    private List<SpecialService> specialServices = new ArrayList<>();
    /**
     * When true, filterPharmacy hides every pharmacy whose isOpen is not true, including unknown
     * (null) status.
     */
    boolean openOnly = false;
    /**
     * One detail fragment per pharmacy, so selecting a pharmacy again reuses its fragment instead
     * of building a new one.
     */
    private HashMap<LocatorPharmacy, LocatorPharmacyFragment> infoFragments = new HashMap<>();

    /**
     * Run when the user accepts the map-failed dialog.
     */
    public interface FallbackCallback {
        void onFallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a LocatorBaseActivity, or this cast throws ClassCastException.
        activity = (LocatorBaseActivity) getActivity();
        // Inflate the layout for this fragment
        rootView = inflateView(inflater, container);

        // Arguments must be present; "Location" may be missing, and then there is no camera move
        // to the user and no user point in the fitted bounds.
        Bundle arguments = getArguments();
        locatorContext = arguments.getString("LocatorContext");
        userLocation = arguments.getParcelable("Location");
        pharmacyMarkers = HashBiMap.create();
        // Setup continues asynchronously in onMapReady.
        initMap();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the child map fragment along with the view; any failure is only logged.
        try {
            Fragment fragment = (getChildFragmentManager()
                    .findFragmentById(R.id.locatorMap_map));
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if(map != null) {
            //pad the left edge of the map
            map.setPadding(dpToPx(50), 0, 0, 0);
            if (userLocation != null) {
                map.setMyLocationEnabled(true);
                LatLng userLatLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
                // Zoom 10 centred on the user is only a first view; fitMapBounds animates to the
                // results once the map has loaded.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, 10));
            }
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Holds the lock so the lookup does not run while updateMarkers is still
                    // adding markers.
                    synchronized (markerLock) {
                        LocatorPharmacy clickedPharmacy = pharmacyMarkers.inverse().get(marker);
                        if (clickedPharmacy != null) {
                            // Returning false in both branches keeps the map's default click
                            // handling, which centres the marker and opens its info window.
                            if (selectedPharmacy.equals(clickedPharmacy)) {
                                return false;
                            }
                            selectedPharmacy = clickedPharmacy;
                            showInfoFragment(selectedPharmacy);
                        }
                        return false;
                    }
                }
            });

            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(true);
            if(map != null) {
                // Services are fetched before pharmacies, so filterPharmacy and the options button
                // already see the list when markers are created.
                activity.getSpecialServices(new XMLRequestMgr.SplSvcCallback() {
                    @Override
                    public void setSplSvcs(List<SpecialService> svcs, ResponseError err) {
                        specialServices = svcs;
                        if (specialServices == null) {
                            specialServices = new ArrayList<>();
                        }
                        // The first round uses the configured maximum, sets up the info window and
                        // bounds, and runs even if the fragment is not visible yet.
                        fetchPharmacies(base.params.maxStoresExpected, true, true);
                    }
                });
            }else{
                showNoPharmacy();
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // if the map has not finished loading after 10 seconds, offer to fall back to the list view
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isVisible() || noResults) return;
                showMapFailedDialog(new FallbackCallback() {
                    @Override
                    public void onFallback() {
                        activity.goToLocatorListResults();
                    }
                });
            }
        }, 10000);
        // initMap does nothing once map is set, so resuming does not request the map again.
        initMap();
    }

    private void initMap(){
        // getMapAsync calls back onMapReady on this fragment.
        if(map == null) {
            ((SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.locatorMap_map)).getMapAsync(this);
        }
    }

    private View inflateView(LayoutInflater inflater, ViewGroup container){
        View v = inflater.inflate(R.layout.locator_map_results_fragment, container, false);
        Button btnPharm = (Button)v.findViewById(R.id.locatorMap_btnPharmacy);
        btnPharm.setBackgroundDrawable(base.imageMgr.lookup("buttonback2"));
        // The label gets a three-space prefix, as does each text that setupInfoButton sets later.
        String pharmacyText = "   ";
        pharmacyText += btnPharm.getText().toString();
        btnPharm.setText(pharmacyText);
        ImageButton directionsBtn = (ImageButton)v.findViewById(R.id.locatorMap_directionsBtn);
        directionsBtn.setBackgroundDrawable(base.imageMgr.lookup("ic_menu_directions"));
        // A background drawable shorter than 10 pixels leaves the directions button invisible.
        if (directionsBtn.getBackground().getIntrinsicHeight() < 10){
            directionsBtn.setVisibility(View.INVISIBLE);
        }
        return v;
    }

    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Converts density-independent pixels to pixels, e.g. dp 80 at density 2.625 gives
        // round(210.05) = 210.
        return Math.round(dp * displayMetrics.density + 0.05f);
    }



    /**
     * maxExpected is the requested result count; setupInfoWindow runs the info fragment and bounds
     * fitting; forceShow lets the callback act while the fragment is not visible.
     */
    private void fetchPharmacies(final int maxExpected, final boolean setupInfoWindow, final boolean forceShow){
        activity.getPharmacies(maxExpected, new XMLRequestMgr.LocatorCallback() {
            @Override
            public void setPharmacies(List<LocatorPharmacy> pharmacies, ResponseError err) {
                // Follow-up rounds are ignored once the fragment is no longer visible.
                if (!forceShow && !isVisible()) return;
                if (err != null) {
                    noResults = true;
                    showNoPharmacy();
                    return;
                }
                int numResults = pharmacies.size();
                if(numResults == 0){
                    noResults = true;
                    showNoPharmacy();
                    return;
                }
                // The selection is made only on the first successful round, so later rounds keep
                // it. The user's own pharmacy wins over the first result, and if several entries
                // match its number, the last one wins.
                if(selectedPharmacy == null){
                    selectedPharmacy = pharmacies.get(0);
                    if(setupInfoWindow &&
                        base.user != null &&
                        base.user.getPharmacy() != null) {
                        for (LocatorPharmacy pharm : pharmacies) {
                            if (pharm.PharmNo.equals(base.user.getPharmacy().PharmNo)) {
                                selectedPharmacy = pharm;
                            }
                        }
                    }
                    setupDirectionsButton();
                }
                // Adds markers only for pharmacies not already present, so each round can pass the
                // full list.
                updateMarkers(pharmacies);
                // reflects the last pharmacy visited
                boolean openStatus = false;
                for (Map.Entry<LocatorPharmacy, Marker> entry : pharmacyMarkers.entrySet()){
                    openStatus = entry.getKey().isOpen != null;
                }
                // The options button appears when there are special services or when open status
                // is known.
                setupOptionsBtn(!specialServices.isEmpty() || openStatus);
                // Only the first round moves the camera; later, larger rounds just add markers.
                if (setupInfoWindow) {
                    fitMapBounds(pharmacyMarkers, userLocation, selectedPharmacy, numResults);
                }
                // Growth example: max 20 with 20 results asks for 200, then 2000. The rounds stop
                // once a fetch returns fewer than requested, or when the maximum is 0.
                if (numResults >= maxExpected && maxExpected != 0) {
                    fetchPharmacies(numResults * 10, false, false);
                }
            }
        });
    }

    private void showNoPharmacy(){
        TextView tv = (TextView)rootView.findViewById(R.id.locatorMap_infoLabel);
        tv.setVisibility(View.VISIBLE);
        tv.setText(base.MsgOvr.getString(activity, R.string.locator_map_no_pharmacy_label));
        Button btn = (Button)rootView.findViewById(R.id.locatorMap_btnPharmacy);
        btn.setVisibility(View.INVISIBLE);
    }

    private void updateMarkers(List<LocatorPharmacy> pharmacies){
        if(map == null || pharmacyMarkers == null) return;
        synchronized (markerLock) {
            for (LocatorPharmacy ph : pharmacies) {
                // Relies on LocatorPharmacy key equality to recognise pharmacies from earlier
                // rounds.
                if (pharmacyMarkers.containsKey(ph)) continue;
                LatLng location = new LatLng(ph.Latitude, ph.Longitude);
                Marker m = map.addMarker(new MarkerOptions().position(location));
                pharmacyMarkers.put(ph, m);
                if (base.user != null &&
                        base.user.getPharmacy() != null &&
                        ph.PharmNo.equals(base.user.getPharmacy().PharmNo)) {
                    setupHomeBtn(ph, m);
                }
                // selectedPharmacy is already set by fetchPharmacies before this runs, so the
                // selected pharmacy's new marker opens its info window.
                if (selectedPharmacy.PharmNo.equals(ph.PharmNo)) {
                    m.showInfoWindow();
                }
                // Each new marker immediately gets the filters currently active.
                filterPharmacy(ph, m);
            }
            // The adapter is rebuilt over the whole bimap after each batch.
            map.setInfoWindowAdapter(new MapInfoWindowAdapter(getActivity(), pharmacyMarkers));
        }
    }

    private void fitMapBounds(BiMap<LocatorPharmacy, Marker> pharmacyMarkers, Location userLocation, final LocatorPharmacy selected, final int numResults){
        setupInfoButton();
        showInfoFragment(selected);
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (userLocation != null) {
            builder.include(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
        }

        // Stops after numResults + 1 entries at most; with numResults 5 and five markers, all five
        // are included and the loop ends on its own.
        int i = 0;
        for (LocatorPharmacy phKey : pharmacyMarkers.keySet()) {
            builder.include(new LatLng(phKey.Latitude, phKey.Longitude));
            i++;
            if (i > numResults) {
                break;
            }
        }

        {
            // The bounds animation waits for the map to load, because a padded newLatLngBounds
            // update throws IllegalStateException before the map view has been laid out.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // Marks results as shown so the resume timer does not offer the fallback
                    // dialog.
                    noResults = true;
                    // Whether the camera animation finishes or is interrupted, the selected
                    // pharmacy's info window is opened once it stops.
                    GoogleMap.CancelableCallback callback = new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            synchronized (markerLock) {
                                LocatorMapResultsFragment.this.pharmacyMarkers.get(selected).showInfoWindow();
                            }
                        }

                        @Override
                        public void onCancel() {
                            synchronized (markerLock) {
                                LocatorMapResultsFragment.this.pharmacyMarkers.get(selected).showInfoWindow();
                            }
                        }
                    };
                    LatLngBounds bounds = builder.build();
                    int pad = dpToPx(80);
                    try {
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, pad), callback);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        // Retries the same bounds with zero padding after the padded update
                        // throws.
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0), callback);
                    }
                }
            });
        }
    }

    /**
     * Uses the parent fragment manager to replace the info frame with slide animations;
     * commitAllowingStateLoss lets the transaction run from network callbacks after state has been
     * saved.
     */
    private void showInfoFragment(LocatorPharmacy ph){
        Fragment fragment;
        if (infoFragments.containsKey(ph)){
            fragment = infoFragments.get(ph);
        }else{
            fragment = new LocatorPharmacyFragment();
            Bundle b = new Bundle();
            b.putSerializable("Pharmacy", ph);
            fragment.setArguments(b);
            infoFragments.put(ph, (LocatorPharmacyFragment)fragment);
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fragment_slide_up, R.anim.fragment_slide_down);
        ft.replace(R.id.locatorMap_infoFrame, fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * "Yes" runs the fallback; "No" only closes the dialog.
     */
    private void showMapFailedDialog(final FallbackCallback callback) {
        new AlertDialog.Builder(getActivity())
                .setMessage(base.MsgOvr.getString(getActivity(), R.string.mapResults_mapFailedToLoadWarning))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onFallback();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    private void setupInfoButton(){
        //Setup info button
        TextView tv = (TextView)rootView.findViewById(R.id.locatorMap_infoLabel);
        tv.setVisibility(View.VISIBLE);

        final Button btn = (Button)rootView.findViewById(R.id.locatorMap_btnPharmacy);
        btn.setVisibility(View.VISIBLE);
        // In the "Locator" context the button ends up GONE: with a blank independant_store_num its
        // set-default label and click handler are still set, otherwise it is simply hidden. Other
        // contexts show a submit label.
        if (locatorContext.equals("Locator")) {
            if (base.params.independant_store_num.trim().equalsIgnoreCase("")) {
                btn.setVisibility(View.GONE);
                btn.setText("   " + base.MsgOvr.getString(activity, R.string.locator_map_btn_set_default));
                btn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        activity.submitPharmacy(selectedPharmacy);
                    }
                });
            }else{
                btn.setVisibility(View.GONE);
            }
        }else{
            btn.setText("   " + base.MsgOvr.getString(activity, R.string.R32020));
            btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    // Reads selectedPharmacy at click time, so it follows later marker selections.
                    activity.submitPharmacy(selectedPharmacy);
                }
            });

        }
        btn.setEnabled(true);
    }

    private void setupDirectionsButton(){
        //Setup directions button
        final ImageButton iBtn = (ImageButton)rootView.findViewById(R.id.locatorMap_directionsBtn);
        iBtn.setVisibility(View.VISIBLE);
        // Reads selectedPharmacy at click time, so the directions follow the current selection.
        iBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                activity.goToDirections(selectedPharmacy);
            }
        });
    }

    /**
     * Called from updateMarkers for the marker of the user's own pharmacy.
     */
    public void setupHomeBtn(final LocatorPharmacy ph, final Marker marker){
        //Setup home button
        final ImageButton iBtn = (ImageButton)rootView.findViewById(R.id.locatorMap_homeBtn);
        iBtn.setVisibility(View.VISIBLE);

        iBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleHomeBtn(ph, marker);
            }
        });
    }

    /**
     * Opens the home marker's info window, selects it and pans the camera to it without changing
     * the zoom.
     */
    public void handleHomeBtn(LocatorPharmacy ph, Marker m){
        m.showInfoWindow();
        selectedPharmacy = ph;
        map.animateCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
    }

    /**
     * filterPharmacy uses this to hide the home button when the user's own pharmacy is filtered
     * out.
     */
    public void showHomeBtn(boolean visible){
        final ImageButton iBtn = (ImageButton)rootView.findViewById(R.id.locatorMap_homeBtn);
        if(visible)
            iBtn.setVisibility(View.VISIBLE);
        else
            iBtn.setVisibility(View.GONE);
    }

    /**
     * The click handler opens the filter popup under markerLock so markers are not changed while
     * the options are built.
     */
    public void setupOptionsBtn(boolean visible){
        final ImageButton iBtn = (ImageButton)rootView.findViewById(R.id.locatorMap_btnOptions);
        if(visible) {
            iBtn.setVisibility(View.VISIBLE);
            iBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    synchronized (markerLock) {
                        showFilterOptions(view);
                    }
                }
            });
        }else {
            iBtn.setVisibility(View.GONE);
        }
    }

    private void showFilterOptions(View v) {
        final List<String> options = new ArrayList<>();
        final List<ListOptionsMapPopup.ListOptionsMapHandler> handlers = new ArrayList<>();
        // options and handlers are filled in the same order, so each label's index matches its
        // handler.
        for (final SpecialService option : specialServices) {
            options.add(option.getSplSvc());
            handlers.add(new ListOptionsMapPopup.ListOptionsMapHandler() {
                @Override
                public void handleMapOption(boolean isActive) {
                    Log.e("CyberScript", "filter option pressed: " + option.getSplSvc());
                    // Stores the choice on the service as "Y" or "N", then re-applies the filters
                    // to every marker.
                    if (isActive) {
                        option.setIsSelected("Y");
                    } else {
                        option.setIsSelected("N");
                    }
                    for (Map.Entry<LocatorPharmacy, Marker> entry : pharmacyMarkers.entrySet()) {
                        LocatorPharmacy ph = entry.getKey();
                        Marker marker = entry.getValue();
                        filterPharmacy(ph, marker);
                    }
                }
            });
        }

        // reflects the last pharmacy visited
        boolean firstOpenStatus = false;
        for (Map.Entry<LocatorPharmacy, Marker> entry : pharmacyMarkers.entrySet()){
            firstOpenStatus = entry.getKey().isOpen != null;
        }
        // The open-now option is appended after the services and only when open status is known.
        if(firstOpenStatus){
            options.add(base.MsgOvr.getString(activity, R.string.locator_filter_is_open));
            handlers.add(new ListOptionsMapPopup.ListOptionsMapHandler() {
                @Override
                public void handleMapOption(boolean isActive) {
                    openOnly = isActive;
                    for (Map.Entry<LocatorPharmacy, Marker> entry : pharmacyMarkers.entrySet()) {
                        LocatorPharmacy ph = entry.getKey();
                        Marker marker = entry.getValue();
                        filterPharmacy(ph, marker);
                    }
                }
            });
        }

        // Pre-selected labels let the popup show the filters that are already active.
        List<String> selected = new ArrayList<>();
        for(SpecialService ss : specialServices){
            if(ss.getIsSelected().equals("Y")){
                selected.add(ss.getSplSvc());
            }
        }
        if(openOnly){
            selected.add(base.MsgOvr.getString(activity, R.string.locator_filter_is_open));
        }

        ListOptionsMapPopup popup = new ListOptionsMapPopup(activity, options, selected, handlers);
        popup.show(v);
    }

    /**
     * A marker stays visible only if its pharmacy offers every service flagged "Y" and, with
     * openOnly set, isOpen is true. For example, with service A flagged "Y" and B flagged "N", a
     * pharmacy offering only B is hidden.
     */
    public void filterPharmacy(LocatorPharmacy pharmacy, Marker marker) {
        boolean active = true;
        for (SpecialService ss : specialServices) {
            if (!pharmacy.SpecialitySvc.contains(ss.SplSvc) && ss.getIsSelected().equals("Y")) {
                active = false;
            }
        }
        if (openOnly && active) {
            if (pharmacy.isOpen != null) {
                active = pharmacy.isOpen;
            } else {
                active = false;
            }
        }
        // The home button follows the visibility of the user's own pharmacy.
        if (base.user != null &&
                base.user.getPharmacy() != null &&
                pharmacy.PharmNo.equals(base.user.getPharmacy().PharmNo)) {
            showHomeBtn(active);
        }
        marker.setVisible(active);
    }
}
