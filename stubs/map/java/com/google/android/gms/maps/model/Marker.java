// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/** A marker on the map. Its info window is built by the map (see GoogleMap) when shown. */
public final class Marker {
    private final LatLng position;
    private final String title;
    private String snippet;
    private final Consumer<Marker> infoWindow;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, Consumer<Marker> infoWindow) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.infoWindow = infoWindow;
    }

    public LatLng getPosition() { return position; }
    public String getSnippet() { return snippet; }
    public String getTitle() { return title; }
    public void hideInfoWindow() { infoWindowShown = false; }
    public boolean isInfoWindowShown() { return infoWindowShown; }
    public void setSnippet(String snippet) { this.snippet = snippet; }

    /** Shows (or redraws) the info window. */
    public void showInfoWindow() {
        infoWindow.accept(this);
        infoWindowShown = true;
    }
}
