// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package r0;

import java.util.List;

/** A polygon on the map; a() removes it from the map's list of shapes. */
public final class j_2 {
    private final int fillColor;
    private final List<j_2> onMap;

    public j_2(k_2 options, List<j_2> onMap) {
        this.fillColor = options.fillColor;
        this.onMap = onMap;
        onMap.add(this);
    }

    public void a() { onMap.remove(this); }
    public int getFillColor() { return fillColor; }
}
