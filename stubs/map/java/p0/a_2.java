// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package p0;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera update, made by b_2 and applied by c_2.h. Unset parts keep the current camera. */
public final class a_2 {
    final LatLng centre;
    final Float zoom;
    final LatLngBounds bounds;
    final int padding;

    a_2(LatLng centre, Float zoom, LatLngBounds bounds, int padding) {
        this.centre = centre;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
