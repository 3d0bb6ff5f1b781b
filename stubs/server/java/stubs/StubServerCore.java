// Stand-in for the app's remote servers (files.example, api.example, report.example, www.fcc.gov),
// for tests and the app's start: the HTTPS server itself. Use it through StubServer.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONException;
import org.json.JSONObject;

/** Routes by Host header and path; records every request per path. Methods are public for StubServer. */
public final class StubServerCore {
    private static final char[] PASSWORD = "stubserver".toCharArray();
    private static final String[] SUBSID_FIELDS = {"email", "model", "timestamp", "ver"};
    private static final String[] REPORT_FIELDS = {"email", "model", "timestamp", "ver", "loc_lat", "loc_lng", "addr"};
    private static final Map<String, List<String>> RECEIVED = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private StubServerCore() {
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            // No named provider: once Robolectric has put Conscrypt first, this is Conscrypt's.
            SSLContext ssl = SSLContext.getInstance("TLS");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore(), PASSWORD);
            ssl.init(kmf.getKeyManagers(), null, null);
            // If it is SunJSSE's (started before Conscrypt came first, e.g. in @BeforeClass), make it set
            // up its EC tables now: done later, it would ask Conscrypt and fail every handshake.
            ssl.createSSLEngine();
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StubServerCore::handle);
            s.start();
            server = s;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("stand-in server can't start on 127.0.0.1:443", e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static List<String> received(String pathOrUrl) {
        String path = pathOrUrl.contains("://") ? URI.create(pathOrUrl).getPath() : pathOrUrl;
        return new ArrayList<>(RECEIVED.getOrDefault(path, List.of()));
    }

    public static void clearReceived() {
        RECEIVED.clear();
    }

    public static X509Certificate certificate() {
        try {
            KeyStore ks = keyStore();
            return (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String resource(String name) {
        try (InputStream in = StubServerCore.class.getResourceAsStream("/" + name)) {
            if (in == null) {
                throw new IllegalStateException("missing resource " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static KeyStore keyStore() throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = StubServerCore.class.getResourceAsStream("/stubserver.p12")) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            RECEIVED.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>())
                    .add("POST".equals(method) ? body : query == null ? "" : query);
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            switch (host + path) {
                case "files.example/models/models.txt":
                    answerGet(ex, "text/plain", resource("models.txt"));
                    break;
                case "www.fcc.gov/api/maps/proxy":
                    answerGet(ex, "text/html", FccPage.build(param(query, "startpoint")));
                    break;
                case "api.example/prod/subsid":
                    answerPost(ex, body, SUBSID_FIELDS);
                    break;
                case "report.example/prod/report":
                    answerPost(ex, body, REPORT_FIELDS);
                    break;
                default:
                    send(ex, 404, "text/plain", "not found: " + host + path);
            }
        }
    }

    private static void answerGet(HttpExchange ex, String type, String page) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            send(ex, 200, type, page);
        } else {
            send(ex, 405, "text/plain", "GET only");
        }
    }

    private static void answerPost(HttpExchange ex, String body, String[] fields) throws IOException {
        String problem = "POST".equals(ex.getRequestMethod()) ? check(body, fields) : "POST only";
        if (problem == null) {
            send(ex, 200, "application/json", "{\"status\":\"ok\"}");
        } else {
            send(ex, 400, "application/json", "{\"error\":" + JSONObject.quote(problem) + "}");
        }
    }

    /** Null when the body is a JSON object with every field; numbers for timestamp and loc_*, else strings. */
    static String check(String body, String[] fields) {
        try {
            JSONObject json = new JSONObject(body);
            for (String field : fields) {
                Object value = json.opt(field);
                boolean number = field.equals("timestamp") || field.startsWith("loc_");
                if (!(number ? value instanceof Number : value instanceof String)) {
                    return "missing or wrong " + field;
                }
            }
            return null;
        } catch (JSONException e) {
            return "not a JSON object";
        }
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
