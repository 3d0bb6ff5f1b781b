// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package com.google.android.gms.maps;

/** Map-ready callback. */
public interface OnMapReadyCallback { void onMapReady(GoogleMap map); }
