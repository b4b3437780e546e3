// Stand-in for Play services' CameraUpdateFactory (not served).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        // Width, height and padding are ignored here. The SDK fits the bounds inside that box,
        // less the padding.
        return new CameraUpdate(bounds);
    }
}
