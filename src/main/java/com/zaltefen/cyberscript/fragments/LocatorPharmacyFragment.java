/*
 * Shows one pharmacy passed in the fragment arguments, with buttons to dial its phone and, when
 * hours text exists, to show the hours in a popup. When both location permissions are granted, the
 * device's last known location and the pharmacy's coordinates go to the Directions web service on
 * a background AsyncTask. computeDistance sums the route's leg distances and stores the result in
 * the distance field, and the callback appends it to the name. Because the distance is cached, a
 * recreated view on the same fragment instance shows the suffix again without a new request. The
 * hours dialog is kept in a field so onPause can dismiss it.
 */
package com.zaltefen.cyberscript.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zaltefen.cyberscript.HttpObj;
import com.zaltefen.cyberscript.activities.base;
import com.zaltefen.cyberscript.models.LocatorPharmacy;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.yalehealth.cyberscript.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocatorPharmacyFragment extends Fragment {
    private LocatorPharmacy pharmacy;
    private View rootView;
    private AlertDialog dialog;

    /**
     * Miles from the device to the pharmacy, set by computeDistance; null means no distance has
     * been computed yet or the last attempt failed, and in either case onCreateView asks again.
     */
    private Double distance = null;
    
    /**
     * Receives the computed miles on the main thread, or null when the response could not be read
     * as a route.
     */
    public interface DistanceCallback {
        void onDistance(Double distance);
    }

    public LocatorPharmacyFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.locator_pharmacy_fragment, container, false);

        Bundle args = getArguments();
        // The arguments must hold a LocatorPharmacy under "Pharmacy"; every field shown below
        // reads from it.
        pharmacy = (LocatorPharmacy)args.getSerializable("Pharmacy");

        TextView LocationName = (TextView) rootView.findViewById(R.id.locatorPharmacy_name);
        TextView Address = (TextView) rootView.findViewById(R.id.locatorPharmacy_address);
        TextView CityState = (TextView) rootView.findViewById(R.id.locatorPharmacy_cityState);
        TextView Phone = (TextView) rootView.findViewById(R.id.locatorPharmacy_phone);

        LocationName.setText(pharmacy.getLocationName());
        Address.setText(pharmacy.Address);
        CityState.setText(pharmacy.City + ", " + pharmacy.State + " " + pharmacy.Zip);
        Phone.setText(base.FormatPhoneNum(pharmacy.Phone));

        // Distance
        if (distance == null) {
            // Both fine and coarse location permission must already be granted; otherwise no
            // request is made and the name stays without a distance.
            if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            {
                FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(getActivity());
                // getLastLocation returns a cached fix without starting new location updates, so
                // the result may be null, as noted below.
                client.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                LocatorPharmacyFragment.this.requestDirections(location, getPharmacy(), new DistanceCallback() {
                                    @Override
                                    public void onDistance(Double distance) {
                                        // The request finishes later on the main thread; skipping
                                        // it when the fragment is not visible keeps the suffix off
                                        // a view that is no longer shown.
                                        if ((distance != null) && (isVisible())) {
                                            displayDistance(distance);
                                        }
                                    }
                                });
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        // A failed location lookup leaves the name without a distance.
                        @Override
                        public void onFailure(@NonNull Exception e) {

                        }
                    });
            }
        } else {
            displayDistance(distance);
        }

        ImageButton PhoneBtn = (ImageButton) rootView.findViewById(R.id.locatorPharmacy_phoneBtn);
        PhoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhoneButtonClick();
            }
        });

        ImageButton HoursBtn = (ImageButton) rootView.findViewById(R.id.locatorPharmacy_hoursBtn);
        // Empty hours text hides the button; INVISIBLE rather than GONE keeps its space in the
        // layout.
        if (pharmacy.FormattedHours.equals("")) {
            HoursBtn.setVisibility(View.INVISIBLE);
        } else {
            HoursBtn.setVisibility(View.VISIBLE);
            HoursBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHoursButtonClick();
                }
            });
        }
        
        return rootView;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Dismissing here keeps the hours popup from staying on screen after the fragment pauses.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private LocatorPharmacy getPharmacy() {
        return pharmacy;
    }
    
    private void onPhoneButtonClick() {
        dialPhone();
    }
    private void dialPhone() {
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user.
        Uri PhoneNumberUri = Uri.parse("tel:" + pharmacy.Phone);
        Intent DialPhoneNum = new Intent(Intent.ACTION_DIAL, PhoneNumberUri);
        startActivity(DialPhoneNum);
    }

    private void onHoursButtonClick() {
        showHours();
    }
    private void showHours() {
        // FormattedHours holds HTML markup, which fromHtml turns into styled text for the popup.
        CharSequence formattedHours = Html.fromHtml(pharmacy.FormattedHours);
        showMessage(formattedHours);
    }
    
    /**
     * Shows the pharmacy's name with the distance after it, so a repeated call still shows one
     * suffix; e.g. 3.456 gives " (3.46 mi)".
     */
    private void displayDistance(double distance) {
        String distanceSuffix = String.format(Locale.US, " (%.2f mi)", distance);
        TextView LocationName = (TextView) rootView.findViewById(R.id.locatorPharmacy_name);
        LocationName.setText(pharmacy.getLocationName() + distanceSuffix);
    }
    
    private void requestDirections(Location currentLocation, LocatorPharmacy dest, DistanceCallback callback) {
        // Origin is the device location and destination is the pharmacy's coordinates, routed for
        // driving.
        String url = "https://maps.googleapis.com/maps/api/directions/json"
                + "?origin=" + currentLocation.getLatitude() + "," + currentLocation.getLongitude()
                + "&destination=" + dest.Latitude + "," + dest.Longitude
                + "&sensor=false&units=metric&mode=driving";
        DirectionsTask task = new DirectionsTask(callback);
        // The thread pool executor lets this request run alongside other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
    private class DirectionsTask extends AsyncTask<String, Void, JSONObject> {
        DistanceCallback callback;
        
        public DirectionsTask(DistanceCallback callback) {
            this.callback = callback;
        }
        @Override
        protected JSONObject doInBackground(String... url) {
            String data = "";
            JSONObject jObject = null;
            try{
                HttpObj httpObj = new HttpObj();
                data = httpObj.executeParamHttpGet(url[0]);

                // Any failure in the GET or in parsing leaves jObject null, and onPostExecute then
                // drops the result without calling the callback.
                jObject = new JSONObject(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jObject;
        }

        @Override
        protected void onPostExecute(JSONObject obj) {
            Double distance;
            if(obj == null) return;
            // Runs on the main thread, so computeDistance updates the distance field there before
            // the callback sees the value.
            distance = computeDistance(obj);
            callback.onDistance(distance);
        }
    }

    private Double computeDistance(JSONObject obj) {
        Double retDistance = null;
        try {
            // Only the first route is read; an empty routes array throws here and the method
            // yields null.
            JSONArray routes = obj.getJSONArray("routes");
            JSONObject route = (JSONObject)routes.get(0);
            JSONArray legs = route.getJSONArray("legs");

            int i = 0;
            int rawDistance = 0;
            // isNull is true once i passes the last leg, so the loop adds each leg's distance
            // value in meters; e.g. legs of 1200 and 3800 give 5000, which the line below turns
            // into about 3.107 miles, shown as (3.11 mi).
            while(!legs.isNull(i)) {
                JSONObject leg = (JSONObject)legs.get(i);
                JSONObject distance = (JSONObject)leg.get("distance");
                rawDistance += (Integer)distance.get("value");
                i++;
            }
            // meters to miles
            retDistance = rawDistance * 0.000621371;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The field is overwritten on every call, so a failed parse clears any earlier distance
        // back to null.
        distance = retDistance;
        return retDistance;
    }
    
    private void showMessage(CharSequence Message){
        AlertDialog.Builder Popup = new AlertDialog.Builder(getActivity());

        Popup.setTitle("");
        Popup.setMessage(Message);

        Popup.setPositiveButton(base.MsgOvr.getString(getActivity(), R.string.OKButtonTitle), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogface, int which) {
                dialogface.dismiss();
            }
        });

        // Keeping the dialog in a field lets onPause dismiss it; a later call replaces the
        // reference.
        dialog = Popup.create();
        dialog.show();
    }

}
