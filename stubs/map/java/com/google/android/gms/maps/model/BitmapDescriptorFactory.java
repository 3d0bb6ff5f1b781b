// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Makes marker icons: a bitmap, a drawable resource or the default pin with a hue. */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() { }

    /**
     * Unlike Google's, needs no initialised SDK.
     */
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) { return new BitmapDescriptor(bitmap, 0, 0.0f); }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId, 0.0f);
    }

    public static BitmapDescriptor defaultMarker(float hue) { return new BitmapDescriptor(null, 0, hue); }
}
