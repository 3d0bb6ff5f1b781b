/*
 * Robolectric tests of the map screen. open() first resets MapsActivity's static compass and
 * paging fields by reflection. It then registers an accelerometer and a magnetometer, grants
 * location permission, and builds the activity from an intent holding a home point and six station
 * rows, one of them unselected. The tests read the map's markers, polylines, polygons and map type
 * through the reflective field helper, and private activity methods through method. They drive the
 * screen with clicks, touch events dispatched through the activity, and sensor events. The cases
 * cover clustering, paging the shared info window, zoom limits, home, map types, the compass
 * sector, bearing and distance maths, heading matching and the strongest-first overview.
 */
package com.fenvetia.terksignalfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import config.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    /**
     * Home point from the intent; the bearing, distance and marker() helpers all measure from it.
     */
    private static final double LAT = 40.75;
    private static final double LNG = -73.99;

    private MapsActivity maps;
    private GoogleMap map;
    private View surface; // the map fragment's view
    private View window; // the shared info window
    private Sensor accel;
    private Sensor magnet;
    /**
     * Kept so the permission test can rebuild the activity from the same extras.
     */
    private Intent intent;

    /** A row of MainActivity's other-signals list, as openMap sends it. */
    private static HashMap<String, Object> station(String call, double lat, double lng, String signal, int power) {
        HashMap<String, Object> row = new HashMap<>();
        row.put("select", true);
        row.put("lat", String.valueOf(lat));
        row.put("lng", String.valueOf(lng));
        row.put("callsign", call);
        row.put("network", "ABC ");
        row.put("signal", signal);
        row.put("distance", "20 mi");
        row.put("power", String.valueOf(power));
        return row;
    }

    @Before
    public void open() throws Exception {
        // MapsActivity keeps its compass and paging state in static fields
        Object[] statics = {"frames", 0, "stableFrames", 0, "movingFrames", 0, "selectedIndex", 0, "lastHeading", 0f,
            "heading", 0f, "suppressSwitch", false, "mapReady", false, "stationText", ""};
        // The array holds name/value pairs. Static fields outlive the activity, so without this
        // reset one test's frame counts, selection or heading would carry into the next.
        for (int i = 0; i < statics.length; i += 2) {
            setStatic((String) statics[i], statics[i + 1]);
        }

        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // Both sensors are added before the activity is built, so they exist by the time it
        // starts.
        shadowOf(sensors).addSensor(accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        // three stations about 27 km north-east, close enough to share a marker at the first zoom
        rows.add(station("KAAA", 40.95, -73.80, "Strong Signal", 500));
        rows.add(station("KBBB", 40.96, -73.79, "Moderate Signal", 300));
        rows.add(station("KCCC", 40.94, -73.81, "Weak Signal", 800));
        rows.add(station("KDDD", 40.25, -73.99, "No Signal", 100)); // 55 km due south
        rows.add(station("KEEE", 40.75, -74.70, "Moderate Signal", 200)); // 60 km west
        // KZZZ is unselected. The count of 5 stations asserted later shows it is left off the map.
        HashMap<String, Object> unchosen = station("KZZZ", 41.3, -73.2, "Strong Signal", 900);
        unchosen.put("select", false);
        rows.add(unchosen);

        intent = new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class);
        intent.putExtra("LocLat", LAT);
        intent.putExtra("LocLng", LNG);
        intent.putExtra("MajorSignal", false);
        intent.putExtra("otherSignals", rows);
        maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map);
        // The tests use map right after this, so the callback must run during this call.
        fragment.getMapAsync(m -> map = m);
        surface = fragment.getView();
        // One view serves every info window, so all window asserts read this field.
        window = field(maps, "infoWindowView");
    }

    @After
    public void restoreSettings() {
        // Only the legal-button test turns animations off; this puts them back.
        AppSettings.animateButtons = true;
    }

    @Test
    public void withoutLocationPermissionTheMapStillShowsItsStations() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        assertEquals("5 stations", ((TextView) maps.findViewById(R.id.total_signals_text)).getText().toString());
        // Denying the permission only affects location; home plus three station markers still
        // appear.
        assertEquals(4, ((List<?>) field(map, "markers")).size());
    }

    @Test
    public void legalButtonTogglesOnEveryPressWithoutAnimation() {
        AppSettings.animateButtons = false;
        // With animations off every click toggles at once, with no lockout between clicks.
        for (int shown : new int[] {View.VISIBLE, View.INVISIBLE, View.VISIBLE}) {
            maps.findViewById(R.id.legalBtn).performClick();
            assertEquals(shown, maps.findViewById(R.id.legal_RL).getVisibility());
        }
    }

    @Test
    public void stationMapClustersPagesAndControls() throws Exception {
        assertEquals("5 stations", ((TextView) maps.findViewById(R.id.total_signals_text)).getText().toString());
        assertEquals(4, ((List<?>) field(map, "markers")).size()); // you-are-here, the north-east group, south, west
        List<Polyline> lines = field(map, "polylines");
        // There is one line per station marker, in marker order, each coloured by its group's
        // strongest signal. That gives strong for the north-east group, none for the south station
        // and moderate for the west.
        int[] colours = lines.stream().mapToInt(Polyline::getColor).toArray();
        assertEquals(Arrays.toString(new int[] {colour(R.color.colorTxPathStrongSignal),
                colour(R.color.colorTxPathNoSignal), colour(R.color.colorTxPathModerateSignal)}),
                Arrays.toString(colours));

        Marker group = markerWith("KAAA");
        tap(group.getPosition());
        // A tap on the group opens its info window in overview form, listing every member.
        assertTrue(group.isInfoWindowShown());
        assertEquals("Strong Signal", text(window, R.id.info_window_title));
        assertEquals("KCCC ( ABC )\nKAAA ( ABC )\nKBBB ( ABC )", text(window, R.id.info_window_subtitle1));
        // Icons follow the listed order: Weak for KCCC, Strong for KAAA, Moderate for KBBB; 0
        // marks the unused fourth slot as gone.
        assertIcons(R.drawable.ico_strength3, R.drawable.ico_strength1, R.drawable.ico_strength2, 0);
        // Each press of next shows one member as (n/3) with its single icon. The press after the
        // third wraps back to the overview.
        pressNext(group);
        assertEquals("(1/3)KAAA ( ABC )", text(window, R.id.info_window_subtitle1));
        assertIcons(R.drawable.ico_strength1, 0, 0, 0);
        pressNext(group);
        pressNext(group);
        assertEquals("(3/3)KCCC ( ABC )", text(window, R.id.info_window_subtitle1));
        pressNext(group);
        assertEquals("KCCC ( ABC )\nKAAA ( ABC )\nKBBB ( ABC )", text(window, R.id.info_window_subtitle1));

        // 25 clicks are more than the zoom range, so the camera ends at the 21 maximum; a later
        // run of clicks the other way ends at the 2 minimum.
        for (int i = 0; i < 25; i++) {
            maps.findViewById(R.id.zoom_control_inc_btn).performClick();
        }
        assertEquals(21f, map.getCameraPosition().zoom, 0f);
        assertEquals(6, ((List<?>) field(map, "markers")).size()); // every station apart
        maps.findViewById(R.id.zoom_control_dec_btn).performClick();
        assertEquals(20f, map.getCameraPosition().zoom, 0f);
        for (int i = 0; i < 25; i++) {
            maps.findViewById(R.id.zoom_control_dec_btn).performClick();
        }
        assertEquals(2f, map.getCameraPosition().zoom, 0f);
        // At the lowest zoom every station shares one marker whose snippet gives the count.
        assertEquals("5 Stations", markerWith("Stations").getSnippet()); // all in one marker

        // The camera is moved away first, so the check below proves that home recentres on the
        // home point, which lands at the surface centre.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(10, 10)));
        maps.findViewById(R.id.homeBtn).performClick();
        assertEquals(new Point(surface.getWidth() / 2, surface.getHeight() / 2),
                map.getProjection().toScreenLocation(new LatLng(LAT, LNG)));

        maps.findViewById(R.id.map_type_hybrid).performClick();
        // These are GoogleMap's map type constants: hybrid 4, satellite 2 and normal 1.
        assertEquals(4, (int) field(map, "mapType"));
        maps.findViewById(R.id.map_type_sat).performClick();
        assertEquals(2, (int) field(map, "mapType"));
        maps.findViewById(R.id.map_type_map).performClick();
        assertEquals(1, (int) field(map, "mapType"));

        for (int shown : new int[] {View.VISIBLE, View.INVISIBLE}) {
            maps.findViewById(R.id.legalBtn).performClick();
            Flow.idleFor(500); // the animated toggle acts after 50 ms and takes clicks again after 400 ms
            assertEquals(shown, maps.findViewById(R.id.legal_RL).getVisibility());
        }

        maps.findViewById(R.id.backButton).performClick();
        // Back closes the screen.
        assertTrue(maps.isFinishing());
    }

    @Test
    public void compassTurnsDrawsSectorAndSelectsStationInHeading() throws Exception {
        Marker south = markerWith("KDDD");
        // Facing 181 puts KDDD, due south, inside the sector. The compass image turns to minus the
        // heading.
        face(181f);
        RotateAnimation turn = (RotateAnimation) maps.findViewById(R.id.imageViewCompass).getAnimation();
        assertEquals(-181f, (float) field(turn, "mToDegrees"), 0.01f);
        // A sector holding a station uses the match colour, and that station becomes the selected
        // marker with its window open.
        assertEquals(colour(R.color.colorSignalRangeMatch), maps.myPolygon.getFillColor());
        // Only one sector polygon exists after the redraw.
        assertEquals(1, ((List<?>) field(map, "polygons")).size());
        assertSame(south, maps.selectedMark);
        assertTrue(south.isInfoWindowShown());
        assertEquals("KDDD ( ABC )", text(window, R.id.info_window_subtitle1));

        // Facing 100 still redraws the single sector, but with the plain colour, and it closes the
        // south marker's window.
        face(100f); // no station lies east-south-east
        turn = (RotateAnimation) maps.findViewById(R.id.imageViewCompass).getAnimation();
        assertEquals(-100f, (float) field(turn, "mToDegrees"), 0.01f);
        assertEquals(colour(R.color.colorSignalRange), maps.myPolygon.getFillColor());
        assertEquals(1, ((List<?>) field(map, "polygons")).size());
        assertFalse(south.isInfoWindowShown());
    }

    @Test
    public void bearingIsClockwiseFromNorthInEveryQuadrant() throws Exception {
        double[][] cases = { // target lat, lng, bearing from (40.75,-73.99)
            {41.25, -73.99, 0}, {41.1, -73.5, 46.4485}, {40.75, -73.3, 89.7748}, {40.4, -73.5, 133.0811},
            {40.25, -73.99, 180}, {40.4, -74.5, 228.0676}, {40.75, -74.7, 270.2317}, {41.1, -74.5, 312.4154}};
        // bearing is private, called with the from point then the to point, each as lat then lng.
        // Results must lie within 0.001 degrees, in 0 to 360 clockwise from north.
        for (double[] c : cases) {
            assertEquals(Arrays.toString(c), c[2], (double) method("bearing", double.class, double.class, double.class,
                    double.class).invoke(maps, LAT, LNG, c[0], c[1]), 0.001);
        }
    }

    @Test
    public void distanceTakesLongitudeFirstInMetres() throws Exception {
        assertEquals(111319.4908, maps.distanceMeters(LNG, LAT, LNG, LAT + 1), 1e-4); // 1 degree north, to 4 places
        // One degree east is shorter than one degree north. It comes to about 111319 m times cos
        // 40.75°, which is about 84331 m.
        assertEquals(84331.29, maps.distanceMeters(LNG, LAT, LNG + 1, LAT), 1.0); // 1 degree east
        // Swapping the two points gives the same distance.
        assertEquals(84331.29, maps.distanceMeters(LNG + 1, LAT, LNG, LAT), 1.0);
        assertEquals(0.0, maps.distanceMeters(LNG, LAT, LNG, LAT), 0.0);
    }

    @Test
    public void headingFilterWrapsAroundNorth() throws Exception {
        // The two-argument form compares headings across north. For example, 3 and 358 are 5 apart
        // and match, while 90 and 97 are 7 apart and don't.
        Method pair = method("heading_filter", float.class, float.class);
        float[][] pairs = {{3, 358, 1}, {3, 0, 1}, {3, 8, 1}, {90, 95, 1}, {90, 85, 1}, // 1: within 6 degrees
            {3, 10, 0}, {3, 200, 0}, {90, 97, 0}, {90, 83, 0}};
        for (float[] p : pairs) {
            assertEquals(Arrays.toString(p), p[2] == 1, pair.invoke(maps, p[0], p[1]));
        }

        // stations at bearings 357, 2, 88 and 93, 50 km out
        Marker west = marker(357), east = marker(2), m88 = marker(88), m93 = marker(93);
        // Replacing the activity's own list means only these four markers are searched.
        List<Marker> markers = field(maps, "markers");
        markers.clear();
        markers.addAll(Arrays.asList(west, east, m88, m93));
        // The one-argument form picks the marker whose bearing is closest to the heading and
        // stores it in nearestMarker. For example, 360 picks the 2-degree marker (2 away) over 357
        // (3 away), and 92 picks 93 over 88.
        Method one = method("heading_filter", float.class);
        Object[][] cases = {{1f, east}, {4f, east}, {355f, west}, {360f, east}, {90f, m88}, {92f, m93}};
        for (Object[] c : cases) {
            assertTrue("heading " + c[0], (boolean) one.invoke(maps, c[0]));
            assertSame("heading " + c[0], c[1], field(maps, "nearestMarker"));
        }
        // At 100 the closest marker, at 93, is 7 degrees off, so it returns false.
        assertFalse((boolean) one.invoke(maps, 100f));
    }

    @Test
    public void overviewShowsTheFourStrongestOfTheClusterStrongestFirst() throws Exception {
        String[] signal = {"Strong Signal", "Moderate Signal", "Weak Signal", "No Signal"};
        int[] power = {300, 100, 500, 200, 400, 50, 250};
        String[] strength = {signal[2], signal[3], signal[0], signal[1], signal[1], signal[0], signal[3]};
        StringBuilder cluster = new StringBuilder();
        maps.signalList.clear();
        // KOUT has the highest power but is not named in the cluster text, so it must be left out.
        maps.signalList.add(station("KOUT", 40, -74, signal[0], 999)); // not in this cluster
        for (int i = 0; i < power.length; i++) {
            maps.signalList.add(station("K" + power[i], 40, -74, strength[i], power[i]));
            cluster.append(i == 0 ? "" : "\n").append("K").append(power[i]).append(" ( ABC )");
        }
        // stationText names the cluster's members, and the overview is built only from rows it
        // names.
        setStatic("stationText", cluster.toString());
        MapsActivity.selectedIndex = 0;

        // Of the seven members the four highest powers are kept, 500, 400, 300 and 250, strongest
        // first. Their icons follow their signal words, from Strong as strength1 to No Signal as
        // strength4.
        assertEquals("K500 ( ABC )\nK400 ( ABC )\nK300 ( ABC )\nK250 ( ABC )", maps.getStationInfo(true));
        assertIcons(R.drawable.ico_strength1, R.drawable.ico_strength2, R.drawable.ico_strength3,
                R.drawable.ico_strength4);
    }

    /**
     * Holds a flat phone facing the heading: gravity on z, the field's horizontal part along the heading. The
     * sector is redrawn after more than 20 events with a changed heading, so 23 events give one redraw.
     */
    private void face(float heading) {
        // The first event is gravity from the accelerometer and the remaining 22 are magnetometer
        // events. For example, heading 0 gives the field (0, 20, -40) and heading 90 gives (-20,
        // 0, -40).
        double rad = Math.toRadians(heading);
        for (int i = 0; i < 23; i++) {
            Sensor sensor = i == 0 ? accel : magnet;
            float[] values = i == 0 ? new float[] {0f, 0f, 9.81f}
                    : new float[] {(float) (-20 * Math.sin(rad)), (float) (20 * Math.cos(rad)), -40f};
            shadowOf(maps.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
        }
    }

    /**
     * Places the point 0.45 degrees of latitude away, about 50 km, along the bearing. The
     * longitude step is divided by cos of the home latitude so east-west distances come out the
     * same.
     */
    private Marker marker(double bearing) {
        double rad = Math.toRadians(bearing);
        LatLng at = new LatLng(LAT + 0.45 * Math.cos(rad), LNG + 0.45 * Math.sin(rad) / Math.cos(Math.toRadians(LAT)));
        // The marker is built directly with an empty callback and is never added to the map; it
        // only serves the nearest-marker search.
        return new Marker(new MarkerOptions().position(at), m -> { });
    }

    /**
     * Looks the method up on MapsActivity itself and opens it for reflective calls.
     */
    private static Method method(String name, Class<?>... types) throws Exception {
        Method m = MapsActivity.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    /**
     * Returns the first marker whose snippet contains the text, skipping markers without a
     * snippet, and fails when none matches.
     */
    private Marker markerWith(String snippetPart) throws Exception {
        for (Object m : (List<?>) field(map, "markers")) {
            if (((Marker) m).getSnippet() != null && ((Marker) m).getSnippet().contains(snippetPart)) {
                return (Marker) m;
            }
        }
        throw new AssertionError("no marker with " + snippetPart);
    }

    /** A finger tap on the map where the point is drawn. */
    private void tap(LatLng where) {
        // Goes through the map projection so the tap lands where the marker is drawn.
        Point p = map.getProjection().toScreenLocation(where);
        touch(p.x, p.y);
    }

    /** A finger tap on the info window's next button, which sits centred above the marker. */
    private void pressNext(Marker marker) {
        View next = window.findViewById(R.id.info_window_btn);
        Point p = map.getProjection().toScreenLocation(marker.getPosition());
        // The window's bottom centre sits at the marker point. So the button centre is half the
        // window width left and the full window height up from it, plus the button's own offset.
        touch(p.x - window.getWidth() / 2 + next.getLeft() + next.getWidth() / 2,
                p.y - window.getHeight() + next.getTop() + next.getHeight() / 2);
        // Idling past the tap timeout lets the press be recognised as a click.
        Flow.idleFor(ViewConfiguration.getTapTimeout() + 10);
    }

    /** DOWN and UP at a point of the map, delivered through the activity's window. */
    private void touch(int x, int y) {
        int[] at = new int[2];
        // The surface's place in the window is added because the events go through the activity
        // rather than straight to the map view.
        surface.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // DOWN and UP share one timestamp and one point, so they read as a tap rather than a
            // drag.
            MotionEvent ev = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
            maps.dispatchTouchEvent(ev);
            ev.recycle();
        }
    }

    private void assertIcons(int... icons) {
        int[] ids = {R.id.info_window_signal_image1, R.id.info_window_signal_image2,
            R.id.info_window_signal_image3, R.id.info_window_signal_image4};
        // A 0 entry means that image must be gone; any other entry must be visible and drawn from
        // that resource.
        for (int i = 0; i < 4; i++) {
            ImageView image = window.findViewById(ids[i]);
            String name = "image " + (i + 1);
            assertEquals(name, icons[i] == 0 ? View.GONE : View.VISIBLE, image.getVisibility());
            if (icons[i] != 0) {
                assertEquals(name, icons[i], shadowOf(image.getDrawable()).getCreatedFromResId());
            }
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int colour(int id) {
        return ContextCompat.getColor(maps, id);
    }

    /**
     * Reads only fields declared on the owner's own class, not inherited ones, and casts to
     * whatever type the caller expects.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /**
     * The null owner works because the field is static on MapsActivity.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field f = MapsActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
