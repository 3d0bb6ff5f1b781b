// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package com.google.android.gms.maps;

import android.content.Context;

/** Map initialiser. There is no renderer here, so the requested one is reported as in use. */
public final class MapsInitializer {
    public enum Renderer { LATEST, LEGACY }

    private MapsInitializer() { }

    public static void initialize(Context context, Renderer renderer, OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            callback.onMapsSdkInitialized(renderer);
        }
    }
}
