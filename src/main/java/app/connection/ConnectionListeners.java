/*
 * Groups the two client callback types: one for connect and suspend events, one for a failure
 * carrying a ConnectionResult.
 */
package app.connection;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Callbacks a client registers for connection events.
 */
public interface ConnectionListeners {

    interface ConnectedListener {

        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    interface FailedListener {

        void onConnectionFailed(ConnectionResult status);
    }
}
