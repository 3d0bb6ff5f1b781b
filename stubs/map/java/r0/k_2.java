// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package r0;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** Polygon options. */
public final class k_2 {
    final List<LatLng> points = new ArrayList<>();
    int strokeColor = 0xff000000;
    int fillColor = 0;
    float strokeWidth = 10.0f;
    float zIndex = 0.0f;

    public k_2 a(LatLng point) { points.add(point); return this; }
    public k_2 b(int color) { strokeColor = color; return this; }
    public k_2 m(int color) { fillColor = color; return this; }
    public k_2 n(float width) { strokeWidth = width; return this; }
    public k_2 o(float zIndex) { this.zIndex = zIndex; return this; }
}
