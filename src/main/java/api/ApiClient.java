package api;

import android.os.Bundle;

/**
 * Told when the client connects and when the connection is suspended.
 */
public interface ApiClient {

    void onConnected(Bundle bundle);

    void onConnectionSuspended(int cause);
}
