package app.connection;

import android.os.Bundle;

import api.ApiClient;

/**
 * Forwards connection callbacks unchanged to the wrapped ApiClient.
 */
final class ConnectedListenerAdapter implements ConnectionListeners.ConnectedListener {

    final ApiClient callbacks;

    ConnectedListenerAdapter(ApiClient client) {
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
