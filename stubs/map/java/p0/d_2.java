// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package p0;

import android.content.Context;

/** Map initialiser. There is no renderer here, so the requested one is reported as in use. */
public final class d_2 {
    public enum a_2 { LATEST, LEGACY }

    private d_2() { }

    public static void b(Context context, a_2 renderer, e_2 callback) {
        if (callback != null) {
            callback.h(renderer);
        }
    }
}
