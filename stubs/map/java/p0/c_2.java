// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package p0;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import maps.Projection;
import markers.StationInfo;
import r0.g_2;
import r0.j_2;
import r0.k_2;
import r0.l_2;
import r0.m_2;

/**
 * The map. It keeps markers and shapes, a Web-Mercator camera over the surface view's size, and
 * turns taps on the surface into marker or map clicks.
 */
public final class c_2 {
    /** Info-window adapter: a() the whole window, or null to use b() as its contents. */
    public interface a_2 {
        View a(g_2 marker);

        View b(g_2 marker);
    }

    public interface b_2 { void a(); } // camera idle
    public interface c_3 { void a(int reason); } // camera move started
    public interface d_2 { void a(LatLng point); } // map click
    public interface e_2 { void a(); } // map loaded

    /** Marker click; returning false lets the map open the info window. */
    public interface f_2 { boolean k(g_2 marker); }

    /** Camera position; b is the zoom. */
    public static final class Camera {
        public final float b;

        Camera(float zoom) {
            b = zoom;
        }
    }

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    private static final double WORLD_PX_AT_MAX_ZOOM = 256.0 * (1 << 21);
    private static final int REASON_API_MOVE = 3;
    private static final float TAP_RADIUS_DP = 24.0f;

    private final View surface;
    private final List<g_2> markers = new ArrayList<>();
    private final List<j_2> polygons = new ArrayList<>();
    private final List<l_2> polylines = new ArrayList<>();
    private final i_2 uiSettings = new i_2();
    private LatLng centre = new LatLng(0.0, 0.0);
    private float zoom = MIN_ZOOM;
    private int mapType = 1;
    private boolean myLocationEnabled;
    private boolean loaded;
    private g_2 infoWindowMarker;
    private a_2 infoWindowAdapter;
    private b_2 cameraIdleListener;
    private c_3 cameraMoveStartedListener;
    private d_2 mapClickListener;
    private e_2 mapLoadedListener;
    private f_2 markerClickListener;
    private float downX;
    private float downY;
    private boolean tapping;

    public c_2(View surface) {
        this.surface = surface;
        surface.setOnTouchListener((v, event) -> onTouch(event));
        surface.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> onLayout());
    }

    public g_2 a(StationInfo options) {
        g_2 marker = new g_2(options, this::showInfoWindow);
        markers.add(marker);
        return marker;
    }

    public j_2 b(k_2 options) { return new j_2(options, polygons); }
    public l_2 c(m_2 options) { return new l_2(options, polylines); }

    public void d() {
        markers.clear();
        polygons.clear();
        polylines.clear();
        if (infoWindowMarker != null) {
            infoWindowMarker.d();
            infoWindowMarker = null;
        }
    }

    public Camera e() { return new Camera(zoom); }

    public Projection f() {
        return new Projection(centre, zoom, surface.getWidth(), surface.getHeight());
    }

    public i_2 g() { return uiSettings; }

    /** Moves the camera at once, telling the move-started then the camera-idle listener. */
    public void h(p0.a_2 update) {
        LatLng newCentre = update.centre != null ? update.centre : centre;
        float newZoom = update.zoom != null ? clampZoom(update.zoom) : zoom;
        if (update.bounds != null) {
            int width = surface.getWidth();
            int height = surface.getHeight();
            if (width == 0 || height == 0) {
                throw new IllegalStateException(
                        "Map size can't be 0. The map view has not been laid out yet.");
            }
            width -= 2 * update.padding;
            height -= 2 * update.padding;
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("Map view is too small for the padding.");
            }
            // Spans are measured at the deepest zoom (a pixel is a few cm), south-west at (0,0).
            Projection deep = new Projection(update.bounds.southwest, MAX_ZOOM, 0, 0);
            Point ne = deep.toScreenLocation(update.bounds.northeast);
            double spanX = ne.x < 0 ? ne.x + WORLD_PX_AT_MAX_ZOOM : ne.x; // crosses 180
            double spanY = -ne.y;
            double scale = Math.min(width / Math.max(spanX, 1.0), height / Math.max(spanY, 1.0));
            newZoom = clampZoom((float) (MAX_ZOOM + Math.log(scale) / Math.log(2.0)));
            newCentre = deep.fromScreenLocation(new Point((int) Math.round(spanX / 2.0), ne.y / 2));
        }
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.a(REASON_API_MOVE);
        }
        centre = newCentre;
        zoom = newZoom;
        if (cameraIdleListener != null) {
            cameraIdleListener.a();
        }
    }

    public void i(a_2 adapter) { infoWindowAdapter = adapter; }
    public void j(int type) { mapType = type; }
    public void k(boolean enabled) { myLocationEnabled = enabled; }
    public void l(b_2 listener) { cameraIdleListener = listener; }
    public void m(c_3 listener) { cameraMoveStartedListener = listener; }
    public void n(d_2 listener) { mapClickListener = listener; }

    /** Runs the callback once the surface has a size (at once if it already has). */
    public void o(e_2 listener) {
        if (loaded && listener != null) {
            listener.a();
        } else {
            mapLoadedListener = listener;
        }
    }

    public void p(f_2 listener) { markerClickListener = listener; }

    private static float clampZoom(float z) { return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z)); }

    private void onLayout() {
        if (!loaded && surface.getWidth() > 0 && surface.getHeight() > 0) {
            loaded = true;
            e_2 listener = mapLoadedListener;
            mapLoadedListener = null;
            if (listener != null) {
                listener.a();
            }
        }
    }

    /** One info window at a time; its view is measured and laid out as if it were drawn. */
    private void showInfoWindow(g_2 marker) {
        if (infoWindowMarker != null && infoWindowMarker != marker) {
            infoWindowMarker.d();
        }
        infoWindowMarker = marker;
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.a(marker);
            if (view == null) {
                view = infoWindowAdapter.b(marker);
            }
        }
        if (view != null) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(unspecified, unspecified);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
    }

    private boolean onTouch(MotionEvent event) {
        float slop = ViewConfiguration.get(surface.getContext()).getScaledTouchSlop();
        double moved = Math.hypot(event.getX() - downX, event.getY() - downY);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapping = true;
                break;
            case MotionEvent.ACTION_MOVE:
                tapping &= moved <= slop;
                break;
            case MotionEvent.ACTION_UP:
                if (tapping && moved <= slop) {
                    tap(event.getX(), event.getY());
                }
                tapping = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                tapping = false;
                break;
            default:
                break;
        }
        return true;
    }

    /** Clicks the nearest marker within the tap radius of (x, y), else the map there. */
    private void tap(float x, float y) {
        Projection projection = f();
        double nearest = TAP_RADIUS_DP * surface.getResources().getDisplayMetrics().density;
        g_2 hit = null;
        for (g_2 marker : markers) {
            Point p = projection.toScreenLocation(marker.a());
            double distance = Math.hypot(p.x - x, p.y - y);
            if (distance <= nearest) { // later markers are drawn on top, so they win ties
                nearest = distance;
                hit = marker;
            }
        }
        if (hit != null) {
            if (markerClickListener == null || !markerClickListener.k(hit)) {
                hit.g();
            }
        } else if (mapClickListener != null) {
            mapClickListener.a(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }
}
