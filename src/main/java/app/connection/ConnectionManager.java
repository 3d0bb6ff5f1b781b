package app.connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.Executor;

/**
 * One shared binding to the service a ConnectionConfig names, as ConnectionSupervisor uses it;
 * state 1 connected, 2 unbound, 3 binding.
 */
interface ConnectionManager {

    /**
     * ConnectionSupervisor branches on these three values.
     */
    int getState();

    ComponentName getComponentName();

    IBinder getBinder();

    void addConnection(ServiceConnection serviceConnection, ServiceConnection serviceConnection2, String str);

    void bind(String s, Executor executor);

    void removeConnection(ServiceConnection serviceConnection, String s);

    void unbind(String s);

    boolean hasNoConnections();

    boolean isBound();

    /**
     * ConnectionSupervisor also calls this when a bind times out, passing a name that is never
     * null.
     */
    void onServiceDisconnected(ComponentName name);
}
