/*
 * Adapts a GoogleApiClient.OnConnectionFailedListener to the FailedListener interface by handing
 * each ConnectionResult straight to the wrapped listener, keeping no state and adding no checks.
 */
package app.connection;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Forwards connection failures unchanged to the wrapped OnConnectionFailedListener.
 */
final class FailedListenerAdapter implements ConnectionListeners.FailedListener {

    final GoogleApiClient.OnConnectionFailedListener callbacks;

    FailedListenerAdapter(GoogleApiClient.OnConnectionFailedListener result) {
        callbacks = result;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult status) {
        callbacks.onConnectionFailed(status);
    }
}
