// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package r0;

import com.google.android.gms.maps.model.LatLng;

import java.util.function.Consumer;

import markers.StationInfo;

/** A marker on the map. Its info window is built by the map (see p0.c_2) when shown. */
public final class g_2 {
    private final LatLng position;
    private final String title;
    private String snippet;
    private final Consumer<g_2> infoWindow;
    private boolean infoWindowShown;

    public g_2(StationInfo options, Consumer<g_2> infoWindow) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.infoWindow = infoWindow;
    }

    public LatLng a() { return position; }
    public String b() { return snippet; }
    public String c() { return title; }

    /** Hides the info window. */
    public void d() { infoWindowShown = false; }

    /** Whether the info window is shown. */
    public boolean e() { return infoWindowShown; }
    public void f(String snippet) { this.snippet = snippet; }

    /** Shows (or redraws) the info window. */
    public void g() {
        infoWindow.accept(this);
        infoWindowShown = true;
    }
}
