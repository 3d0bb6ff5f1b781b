// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera update, made by CameraUpdateFactory and applied by GoogleMap.moveCamera. Unset parts keep the current camera. */
public final class CameraUpdate {
    final LatLng centre;
    final Float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng centre, Float zoom, LatLngBounds bounds, int padding) {
        this.centre = centre;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
