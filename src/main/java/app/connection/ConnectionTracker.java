package app.connection;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;

import java.util.concurrent.Executor;

/**
 * Performs the actual bind and unbind calls on a Context.
 */
final class ConnectionTracker {

    /**
     * The tag only names the caller and is not passed on. Callbacks go through the executor when
     * one is given and the platform supports it (API 29+), otherwise to the main thread.
     */
    boolean bindService(Context context, String tag, Intent intent, ServiceConnection connection, int flags, Executor executor) {
        // The executor overload exists only from API 29. Below that the executor is ignored.
        if (executor != null && Build.VERSION.SDK_INT >= 29) {
            return context.bindService(intent, flags, executor, connection);
        }
        return context.bindService(intent, connection, flags);
    }

    void unbindService(Context context, ServiceConnection connection) {
        // The connection must be the object that was bound, or the platform throws
        // IllegalArgumentException.
        context.unbindService(connection);
    }
}
