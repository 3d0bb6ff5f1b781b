// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package com.google.android.gms.maps.model;

import java.util.List;

/** A polyline on the map; remove() takes it off the map's list of shapes. */
public final class Polyline {
    private final int color;
    private float width = 10.0f;
    private final List<Polyline> onMap;

    public Polyline(PolylineOptions options, List<Polyline> onMap) {
        this.color = options.color;
        this.onMap = onMap;
        onMap.add(this);
    }

    public void remove() { onMap.remove(this); }
    public void setWidth(float width) { this.width = width; }
    public int getColor() { return color; }
}
