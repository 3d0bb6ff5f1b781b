// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package com.google.android.gms.maps;

/** Told which renderer the map uses. */
public interface OnMapsSdkInitializedCallback { void onMapsSdkInitialized(MapsInitializer.Renderer renderer); }
