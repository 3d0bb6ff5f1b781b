// Stand-in for the app's remote servers (files.example, api.example, report.example, www.fcc.gov),
// for tests and the app's start: the public entry point of the local HTTPS stand-in.
package stubs;

import java.lang.reflect.InvocationTargetException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

/**
 * Start, stop and inspect the HTTPS stand-in on 127.0.0.1:443. Robolectric loads test classes once per
 * sandbox, so each call is forwarded to the copy of {@link StubServerCore} in the system class loader:
 * one server and one record of requests per JVM, whichever class loader asks.
 */
public final class StubServer {
    private StubServer() {
    }

    /** Starts the server if it is not running (idempotent). */
    public static void start() {
        call("start");
    }

    /** Stops the server if it runs; the record of requests is kept. */
    public static void stop() {
        call("stop");
    }

    /**
     * What the server got at a path ("/prod/subsid") or URL ("https://api.example/prod/subsid"), oldest
     * first: the body of each POST, the raw query (or "") of each GET.
     */
    @SuppressWarnings("unchecked")
    public static List<String> received(String pathOrUrl) {
        return (List<String>) call("received", pathOrUrl);
    }

    /** Forgets every recorded request. */
    public static void clearReceived() {
        call("clearReceived");
    }

    /** The stand-in's self-signed certificate, read from its key store. */
    public static X509Certificate certificate() {
        return (X509Certificate) call("certificate");
    }

    private static Object call(String name, String... args) {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        try {
            return home().getMethod(name, types).invoke(null, (Object[]) args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> home() {
        try {
            return Class.forName(StubServerCore.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return StubServerCore.class;
        }
    }
}
