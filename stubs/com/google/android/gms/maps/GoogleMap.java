// Stand-in for Play services' GoogleMap (not served): draws nothing; keeps the markers, padding and camera
// bounds it is given so a run can read them, and reports "loaded" once its view has been laid out.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class GoogleMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public final View view;
    public final ArrayList<MarkerOptions> markers = new ArrayList<>();
    public LatLngBounds cameraBounds = null;
    public int[] padding = new int[4];
    private OnMapLoadedCallback loadedCallback;
    private boolean loaded = false;

    GoogleMap(View view) {
        this.view = view;
    }

    void onLayout() {
        loaded = true;
        if (loadedCallback != null) {
            loadedCallback.onMapLoaded();
        }
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (loaded && callback != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public void clear() {
        markers.clear();
    }

    /**
     * Returns nothing here; the SDK returns the added Marker.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding = new int[] {left, top, right, bottom};
    }

    public void moveCamera(CameraUpdate update) {
        cameraBounds = update.bounds;
    }
}
