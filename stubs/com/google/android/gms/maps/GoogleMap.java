// Stand-in for Google Play services (maps): GoogleMap. Its view is a plain panel with each marker as
// a dot placed by Web Mercator around the camera; a tap on a dot goes to the OnMarkerClickListener.
// The map counts as loaded at once and camera animations finish at once. There are no tiles, and
// the my-location layer draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    final FrameLayout view;
    private final float density;
    private final UiSettings uiSettings = new UiSettings();
    private final Map<Marker, View> markerViews = new LinkedHashMap<>();
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoMarker;
    private View infoWindow;
    private int padLeft, padTop, padRight, padBottom;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    /** A newLatLngBounds update waiting for the view to have a size. */
    private CameraUpdate pendingBounds;

    GoogleMap(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        view = new FrameLayout(context) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                placeViews();
            }
        };
        view.setBackgroundColor(0xFFE8E4DA);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padLeft = left;
        padTop = top;
        padRight = right;
        padBottom = bottom;
        view.requestLayout();
    }

    /**
     * Ignores the flag and checks no location permission, unlike Play services, which throws
     * SecurityException when enabling it without that permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        int size = Math.round(20 * density);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        dot.setStroke(Math.round(2 * density), Color.WHITE);
        View shape = new View(view.getContext());
        shape.setBackground(dot);
        shape.setContentDescription(options.getPosition().toString());
        final Marker marker = new Marker(this, options.getPosition(), shape);
        shape.setOnClickListener(v -> {
            // As on the real map, a listener that does not consume the click leaves the default:
            // the info window opens and the camera centres on the marker.
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                setInfoWindowShown(marker, true);
                animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
        });
        markerViews.put(marker, shape);
        view.addView(shape, new FrameLayout.LayoutParams(size, size));
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        // A bounds update is held until the view has a size and is fitted on layout, unlike Play
        // services, which throws IllegalStateException when the map has not been laid out yet.
        if (update.bounds != null) {
            pendingBounds = update;
        } else {
            fitPendingBounds();
            pendingBounds = null;
            target = update.target;
            if (!Float.isNaN(update.zoom)) {
                zoom = update.zoom;
            }
        }
        view.requestLayout();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** Used by Marker: opens the marker's info window, or closes it if it is the one open. */
    public void setInfoWindowShown(Marker marker, boolean shown) {
        if (!shown && marker != infoMarker) {
            return;
        }
        if (infoWindow != null) {
            view.removeView(infoWindow);
        }
        infoMarker = null;
        infoWindow = null;
        if (!shown || infoWindowAdapter == null) {
            // The default window shows a title, and these markers have none.
            return;
        }
        View window = infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            View contents = infoWindowAdapter.getInfoContents(marker);
            if (contents == null) {
                return;
            }
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            int pad = Math.round(8 * density);
            frame.setPadding(pad, pad, pad, pad);
            frame.addView(contents);
            window = frame;
        }
        infoMarker = marker;
        infoWindow = window;
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void placeViews() {
        fitPendingBounds();
        for (Map.Entry<Marker, View> entry : markerViews.entrySet()) {
            View shape = entry.getValue();
            float[] p = toScreen(entry.getKey().getPosition());
            int x = Math.round(p[0]) - shape.getMeasuredWidth() / 2;
            int y = Math.round(p[1]) - shape.getMeasuredHeight() / 2;
            shape.layout(x, y, x + shape.getMeasuredWidth(), y + shape.getMeasuredHeight());
        }
        if (infoWindow != null) {
            View shape = markerViews.get(infoMarker);
            int x = (shape.getLeft() + shape.getRight()) / 2 - infoWindow.getMeasuredWidth() / 2;
            int y = shape.getTop() - infoWindow.getMeasuredHeight();
            infoWindow.layout(x, y, x + infoWindow.getMeasuredWidth(), y + infoWindow.getMeasuredHeight());
        }
    }

    /** Turns pending bounds into a target and zoom once the view has a size. */
    private void fitPendingBounds() {
        if (pendingBounds == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        LatLng sw = pendingBounds.bounds.southwest;
        LatLng ne = pendingBounds.bounds.northeast;
        double spanX = mercatorX(ne.longitude) - mercatorX(sw.longitude);
        double spanY = mercatorY(sw.latitude) - mercatorY(ne.latitude);
        double width = view.getWidth() - padLeft - padRight - 2 * pendingBounds.padding;
        double height = view.getHeight() - padTop - padBottom - 2 * pendingBounds.padding;
        double z = Math.log(Math.min(width / spanX, height / spanY) / (256 * density)) / Math.log(2);
        zoom = Double.isNaN(z) ? 2 : (float) Math.max(2, Math.min(21, z));
        double midY = (mercatorY(sw.latitude) + mercatorY(ne.latitude)) / 2;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * midY))));
        target = new LatLng(lat, (sw.longitude + ne.longitude) / 2);
        pendingBounds = null;
    }

    private float[] toScreen(LatLng point) {
        double scale = 256 * density * Math.pow(2, zoom);
        float cx = padLeft + (view.getWidth() - padLeft - padRight) / 2f;
        float cy = padTop + (view.getHeight() - padTop - padBottom) / 2f;
        return new float[] {
                (float) (cx + (mercatorX(point.longitude) - mercatorX(target.longitude)) * scale),
                (float) (cy + (mercatorY(point.latitude) - mercatorY(target.latitude)) * scale)};
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
