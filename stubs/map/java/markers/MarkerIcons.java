// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package markers;

import android.graphics.Bitmap;

/** Describes a marker icon: a bitmap, a drawable resource or the default pin with a hue. */
public final class MarkerIcons {
    private final Bitmap bitmap;
    private final int resourceId;
    private final float hue;

    private MarkerIcons(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    public static MarkerIcons fromBitmap(Bitmap bitmap) { return new MarkerIcons(bitmap, 0, 0.0f); }

    public static MarkerIcons fromResource(int resourceId) {
        return new MarkerIcons(null, resourceId, 0.0f);
    }

    public static MarkerIcons defaultMarker(float hue) { return new MarkerIcons(null, 0, hue); }
}
