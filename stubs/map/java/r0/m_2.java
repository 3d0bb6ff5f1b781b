// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package r0;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** Polyline options. */
public final class m_2 {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xff000000;

    public m_2 a(LatLng point) { points.add(point); return this; }
    public m_2 b(int color) { this.color = color; return this; }
}
