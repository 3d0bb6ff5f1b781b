package util;

import android.os.Build;

public final class SdkVersion {

    /**
     * True on Android 12 (API 31) and later.
     */
    public static boolean isAtLeastS() {
        return Build.VERSION.SDK_INT >= 31;
    }
}
