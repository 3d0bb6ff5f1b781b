// Stand-in for the browser engine behind the app's hidden WebView, for tests and the app's start:
// under Robolectric a WebView loads nothing and runs no script, so this plays both parts.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import org.robolectric.shadows.ShadowWebView;

/** Call on the main (test) thread; the stand-in server must be running for https pages. */
public final class WebHost {
    // javascript:window.NAME.METHOD(document.getElementsByTagName('TAG')[0].innerHTML);
    private static final Pattern CALL = Pattern.compile("javascript:window\\.(\\w+)\\.(\\w+)\\("
            + "document\\.getElementsByTagName\\('(\\w+)'\\)\\[0\\]\\.innerHTML\\);?");
    private static final Map<WebView, String> PAGES = new WeakHashMap<>();
    private static final Map<WebView, String> DONE = new WeakHashMap<>();

    private WebHost() {
    }

    /**
     * Acts once on the WebView's last loaded URL, if not acted on yet (compared by identity): an https URL
     * is fetched from the stand-in, kept as the page, then onPageStarted/onPageFinished are called; a
     * javascript: call of the form above hands the inner HTML of that element of the kept page to the
     * named JavaScript interface. Does not idle the main looper. Returns whether it acted.
     */
    public static boolean pump(WebView webView) throws IOException {
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        if (url == null || url == DONE.get(webView)) {
            return false;
        }
        DONE.put(webView, url);
        Matcher call = CALL.matcher(url);
        if (url.startsWith("https://")) {
            shadow.getWebViewClient().onPageStarted(webView, url, null);
            PAGES.put(webView, fetch(url));
            shadow.getWebViewClient().onPageFinished(webView, url);
        } else if (call.matches()) {
            String inner = innerHtml(PAGES.getOrDefault(webView, ""), call.group(3));
            if (inner != null) { // like the script, no element means no call
                invoke(shadow.getJavascriptInterface(call.group(1)), call.group(2), inner);
            }
        } else {
            // Other javascript: URLs are ignored; a real WebView would run them.
            return false;
        }
        return true;
    }

    /** Idles the main looper, then pumps and idles again until nothing is left (at most 50 steps). */
    public static void pumpAll(WebView webView) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        for (int steps = 0; steps < 50 && pump(webView); steps++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The page body last fetched for this WebView, or null. */
    public static String page(WebView webView) {
        return PAGES.get(webView);
    }

    /**
     * Plays the browser meeting an untrusted certificate: calls the client's onReceivedSslError and
     * returns "proceed", "cancel" or "none" by what the client did with the handler.
     */
    public static String raiseSslError(WebView webView, X509Certificate cert) {
        String[] outcome = {"none"};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                outcome[0] = "proceed";
            }

            @Override
            public void cancel() {
                outcome[0] = "cancel";
            }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(cert));
        shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler, error);
        return outcome[0];
    }

    static String fetch(String url) throws IOException {
        // Fetched outside the WebView, so its client's request hooks never see it.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** Inner HTML of the first element with this tag (nesting of the same tag counted), or null. */
    static String innerHtml(String html, String tag) {
        Matcher tags = Pattern.compile("<(/?)" + tag + "(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE).matcher(html);
        int start = -1;
        int depth = 0;
        while (tags.find()) {
            boolean close = !tags.group(1).isEmpty();
            if (start < 0 && !close) {
                start = tags.end();
            }
            depth += start < 0 ? 0 : close ? -1 : 1;
            if (start >= 0 && depth == 0) {
                return html.substring(start, tags.start());
            }
        }
        return start < 0 ? null : html.substring(start);
    }

    private static void invoke(Object target, String method, String arg) {
        if (target == null) {
            return; // window.NAME is undefined: the script fails
        }
        try {
            // Any declared one-String method is called, without the @JavascriptInterface and
            // public access a real WebView needs.
            Method m = target.getClass().getDeclaredMethod(method, String.class);
            m.setAccessible(true);
            // On this thread; a real WebView calls interfaces on a background thread.
            m.invoke(target, arg);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
