// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Polyline options. */
public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xff000000;

    public PolylineOptions add(LatLng point) { points.add(point); return this; }
    public PolylineOptions color(int color) { this.color = color; return this; }
}
