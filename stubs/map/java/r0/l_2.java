// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package r0;

import java.util.List;

/** A polyline on the map; a() removes it from the map's list of shapes. */
public final class l_2 {
    private final int color;
    private float width = 10.0f;
    private final List<l_2> onMap;

    public l_2(m_2 options, List<l_2> onMap) {
        this.color = options.color;
        this.onMap = onMap;
        onMap.add(this);
    }

    public void a() { onMap.remove(this); }
    public void b(float width) { this.width = width; }
    public int getColor() { return color; }
}
