// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package com.google.android.gms.maps.model;

import java.util.List;

/** A polygon on the map; remove() takes it off the map's list of shapes. */
public final class Polygon {
    private final int fillColor;
    private final List<Polygon> onMap;

    public Polygon(PolygonOptions options, List<Polygon> onMap) {
        this.fillColor = options.fillColor;
        this.onMap = onMap;
        onMap.add(this);
    }

    public void remove() { onMap.remove(this); }
    public int getFillColor() { return fillColor; }
}
