// Stand-in for Google Play services (maps): Marker, shown by the stand-in GoogleMap as a plain dot.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final LatLng position;
    private final View view;

    public Marker(GoogleMap map, LatLng position, View view) {
        this.map = map;
        this.position = position;
        this.view = view;
    }

    public LatLng getPosition() {
        return position;
    }

    public void showInfoWindow() {
        map.setInfoWindowShown(this, true);
    }

    public void setVisible(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            map.setInfoWindowShown(this, false);
        }
    }
}
