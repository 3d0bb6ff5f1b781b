// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package p0;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Camera update factory. */
public final class b_2 {
    private b_2() { }

    /** Centres on a point, keeping the zoom. */
    public static a_2 a(LatLng centre) { return new a_2(centre, null, null, 0); }

    /** Fits the bounds, with padding pixels on each side, once the map has a size. */
    public static a_2 b(LatLngBounds bounds, int padding) {
        return new a_2(null, null, bounds, padding);
    }

    /** Sets the zoom, keeping the centre. */
    public static a_2 c(float zoom) { return new a_2(null, zoom, null, 0); }
}
