// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package markers;

import com.google.android.gms.maps.model.LatLng;

/** Marker options: what a marker will show once added to the map. */
public final class StationInfo {
    private LatLng position;
    private String title;
    private String snippet;
    private MarkerIcons icon;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;
    private float alpha = 1.0f;

    public StationInfo position(LatLng position) { this.position = position; return this; }
    public StationInfo title(String title) { this.title = title; return this; }
    public StationInfo snippet(String snippet) { this.snippet = snippet; return this; }
    public StationInfo icon(MarkerIcons icon) { this.icon = icon; return this; }

    public StationInfo anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public StationInfo alpha(float alpha) { this.alpha = alpha; return this; }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public MarkerIcons getIcon() { return icon; }
}
