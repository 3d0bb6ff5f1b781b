// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Camera update factory. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() { }

    /** Centres on a point, keeping the zoom. */
    public static CameraUpdate newLatLng(LatLng centre) { return new CameraUpdate(centre, null, null, 0); }

    /** Fits the bounds, with padding pixels on each side, once the map has a size. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, null, bounds, padding);
    }

    /** Sets the zoom, keeping the centre. */
    public static CameraUpdate zoomTo(float zoom) { return new CameraUpdate(null, zoom, null, 0); }
}
