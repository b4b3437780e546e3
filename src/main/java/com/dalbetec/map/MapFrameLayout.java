package com.dalbetec.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the map view that MapFragment puts into it.
 */
public class MapFrameLayout extends FrameLayout {
    public View mapView = null;

    public MapFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * AnimatedExpandableListView leaves touches on this view to the map. A null view catches none.
     */
    public void setMapView(View mapView) {
        this.mapView = mapView;
    }
}
