/*
 * Adapts a GoogleApiClient.ConnectionCallbacks to the ConnectedListener interface, passing each
 * connect and suspend event straight through with its argument unchanged and keeping no state of
 * its own.
 */
package app.connection;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Forwards connection callbacks unchanged to the wrapped ConnectionCallbacks.
 */
final class ConnectedListenerAdapter implements ConnectionListeners.ConnectedListener {

    final GoogleApiClient.ConnectionCallbacks callbacks;

    ConnectedListenerAdapter(GoogleApiClient.ConnectionCallbacks client) {
        callbacks = client;
    }

    @Override
    public final void onConnectionSuspended(int i) {
        callbacks.onConnectionSuspended(i);
    }

    @Override
    public final void onConnected(Bundle bundle) {
        callbacks.onConnected(bundle);
    }
}
