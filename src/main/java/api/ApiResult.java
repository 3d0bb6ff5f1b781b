package api;

import common.ConnectionStatus;

/**
 * Told when a connection attempt fails.
 */
public interface ApiResult {

    void onConnectionFailed(ConnectionStatus status);
}
