/*
 * Holds global switches and limits as public static fields grouped by screen area, and sends debug
 * logging through Android's Log.d. The fields are non-final and unsynchronized, so any code can
 * change them at run time and other readers see the change.
 */
package config;

import android.util.Log;

/**
 * The app's build-time switches, read by every screen, and its debug log.
 */
public final class AppSettings {

    public static boolean fullScreen = false;

    // Start and login
    public static boolean loginRequired = true;
    public static boolean emailOptional = false;
    public static boolean matchModelPrefix = false;
    public static boolean reportSubscription = true;
    public static boolean showTutorial = true;
    public static boolean usePrepareScreen = true;

    // Address dialog
    public static boolean singleLineAddress = false;
    public static boolean existAddressUsingSpinner = false;
    public static boolean useTestAddress = false;
    public static boolean savePreviousAddress = true;
    public static boolean hideSavedOnFocus = true;
    public static boolean animateButtons = true;
    public static int maxSavedAddresses = 5;

    // Lookup and results
    public static boolean selectEnabled = true;
    public static boolean reportEnabled = true;
    public static boolean sendReport = false;
    public static int locationWaitSeconds = 5;

    // Map
    public static boolean customZoomControls = true;
    public static boolean showHomeButton = true;
    public static boolean showLegalButton = true;
    public static boolean showMyLocation = true;
    public static boolean directionalSelect = true;
    public static int touchMode = 1;

    /**
     * Each message goes out at debug level under the caller's tag.
     */
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * The private constructor prevents instances; the class only holds statics.
     */
    private AppSettings() {
    }
}
