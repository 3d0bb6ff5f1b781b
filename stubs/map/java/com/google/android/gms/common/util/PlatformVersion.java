// Stand-in for Google Play services, for running under Robolectric.
package com.google.android.gms.common.util;

import android.os.Build;

public final class PlatformVersion {

    /**
     * True on Android 12 (API 31) and later.
     */
    public static boolean isAtLeastS() {
        return Build.VERSION.SDK_INT >= 31;
    }
}
