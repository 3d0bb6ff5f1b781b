/*
 * Drives ConnectionSupervisor against Robolectric's shadow application, which answers binds to
 * SERVICE with one fixed Binder. The tests cover one binding shared between clients, a late joiner
 * told at once, the 5000 ms bind timeout, a disconnect reaching all clients, and a failed bind
 * being undone. A last test checks that the listener adapters forward their callbacks. Client
 * records each callback in order, so the assertions compare event lists.
 */
package app.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

@RunWith(RobolectricTestRunner.class)
public class SharedConnectionTest {

    private static final ComponentName SERVICE = new ComponentName("com.example.svc", "com.example.svc.Service");
    private static final String DISCONNECTED = "disconnected";

    /** Records the binder on connect and DISCONNECTED on disconnect. */
    static class Client implements ServiceConnection {
        final List<Object> events = new ArrayList<>();

        @Override public void onServiceConnected(ComponentName name, IBinder service) { events.add(service); }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Maps the expected component to DISCONNECTED, so any other name, such as the unknown
            // fallback, appears in the list as itself.
            events.add(SERVICE.equals(name) ? DISCONNECTED : name);
        }
    }

    private final Binder binder = new Binder();
    private final Client first = new Client();
    private final Client second = new Client();
    private final ConnectionConfig config = new ConnectionConfig(SERVICE);
    private ShadowApplication shadowApp;
    private ConnectionSupervisor supervisor;

    @Before
    public void setUp() {
        shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // Any bind to SERVICE is answered with binder once the main looper runs.
        shadowApp.setComponentNameAndServiceForBindService(SERVICE, binder);
        supervisor = new ConnectionSupervisor(RuntimeEnvironment.getApplication());
    }

    @Test
    public void connectionsShareOneBindingUntilTheLastUnbinds() {
        assertTrue(supervisor.bindService(config, first, "a", null));
        // A separately built but equal config joins the same binding, so only one bound connection
        // appears after idling.
        assertTrue(supervisor.bindService(new ConnectionConfig(SERVICE), second, "b", null));
        // The shadow delivers connect callbacks through the main looper, so nothing reaches the
        // clients until it idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowApp.getBoundServiceConnections().size());
        assertEquals(Arrays.asList(binder), first.events);
        assertEquals(Arrays.asList(binder), second.events);

        supervisor.unbindService(config, first, "a");
        assertTrue(shadowApp.getUnboundServiceConnections().isEmpty());
        supervisor.unbindService(config, second, "b");
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
    }

    @Test
    public void liveBindingTellsJoinerAtOnceCancelsTimeoutAndFansOutDisconnect() {
        supervisor.bindService(config, first, "a", null);
        shadowOf(Looper.getMainLooper()).idle();

        // The binding is already connected, so the joiner gets the binder synchronously inside
        // bindService, without idling.
        supervisor.bindService(config, second, "b", null);
        assertEquals(Arrays.asList(binder), second.events);
        // Idling past 5000 ms adds no events, because the timeout message acts only on a binding
        // still in state 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
        assertEquals(Arrays.asList(binder), first.events);

        // One platform disconnect on the shared connection reaches both clients, and the bound
        // connection stays registered.
        shadowApp.getBoundServiceConnections().get(0).onServiceDisconnected(SERVICE);
        assertEquals(Arrays.asList(binder, DISCONNECTED), first.events);
        assertEquals(Arrays.asList(binder, DISCONNECTED), second.events);
        assertEquals(1, shadowApp.getBoundServiceConnections().size());
    }

    @Test
    public void bindThatNeverConnectsReportsDisconnectAfterTimeout() {
        // An executor that discards every task keeps the connect callback from arriving, so the
        // binding is still in progress when the timeout fires.
        supervisor.bindService(config, first, "a", runnable -> { });
        supervisor.bindService(config, second, "b", runnable -> { });

        // 4999 ms is one short of the 5000 ms bind timeout; the next 2 ms crosses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertTrue(first.events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));

        // When the timeout fires, both clients receive a disconnect that names SERVICE.
        assertEquals(Arrays.asList(DISCONNECTED), first.events);
        assertEquals(Arrays.asList(DISCONNECTED), second.events);
    }

    @Test
    public void failedBindIsUndoneAtOnceAndNotUnboundAgainByTheLastClient() {
        ConnectionConfig byAction = new ConnectionConfig("com.example.BIND", "com.example.svc");
        // The shadow refuses binds for this action, so bindService returns false.
        shadowApp.declareActionUnbindable("com.example.BIND");

        assertFalse(supervisor.bindService(byAction, first, "a", null));
        // The test expects the failed bind to be unbound at once, giving one unbound connection
        // before any client leaves.
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
        supervisor.unbindService(byAction, first, "a");
        // Still one: unbindService skips unbind when the binding is no longer bound.
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
    }

    @Test
    public void listenerAdaptersForwardCallbacks() {
        List<Object> heard = new ArrayList<>();
        Bundle bundle = new Bundle();
        ConnectionResult status = new ConnectionResult(7);
        ConnectionListeners.ConnectedListener connected = new ConnectedListenerAdapter(new GoogleApiClient.ConnectionCallbacks() {
            @Override public void onConnected(Bundle b) { heard.add(b); }
            @Override public void onConnectionSuspended(int cause) { heard.add(cause); }
        });
        ConnectionListeners.FailedListener failed = new FailedListenerAdapter(heard::add);

        connected.onConnected(bundle);
        connected.onConnectionSuspended(3);
        failed.onConnectionFailed(status);

        assertEquals(Arrays.asList(bundle, 3, status), heard);
    }
}
