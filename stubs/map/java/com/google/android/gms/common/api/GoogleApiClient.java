// Stand-in for Google Play services, for running under Robolectric.
package com.google.android.gms.common.api;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/** Only the client's callback interfaces. */
public abstract class GoogleApiClient {

    /** Told when the client connects and when the connection is suspended. */
    public interface ConnectionCallbacks {

        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    /** Told when a connection attempt fails. */
    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }
}
