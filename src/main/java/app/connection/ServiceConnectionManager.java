/*
 * Binds to one service for a supervisor and fans the service's connect and disconnect callbacks
 * out to every registered client connection. bind sets the state to 3 and starts the platform bind
 * through the supervisor's tracker. On success it posts a delayed message of type 1 keyed by the
 * config. onServiceConnected cancels that message, stores the binder and name, and sets state 1; a
 * failed bind, an unbind or a disconnect sets state 2 again. Callback delivery runs under the
 * supervisor's connection lock, and the add, remove and query methods share the client map.
 */
package app.connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;

import com.google.android.gms.common.util.PlatformVersion;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

final class ServiceConnectionManager implements ServiceConnection, ConnectionManager {

    final ConnectionSupervisor owner;

    private final ConnectionConfig connectionCallbacks;

    private ComponentName componentName;

    public ServiceConnectionManager(ConnectionSupervisor supervisor, ConnectionConfig config) {
        owner = supervisor;

        connectionCallbacks = config;
        connections = new HashMap();
        state = 2;
    }

    /**
     * Maps each client connection to the connection that actually receives callbacks; lookups and
     * removal use the key, while delivery uses the value.
     */
    private final Map connections;
    private IBinder binder;

    private boolean bound;

    private int state;

    public final int getState() {
        return state;
    }

    public final ComponentName getComponentName() {
        return componentName;
    }

    public final IBinder getBinder() {
        return binder;
    }

    /**
     * The string argument is not used, and adding an existing key again replaces its delivery
     * target instead of adding a second one.
     */
    public final void addConnection(ServiceConnection serviceConnection, ServiceConnection serviceConnection2, String str) {
        connections.put(serviceConnection, serviceConnection2);
    }

    public final void bind(String s, Executor executor) {
        state = 3;
        // The current policy is captured so the finally block can restore it on every exit path,
        // including the early returns below.
        StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
        boolean atLeastS = PlatformVersion.isAtLeastS();

        if (atLeastS) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder(vmPolicy).permitUnsafeIntentLaunch().build());
        }
        try {
            bound = ConnectionSupervisor.getTracker(owner).bindService(ConnectionSupervisor.getContext(owner), s,
                    connectionCallbacks.createIntent(ConnectionSupervisor.getContext(owner)), this,
                    connectionCallbacks.getBindFlags(), executor);

            if (bound) {
                // Schedules the bind timeout
                Message message = ConnectionSupervisor.getHandler(owner).obtainMessage(1, connectionCallbacks);
                ConnectionSupervisor.getHandler(owner).sendMessageDelayed(message, ConnectionSupervisor.getBindTimeout(owner));
                return;
            }
            // The bind failed, so the state goes back to 2 and the connection is unregistered
            // anyway; an IllegalArgumentException from that unbind is ignored.
            state = 2;
            try {
                ConnectionSupervisor.getTracker(owner).unbindService(ConnectionSupervisor.getContext(owner), this);
                return;
            } catch (IllegalArgumentException unused) {
                return;
            }
        } finally {
            StrictMode.setVmPolicy(vmPolicy);
        }
    }

    public final void removeConnection(ServiceConnection serviceConnection, String s) {
        connections.remove(serviceConnection);
    }

    public final void unbind(String s) {
        // Drops any pending bind-timeout message for this config before the unbind.
        ConnectionSupervisor.getHandler(owner).removeMessages(1, connectionCallbacks);
        ConnectionSupervisor.getTracker(owner).unbindService(ConnectionSupervisor.getContext(owner), this);

        bound = false;
        state = 2;
    }

    public final boolean hasConnection(ServiceConnection serviceConnection) {
        return connections.containsKey(serviceConnection);
    }

    public final boolean hasNoConnections() {
        return connections.isEmpty();
    }

    public final boolean isBound() {
        return bound;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (ConnectionSupervisor.getConnectionLock(owner)) {
            ConnectionSupervisor.getHandler(owner).removeMessages(1, connectionCallbacks);

            binder = service;
            componentName = name;

            // Every client is told in turn, and the state becomes 1 only after all of them have
            // been called.
            for (ServiceConnection serviceConnection : (Collection<ServiceConnection>) connections.values()) {
                serviceConnection.onServiceConnected(name, service);
            }

            state = 1;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        synchronized (ConnectionSupervisor.getConnectionLock(owner)) {
            ConnectionSupervisor.getHandler(owner).removeMessages(1, connectionCallbacks);
            // The binder is cleared but the name is still stored, so getComponentName keeps
            // reporting the service after it disconnects.
            binder = null;

            componentName = name;

            for (ServiceConnection serviceConnection : (Collection<ServiceConnection>) connections.values()) {
                serviceConnection.onServiceDisconnected(name);
            }
            state = 2;
        }
    }
}
