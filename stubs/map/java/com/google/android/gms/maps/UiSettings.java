// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package com.google.android.gms.maps;

/** UI settings: the toggles are only stored, since nothing is drawn. */
public final class UiSettings {
    private boolean compassEnabled;
    private boolean mapToolbarEnabled;
    private boolean myLocationButtonEnabled;
    private boolean zoomControlsEnabled;

    UiSettings() { }

    public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbarEnabled = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
}
