// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map. It keeps markers and shapes, a Web-Mercator camera over the surface view's size, and
 * turns taps on the surface into marker or map clicks.
 */
public final class GoogleMap {
    /** Info-window adapter: the whole window, or null to put the contents in the default frame. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnCameraMoveStartedListener { void onCameraMoveStarted(int reason); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }

    /** Marker click; returning false lets the map open the info window. */
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    private static final double WORLD_PX_AT_MAX_ZOOM = 256.0 * (1 << 21);
    private static final int REASON_DEVELOPER_ANIMATION = 3;
    private static final float TAP_RADIUS_DP = 24.0f;

    private final View surface;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng centre = new LatLng(0.0, 0.0);
    private float zoom = MIN_ZOOM;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private boolean loaded;
    private Marker infoWindowMarker;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedListener;
    private OnMarkerClickListener markerClickListener;
    private float downX;
    private float downY;
    private boolean tapping;

    public GoogleMap(View surface) {
        this.surface = surface;
        surface.setOnTouchListener((v, event) -> onTouch(event));
        surface.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> onLayout());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::showInfoWindow);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) { return new Polygon(options, polygons); }
    public Polyline addPolyline(PolylineOptions options) { return new Polyline(options, polylines); }

    public void clear() {
        markers.clear();
        polygons.clear();
        polylines.clear();
        if (infoWindowMarker != null) {
            infoWindowMarker.hideInfoWindow();
            infoWindowMarker = null;
        }
    }

    public CameraPosition getCameraPosition() { return new CameraPosition(zoom); }

    public Projection getProjection() {
        return new Projection(centre, zoom, surface.getWidth(), surface.getHeight());
    }

    public UiSettings getUiSettings() { return uiSettings; }

    /** Moves the camera at once, telling the move-started then the camera-idle listener. */
    public void moveCamera(CameraUpdate update) {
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
            cameraMoveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
        }
        centre = newCentre;
        zoom = newZoom;
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public void setMapType(int type) { mapType = type; }
    /**
     * The stub only stores the flag. The real map throws SecurityException when location
     * permission has not been granted.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { cameraMoveStartedListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }

    /** Runs the callback once the surface has a size (at once if it already has). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback listener) {
        // Here "loaded" means the surface has a non-zero size. The real callback waits until the
        // map has finished rendering its tiles.
        if (loaded && listener != null) {
            listener.onMapLoaded();
        } else {
            mapLoadedListener = listener;
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    private static float clampZoom(float z) { return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z)); }

    private void onLayout() {
        if (!loaded && surface.getWidth() > 0 && surface.getHeight() > 0) {
            loaded = true;
            OnMapLoadedCallback listener = mapLoadedListener;
            mapLoadedListener = null;
            if (listener != null) {
                listener.onMapLoaded();
            }
        }
    }

    /** One info window at a time; its view is measured and laid out as if it were drawn. */
    private void showInfoWindow(Marker marker) {
        if (infoWindowMarker != null && infoWindowMarker != marker) {
            infoWindowMarker.hideInfoWindow();
        }
        infoWindowMarker = marker;
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        // When the adapter is missing or returns null for both methods, no view is made here. The
        // real map falls back to its default window showing the marker's title and snippet.
        if (view != null) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(unspecified, unspecified);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
    }

    /**
     * Only taps are recognised. Drags and pinches never move the camera, unlike on the real map.
     */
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
        Projection projection = getProjection();
        double nearest = TAP_RADIUS_DP * surface.getResources().getDisplayMetrics().density;
        Marker hit = null;
        for (Marker marker : markers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            double distance = Math.hypot(p.x - x, p.y - y);
            if (distance <= nearest) { // later markers are drawn on top, so they win ties
                nearest = distance;
                hit = marker;
            }
        }
        if (hit != null) {
            // The stub only opens the info window. The real default for an unconsumed marker click
            // also moves the camera to centre the marker.
            if (markerClickListener == null || !markerClickListener.onMarkerClick(hit)) {
                hit.showInfoWindow();
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }
}
