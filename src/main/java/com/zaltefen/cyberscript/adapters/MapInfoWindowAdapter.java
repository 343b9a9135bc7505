package com.zaltefen.cyberscript.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zaltefen.cyberscript.models.LocatorPharmacy;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.common.collect.BiMap;
import com.yalehealth.cyberscript.R;

/***************************************************************************************
 * MapInfoWindowAdapter class.  This class implements GoogleMap.InfoWindowAdapter from google maps.
 * Implementing this custom adapter overrides the default info window outcome when a map marker is clicked.
 ****************************************************************************************
 */
public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * A null context makes getInfoContents return null, so the map falls back to its default info
     * window.
     */
    public Context context;
    public BiMap<LocatorPharmacy, Marker> pharmacyMarkers;

    public MapInfoWindowAdapter(Context context, BiMap<LocatorPharmacy, Marker> pharmacyMarkers)
    {
        this.context = context;
        this.pharmacyMarkers = pharmacyMarkers;
    }

    /**
     * Looks up the pharmacy by its marker through the BiMap's inverse view; an unknown marker
     * gives null.
     */
    public final LocatorPharmacy findPharmacy(Marker marker) {
        return this.pharmacyMarkers.inverse().get(marker);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null here keeps the map's default window frame and asks getInfoContents for
        // the inner content.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker)
    {
        LocatorPharmacy ph = findPharmacy(marker);

        // A marker not tied to a pharmacy gets the default info window.
        if(ph == null)
            return null;
        if(this.context == null)
            return null;

        // setup inflater for custom info window layout
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(inflater == null)
            return null;

        // The map draws the returned view once as an image, so later changes to it will not show.
        View markerInfoWindow = inflater.inflate(R.layout.map_info_window, null);

        TextView title = (TextView)markerInfoWindow.findViewById(R.id.infoWindow_title);
        TextView hours = (TextView)markerInfoWindow.findViewById(R.id.infoWindow_hours);

        // get opening hours and strip out html markup so it looks better in the android info window
        String strHours = ph.FormattedHours.replace("<br>", "\n").trim()
                        .replace("<i>", "").replace("</i>", "")
                        .replace("<b>", "").replace("</b>", "");
        hours.setText(strHours);
        title.setText(ph.getLocationName());

        return markerInfoWindow;
    }
}
