package app.connection;

import api.ApiResult;
import common.ConnectionStatus;

/**
 * Forwards connection failures unchanged to the wrapped ApiResult.
 */
final class FailedListenerAdapter implements ConnectionListeners.FailedListener {

    final ApiResult callbacks;

    FailedListenerAdapter(ApiResult result) {
        callbacks = result;
    }

    @Override
    public final void onConnectionFailed(ConnectionStatus status) {
        callbacks.onConnectionFailed(status);
    }
}
