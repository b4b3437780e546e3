/*
 * Wraps the Google Maps support fragment. When the fragment sits inside a MapFrameLayout, that
 * frame is handed the created map view, and the view is laid out to fill the frame with gravity on
 * all four sides. In any other container, the view is returned as created.
 */
package app.map;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

import com.dalbetec.map.MapFrameLayout;

public class MapFragment extends SupportMapFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);

        if (container instanceof MapFrameLayout) {
            ((MapFrameLayout) container).setMapView(mapView);
            mapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP | Gravity.BOTTOM | Gravity.RIGHT));
        }

        return mapView;
    }
}
