package app.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Shares one ServiceConnectionManager per ConnectionConfig among all client connections, and
 * reports a disconnect when a bind does not complete within the bind timeout.
 */
public final class ConnectionSupervisor {

    private final Context context;

    private final Handler handler;

    private final ConnectionTracker tracker;

    private final long bindTimeout;

    private final Object connectionLock;

    // ConnectionConfig -> ConnectionManager; guarded by connectionLock.
    private final Map managers;

    public ConnectionSupervisor(Context context) {
        // The application context is kept so bindings are not tied to a shorter-lived context.
        this.context = context.getApplicationContext();
        // Messages run on the main looper, so timeout handling takes connectionLock on the main
        // thread.
        this.handler = new Handler(Looper.getMainLooper(), this::handleMessage);
        this.tracker = new ConnectionTracker();
        // The timeout is in milliseconds. The tests expect the disconnect after 4999 ms and before
        // 5001 ms.
        this.bindTimeout = 5000;
        this.connectionLock = new Object();
        this.managers = new HashMap();
    }

    static ConnectionTracker getTracker(ConnectionSupervisor supervisor) {
        return supervisor.tracker;
    }

    static Context getContext(ConnectionSupervisor supervisor) {
        return supervisor.context;
    }

    static Handler getHandler(ConnectionSupervisor supervisor) {
        return supervisor.handler;
    }

    static long getBindTimeout(ConnectionSupervisor supervisor) {
        return supervisor.bindTimeout;
    }

    static Object getConnectionLock(ConnectionSupervisor supervisor) {
        return supervisor.connectionLock;
    }

    /**
     * Adds the connection to the shared binding for config, binding first when it is unbound. A
     * connection joining an already connected binding is told onServiceConnected right away.
     */
    public boolean bindService(ConnectionConfig config, ServiceConnection connection, String tag, Executor executor) {
        synchronized (connectionLock) {
            // The lookup goes by equals, so a new but equal config reuses the existing binding.
            ConnectionManager manager = (ConnectionManager) managers.get(config);
            if (manager == null) {
                manager = new ServiceConnectionManager(this, config);
                managers.put(config, manager);
            }
            // The connection is added whatever the state, so the last-connection check in
            // unbindService counts it.
            manager.addConnection(connection, connection, tag);
            int state = manager.getState();
            if (state == 1) {
                // Already connected: the callback is replayed at once, under the lock, because the
                // platform callback has already fired.
                connection.onServiceConnected(manager.getComponentName(), manager.getBinder());
            } else if (state == 2) {
                // State 3 (binding) does nothing here. The joiner hears the outcome when the
                // pending bind connects or times out.
                manager.bind(tag, executor);
            }
            // This is false after a failed bind, which the tests rely on.
            return manager.isBound();
        }
    }

    /**
     * Removes the connection; the last one to leave unbinds the shared binding and drops it.
     */
    public void unbindService(ConnectionConfig config, ServiceConnection connection, String tag) {
        synchronized (connectionLock) {
            ConnectionManager manager = (ConnectionManager) managers.get(config);
            // An unknown or already dropped config is ignored, so repeated unbinds do nothing.
            if (manager == null) {
                return;
            }
            manager.removeConnection(connection, tag);
            if (manager.hasNoConnections()) {
                // A failed bind already unbound itself, so only a live binding is unbound here.
                if (manager.isBound()) {
                    manager.unbind(tag);
                }
                // Dropping the entry makes the next bindService create a fresh manager and bind
                // again.
                managers.remove(config);
            }
        }
    }

    /**
     * Message 1 is the bind timeout, with the config as obj: a binding still in progress is
     * reported to its connections as disconnected.
     */
    private boolean handleMessage(Message msg) {
        // Returning false lets the Handler handle other messages itself.
        if (msg.what != 1) {
            return false;
        }
        synchronized (connectionLock) {
            ConnectionConfig config = (ConnectionConfig) msg.obj;
            ConnectionManager manager = (ConnectionManager) managers.get(config);
            // Only a binding still in state 3 is reported. A manager that has since connected, or
            // was removed, ignores the stale timeout.
            if (manager != null && manager.getState() == 3) {
                ComponentName name = manager.getComponentName();
                // The fallbacks guarantee a non-null name: the manager's name, then the intent's
                // component, then a placeholder. An action config has no component.
                if (name == null) {
                    name = config.createIntent(context).getComponent();
                }
                if (name == null) {
                    name = new ComponentName("unknown", "unknown");
                }
                manager.onServiceDisconnected(name);
            }
        }
        return true;
    }
}
