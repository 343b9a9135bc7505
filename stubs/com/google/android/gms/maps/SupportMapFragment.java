// Stand-in for Google Play services (maps): SupportMapFragment, a support Fragment whose view is the
// stand-in GoogleMap's plain view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        return map.view;
    }

    /** The callback runs on the main thread once the map exists. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Passes null if the view is not made by then; the real fragment waits.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
