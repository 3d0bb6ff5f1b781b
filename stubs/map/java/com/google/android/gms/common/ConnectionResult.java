// Stand-in for Google Play services, for running under Robolectric.
package com.google.android.gms.common;

/**
 * The outcome of a connection attempt, as an error code.
 */
public final class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
