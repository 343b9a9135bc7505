// Stand-in for Google Play services (maps): UiSettings. The stand-in map has no toolbar or zoom
// controls, so these settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
