/*
 * Shows transmitter stations on a Google map for a location from the launch intent and draws the
 * phone's compass heading as a sector from that location. loadSignals picks station records into
 * signalList, onMapReady turns them into marker options, and updateMarkers groups those into
 * clusters, each drawn as a marker with a coloured line from the user. Sensor events update the
 * heading; after a steady or changing run the sector is redrawn, and when it points at a station
 * that marker is selected. Info windows list a cluster's strongest stations, and a hold button
 * cycles through them via the static selectedIndex and stationText.
 */
package com.fenvetia.terksignalfinder;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.addressdialog.ClusterMarker;

import config.AppSettings;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class MapsActivity extends FragmentActivity
        implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        OnMapsSdkInitializedCallback,
        SensorEventListener {

    /**
     * Static so NextStationListener can read and change it; selectMarker sets it true when a
     * different marker replaces the selected one, and the next press on the info-window button
     * clears it.
     */
    static boolean suppressSwitch = false;
    /**
     * Which entry of stationText the info window shows: 0 is the summary of up to four strongest
     * stations, 1..n picks one line of stationText, and buildStationInfo wraps values above n back
     * to 0.
     */
    static int selectedIndex = 0;
    /**
     * Newline-separated station entries of the selected cluster, each formatted as callsign, " (
     * ", network and ")"; selectMarker loads it from labelMaps.
     */
    private static String stationText = "";

    /**
     * Heading at the last sector redraw; onSensorChanged compares each new heading with it, so
     * steadiness is measured from the last redraw, not from the previous event.
     */
    private static float lastHeading;
    private static float heading;
    /**
     * Half-width in degrees of the drawn sector and the match window of both heading_filter
     * overloads; with 6, a station matches when its bearing is within 6 degrees of the heading.
     */
    private static float angleTolerance = 6.0f;

    /**
     * frames counts events skipped while below frameSize; stableFrames and movingFrames count runs
     * of steady or changing headings between sector redraws.
     */
    private static int frames;
    private static int stableFrames;
    private static int movingFrames;

    private static boolean mapReady;
    private Button backButton;
    private TextView totalSignalsText;
    private Button zoomInButton;
    private Button zoomOutButton;

    private Button homeButton;
    private Button legalButton;

    private LinearLayout legalLayout;
    private RadioGroup mapTypeGroup;
    /**
     * Number of sensor events to skip before the stability checks run; resetFrames sets it to 0,
     * so no event is held back.
     */
    private int frameSize;
    private ImageView compassImage;
    private ViewGroup infoWindowView;

    /**
     * Touch handler of the info-window button; getInfoContents hands it the marker being drawn so
     * a press rebuilds that marker's snippet.
     */
    private HoldTouchListener infoTouchHandler;

    private ImageView signalImage1;
    private ImageView signalImage2;
    private ImageView signalImage3;
    private ImageView signalImage4;

    private TextView infoTitle;
    private GoogleMap googleMap;
    private TextView infoSubtitle;
    private Button infoButton;

    /**
     * True when the intent carries the major-network lists; loadSignals then picks stations by
     * selected network instead of by each record's select flag.
     */
    private boolean majorSignal = false;
    /**
     * User location from the intent extras; every bearing, distance, sector and camera position is
     * measured from here, and it stays 0.0 if the extras cannot be read.
     */
    private double loc_lat = 0.0;
    private double loc_lng = 0.0;
    private String selectedCallsign = "";
    private double selectedLat = 0.0;
    private double selectedLng = 0.0;
    private boolean legalOpen = false;

    /**
     * Station records from the intent as HashMaps with keys such as lat, lng, callsign, network,
     * power, signal, distance and select; loadSignals copies the chosen ones into signalList.
     */
    ArrayList otherSignals = null;
    /**
     * Network entries with network and select keys, read only when majorSignal is true.
     */
    ArrayList majorNetwork = null;
    ArrayList signalList = null;
    /**
     * Bearings from the user to each station of signalList, in the same order; filled only when
     * directionalMode is false and read by the one-argument heading_filter.
     */
    ArrayList distanceList = new ArrayList();

    /**
     * Marker whose window selectMarker opened last; compared with the next marker to decide
     * whether the station index restarts.
     */
    Marker selectedMark = null;
    /**
     * Holds the polyline added last by updateMarkers; earlier lines of the same pass are reachable
     * only through the map.
     */
    Polyline selectedLine = null;

    private long lastUpdate = 0;

    /* sensor data */
    Sensor accelerometer = null;
    Sensor magneticField = null;
    Sensor gravity = null;
    SensorManager sensorManager = null;
    /**
     * Latest accelerometer (or gravity) and magnetometer readings; each event replaces one of them
     * and the rotation matrix is rebuilt from both.
     */
    float[] accelerations = new float[3];
    float[] geoMag = new float[3];
    float[] orientation = new float[3];
    float[] rotationMatrix = new float[9];
    /**
     * Overlays of the last sector redraw, removed before the next one is added; myPolygon holds
     * the sector drawn by onSensorChanged.
     */
    Polyline polyLine1 = null;
    Polyline polyLine2 = null;
    Polyline polyLine3 = null;
    Polygon myPolygon = null;
    /**
     * Length in meters of the sector drawn from the user; onMapReady sets a starting value and
     * selectMarker replaces it with the distance to the selected marker.
     */
    double range = 0.0;

    /**
     * Compass rotation at the end of the previous animation, used as the start of the next so the
     * image turns on from where it stopped.
     */
    private float fromDegree = 0.0f;
    /**
     * Zoom seen at the last camera idle; updateMarkers reruns only when the zoom differs, and the
     * custom zoom buttons step from this value.
     */
    private float zoomCache = 0.0f;
    /**
     * One marker option per station, built once in onMapReady; updateMarkers clusters these on
     * every zoom change.
     */
    private ArrayList<MarkerOptions> circleOptions = new ArrayList<>();
    private ArrayList<MarkerOptions> listAll = new ArrayList<>();
    /**
     * One single-entry map per cluster from marker position to its full station text, rebuilt by
     * updateMarkers and searched by selectMarker.
     */
    ArrayList labelMaps = null;
    /**
     * Cluster markers now on the map, in the order updateMarkers added them; the directional
     * heading_filter and findMarkerAt scan this list.
     */
    private ArrayList<Marker> markers = new ArrayList<>();
    private Marker currentMarker = null;

    /**
     * Index i of signalStrengths pairs with icon signalImgs[i] and line colour signalImgs2[i]; the
     * last entry, No Signal, is the fallback when a text matches none.
     */
    String[] signalStrengths={"Strong Signal","Moderate Signal","Weak Signal","No Signal"};
    int[] signalImgs={R.drawable.ico_strength1,R.drawable.ico_strength2,R.drawable.ico_strength3,R.drawable.ico_strength4};
    int[] signalImgs2={R.color.colorTxPathStrongSignal,R.color.colorTxPathModerateSignal,R.color.colorTxPathWeakSignal,R.color.colorTxPathNoSignal};

    private boolean test = false;

    private boolean zoomEnabled = false;
    /**
     * True: the heading is matched against the bearings of cluster markers and the closest one is
     * selected. False: it is matched against the cached bearings in distanceList and the marker is
     * looked up at the sector tip.
     */
    private boolean directionalMode = true;

    /**
     * Best match of the last directional heading_filter call; it is not cleared when nothing
     * matches.
     */
    private Marker nearestMarker = null;
    /**
     * Marker last opened by onMarkerClick; cleared by a map tap or a second click on it, and while
     * set, touchMode 1 keeps the sector from opening or hiding windows.
     */
    private Marker clickedMarker = null;

    /**
     * Most stations kept in topStations and shown with icons in the summary; the info window has
     * four icon slots.
     */
    private int displayCount = 4;

    private ArrayList topStations = new ArrayList();

    /**
     * Tells whether bearings one and two lie within angleTolerance, with a wrap case around north
     * when one is below the tolerance. With tolerance 6: one=100 and two=104 match through the
     * plain difference; one=2 and two=358 match because 360-358-2 is 0.
     */
    private boolean heading_filter(float one, float two) {
        if (one < angleTolerance || (360.0f - one) < angleTolerance)
        {
            if (one < angleTolerance && ((two - one) < angleTolerance
                    || Math.abs(360.0f - two - one) < angleTolerance))
            {
                return true;
            }
        }
        else
        {
            // Away from north the signed gap is compared by absolute value, so two may lie on
            // either side of one.
            double diff = two - one;

            if (Math.abs(diff) <= angleTolerance)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether heading one points at a station. In directional mode it scans every cluster
     * marker, leaves the one with the smallest angular gap in nearestMarker and returns true if
     * any matched; otherwise it returns at the first cached bearing in distanceList within
     * tolerance. Bearings near north are handled apart, so a heading of 359 can match a station at
     * 2.
     */
    private boolean heading_filter(float one) {
        if (directionalMode) {
            // prevDiff is the best gap so far, with -1 meaning no match yet; a later marker
            // replaces nearestMarker only when its gap is strictly smaller, so ties keep the
            // earlier marker.
            double prevDiff = -1;
            boolean result = false;
            for (Marker gm : markers) {
                // Bearing from the user to this marker, narrowed to float like the heading it is
                // compared with.
                double value = (float) bearing(loc_lat, loc_lng, gm.getPosition().latitude, gm.getPosition().longitude);
                double diff;

                // Station bearing at least angleTolerance away from north on both sides: a plain
                // absolute difference decides the match.
                if (!(value < angleTolerance) && !((360.0 - value) < angleTolerance))
                {
                    diff = one - value;
                    if (!(Math.abs(diff) <= angleTolerance)) {
                        continue;
                    }
                    if (prevDiff != -1) {
                        if (prevDiff > Math.abs(diff)) {
                            prevDiff = Math.abs(diff);
                            nearestMarker = gm;
                        }
                        // result was already set true by the first match, so continuing after
                        // storing a closer marker keeps it true.
                        continue;
                    }
                    prevDiff = Math.abs(diff);
                    nearestMarker = gm;
                }
                else if (!(value < angleTolerance))
                {
                    // station bearing close to 360, the heading may be on either side of north
                    double headingValue = one;
                    double gap;
                    boolean matched;
                    // Heading at or below the station bearing: the gap is value minus heading, or
                    // for a heading just past north, 360 minus value plus heading. With tolerance
                    // 6, value 357 and heading 2 give a direct gap of 355, then a wrapped gap of
                    // 5, which matches.
                    if (headingValue <= value) {
                        gap = value - headingValue;
                        if (!(gap <= angleTolerance)) {
                            double wrapped = 360.0 - value + headingValue;
                            if (!(Math.abs(wrapped) <= angleTolerance)) {
                                gap = 0.0;
                                matched = false;
                            } else {
                                gap = Math.abs(wrapped);
                                matched = true;
                            }
                        } else {
                            matched = true;
                        }
                    } else {
                        // Heading above the station bearing but below 360, e.g. value 356 and
                        // heading 359 give a gap of 3.
                        double ahead = headingValue - value;
                        if (!(ahead <= angleTolerance)) {
                            gap = 0.0;
                            matched = false;
                        } else {
                            gap = Math.abs(ahead);
                            matched = true;
                        }
                    }
                    // Skip unless matched and strictly closer than the best so far.
                    if (!matched || prevDiff != -1 && !(prevDiff > gap)) {
                        continue;
                    }
                    nearestMarker = gm;
                    prevDiff = gap;
                }
                else
                {
                    // Station bearing within angleTolerance of 0: a heading close above it matches
                    // by plain difference, a heading just below 360 through rest, its distance
                    // from 360.
                    diff = one - value;
                    if (Math.abs(diff) <= angleTolerance) {
                        if (prevDiff != -1 && !(prevDiff > Math.abs(diff))) {
                            continue;
                        }
                    } else {
                        double rest = 360.0f - one;
                        // Example: heading 358 and station 3 give rest 2 and rest+value 5, under a
                        // tolerance of 6, so it matches.
                        if (!(Math.abs(rest + value) < angleTolerance)) {
                            continue;
                        }
                        diff = rest - value;
                        if (prevDiff != -1 && !(prevDiff > Math.abs(diff))) {
                            continue;
                        }
                    }
                    prevDiff = Math.abs(diff);
                    nearestMarker = gm;
                }
                // Reached only after a match, so result is true once any marker matched.
                result = true;
            }

            return result;
        }

        // Non-directional mode compares the heading with each bearing cached by loadSignals and
        // stops at the first one in range; no marker is chosen here.
        int size = distanceList.size();
        for (int i = 0; i < size; i++) {
            double value = (Double) distanceList.get(i);

            if (!(value < angleTolerance) && !((360.0 - value) < angleTolerance))
            {
                if (Math.abs(one - value) <= angleTolerance) {
                    return true;
                }
            }
            else if (value < angleTolerance && ((one - value) < angleTolerance
                    || Math.abs(360.0f - one - value) < angleTolerance))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Delegates to buildStationInfo, which reads the static stationText and selectedIndex, so
     * callers such as selectMarker and the next-station button set those first.
     */
    final String getStationInfo(boolean search) {
        if(search) {
            return buildStationInfo();
        }
        else{
            return buildStationInfo();
        }
    }


    /**
     * Builds the info-window text for stationText and sets the four signal icons to match. With
     * selectedIndex 0 it lists up to four of the strongest matching stations, strongest first, or
     * "N Stations" for 20 or more; with 1..n it shows that one station as "(i/n)" plus its entry;
     * above n it resets to 0 and returns the summary. Entries are matched to signalList records by
     * callsign and network, so both must come from the same load.
     */
    private String buildStationInfo() {

        // Get total number of stations of the selected marker
        final String[] signals = stationText.split("\n");
        final int stations = signals.length;

        final ImageView[] saved_images = {signalImage1, signalImage2, signalImage3, signalImage4};

        // topStations is rebuilt on each call.
        topStations.clear();
        if(selectedIndex == 0) {
            // Icons start hidden; only those for listed stations are shown below.
            signalImage1.setVisibility(View.GONE);
            signalImage2.setVisibility(View.GONE);
            signalImage3.setVisibility(View.GONE);
            signalImage4.setVisibility(View.GONE);

            // Set Array for 'Signal' labels and icons
            int maxCount = signalStrengths.length;

            // With 20 or more entries no station is looked up and no icon is shown.
            if (stations < 20) {
                // Correlate stations returned to detailed signals list for a match to signal strength
                int detailCount = signalList.size();
                String detailedType = "";

                // For each servicing station
                for (int i = 0; i < stations; i++) {
                    // Search for the detailed information from the stations list
                    for (int j = 0; j < detailCount; j++) {

                        // Get the HashMap of the servicing stations detailed information
                        HashMap detailMap = (HashMap) signalList.get(j);

                        // Build the HashMap key "station info"
                        String detailStation = (String) detailMap.get("callsign") + " ( " + (String) detailMap.get("network") + ")";

                        // If the stations key from the HashMap matches the key from the stations list
                        if (signals[i].equals(detailStation)) {
                            // Keeps at most displayCount records: once full, a new match replaces
                            // the weakest kept record only if its power is strictly higher. With
                            // kept powers 5, 9, 7, 8, power 6 replaces 5 and power 5 does not.
                            if(topStations.size() < displayCount) {
                                topStations.add(detailMap);
                            }
                            else {
                                // compare power level of current signal to lowest power level of the kept list
                                int power = Integer.parseInt((String) detailMap.get("power"));

                                // get index of the weakest power level
                                int weakestIndex = indexOfWeakest(topStations);
                                HashMap map = (HashMap) topStations.get(weakestIndex);

                                int power2 = Integer.parseInt((String) map.get("power"));

                                // if current power is greater than the lowest
                                if(power > power2) {
                                    topStations.remove(map);
                                    topStations.add(detailMap);
                                }
                            }
                            // Only the first signalList record matching an entry is used.
                            break;
                        }
                    }
                }

                // Order by power, highest first, so the first icon and line belong to the
                // strongest station.
                sortTopStations();
                // Adjust the list length to display number if fewer
                int maxDisplay = topStations.size();

                if(maxDisplay > 4) {
                    // Adjust count to max display of 4
                    maxDisplay = 4;
                }
                // Show top 4 or less, strongest first
                for (int k = 0; k < maxDisplay; k++) {
                    HashMap detailMap = (HashMap) topStations.get(k);
                    // Get the detailed signal information for the selected station
                    String detailedSignal = (String) detailMap.get("signal");

                    // Finds the icon whose signalStrengths text equals the record's signal; a
                    // signal matching none leaves this slot hidden while its station line is still
                    // added.
                    for (int z = 0; z < maxCount; z++) {
                        if (detailedSignal.equals(signalStrengths[z])) {
                            // Images to display in info window based on set max above
                            if(k < displayCount) {
                                saved_images[k].setImageResource(signalImgs[z]);
                                saved_images[k].setVisibility(View.VISIBLE);
                                // Setting z to maxCount ends the loop after the first match.
                                z = maxCount;
                            }
                            else {
                                z = maxCount;
                            }
                        }
                    }

                    // Build the HashMap key "station info"
                    String foundStation = (String) detailMap.get("callsign") + " ( " + (String) detailMap.get("network") + ")";

                    // Copy to the new string to pass back for display with infoWindow
                    detailedType = detailedType + foundStation;
                    // If not the last item
                    if(k < maxDisplay-1)
                        detailedType = detailedType + "\n";
                }

                return detailedType;
            }

            // Reached for 20 or more entries; the text is just the count, e.g. "25 Stations".
            return stations + " Stations";

            // If selected is out of range
        }else if(selectedIndex > stations) {
            // Set to default display
            selectedIndex = 0;
            // Recursing with 0 returns the summary, so stepping past the last station cycles back:
            // with 3 stations, index 4 becomes 0.
            return buildStationInfo();
        }else{
            signalImage1.setVisibility(View.GONE);
            signalImage2.setVisibility(View.GONE);
            signalImage3.setVisibility(View.GONE);
            signalImage4.setVisibility(View.GONE);

            // Set Array for 'Signal' labels and icons
            int maxCount = signalStrengths.length;

            // Set info window signal icon
            signalImage1.setImageResource(signalImgs[maxCount - 1]);

            // Correlate selected station to detailed signals list for a match to signal strength
            int detailCount = signalList.size();
            // Stays empty when no record matches the selected entry, which leaves the No Signal
            // icon set above.
            String detailedSignal = "";

            for (int i = 0; i < detailCount; i++) {
                // Get the HashMap of the selected station
                HashMap detailMap = (HashMap) signalList.get(i);

                // Build the HashMap key "station info"
                String detailStation = (String) detailMap.get("callsign") + " ( " + (String) detailMap.get("network") + ")";

                // If the selected station key from the HashMap matches the station key from the stations list
                if (signals[selectedIndex-1].equals(detailStation)) {
                    detailedSignal = (String) detailMap.get("signal");
                    // break out of the loop
                    i = detailCount;
                }
            }

            for (int j = 0; j < maxCount; j++) {
                // If the captured signal strength matches index of signal strength array
                if (detailedSignal.equals(signalStrengths[j])) {
                    signalImage1.setImageResource(signalImgs[j]);
                    // break out of the loop
                    j = maxCount;
                }
            }
            signalImage1.setVisibility(View.VISIBLE);

            // Example: with 3 entries and selectedIndex 2 the text is "(2/3)" followed by the
            // second entry.
            return "(" + selectedIndex + "/" + stations + ")" + signals[selectedIndex-1];
        }
    }

    /**
     * Returns the short marker label, "N Stations" for 4 or more entries (e.g. "5 Stations") and
     * the full text otherwise, and records the full text under the marker position so selectMarker
     * can restore it.
     */
    private String addLabel(String stationInfo, LatLng mLatLng) {
        String[] split = stationInfo.split("\n");
        int count = split.length;
        String label = count >= 4 ? count + " Stations" : stationInfo;

        // Each cluster gets its own single-entry map, so labelMaps lists clusters in the order
        // updateMarkers adds them.
        HashMap<LatLng, String> holdiInfoMap = new HashMap<LatLng, String>();
        holdiInfoMap.put(mLatLng, stationInfo);
        labelMaps.add(holdiInfoMap);

        return label;
    }

    /**
     * Returns the first marker in markers whose bearing from the user is within tolerance of the
     * bearing to latLng, passing the marker bearing first to the two-argument heading_filter; null
     * when none matches. The sector tip is passed here, so the heading is compared through the
     * tip's bearing.
     */
    private Marker findMarkerAt(LatLng latLng) {
        for(Marker marker : markers)
        {
            // Station Bearing
            float angle = (float) bearing( loc_lat, loc_lng, marker.getPosition().latitude, marker.getPosition().longitude);
            // Device Bearing = azimuth
            float angle2 = (float) bearing( loc_lat, loc_lng, latLng.latitude, latLng.longitude );
            boolean found = heading_filter( angle, angle2 );

            if(found)
            {
                return marker;
            }
        }

        return null;
    }

    /**
     * Index of the record with the lowest parsed power; the list must not be empty, and ties keep
     * the first, e.g. powers 30, 10, 10 give 1.
     */
    private int indexOfWeakest(ArrayList list) {
        int index = 0;
        HashMap map = (HashMap) list.get(index);
        int listCount = list.size();
        int current = Integer.parseInt((String) map.get("power"));
        int value = 0;
        for(int i=1; i<listCount; i++)
        {
            map = (HashMap) list.get(i);
            value = Integer.parseInt((String) map.get("power"));
            if(value < current)
            {
                current = value;
                index = i;
            }
        }

        return index;
    }

    /**
     * Converts density-independent pixels to pixels, adding 0.5 before the cast so positive
     * results round to nearest: 10 dp at density 2.625 gives 26.75, cast to 26.
     */
    public static int dpToPx(Context cn, float dp) {
        float density = cn.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Initial great-circle bearing in degrees, clockwise from north in 0 to under 360, from (dM,
     * gM) to (dP, gP), each as latitude then longitude. It takes the central angle's cosine wA and
     * sine two, gets the east-west part from asin, which spans only -90 to 90, and moves it into
     * the southern half when the destination lies south of the start.
     */
    private double bearing(double dM, double gM, double dP, double gP) {
        double angleRad = dM * Math.PI / 180.0D;
        double angleRad1 = gM * Math.PI / 180.0D;
        double angleRad2 = dP * Math.PI / 180.0D;
        double angleRad3 = gP * Math.PI / 180.0D;
        double wA = Math.sin(angleRad) * Math.sin(angleRad2)
                + Math.cos(angleRad) * Math.cos(angleRad2)
                * Math.cos(angleRad3 - angleRad1);
        // Identical points make two zero, so the asin argument is 0/0 and the result is NaN.
        double two = Math.sqrt(1.0D - wA * wA);
        double three = Math.asin(Math.cos(angleRad2) * Math.sin(angleRad3 - angleRad1) / two) * 180.0D / Math.PI;
        // Example: from (1, 0) to (0, 0) asin gives 0, the destination is south and not west, so
        // the result is 180 - 0 = 180; from (0, 0) to (1, 0) it stays 0, due north.
        if (angleRad > angleRad2) {
            if (angleRad1 > angleRad3) {
                three = -180.0D - three;
            } else {
                three = 180.0D - three;
            }
        }

        // Bearings west of north come out negative and are moved into range, e.g. -90 becomes 270.
        if (three < 0.0D) {
            three += 360.0D;
        }
        return three;
    }

    /**
     * Opens a marker's info window and makes it the selected cluster. The user's own marker is
     * only recentred when zoomEnabled. For another marker it reloads stationText from labelMaps
     * and resets the station index, except when the same marker comes again with no click pending,
     * which keeps the index the next-station button reached. It then stores the marker as
     * selected, sets range to its distance so the sector reaches it, and returns true so the map
     * skips its default click handling.
     */
    private boolean selectMarker(Marker marker, boolean clicked) {

        // Exact coordinate equality identifies the "You are here" marker placed at the user
        // location.
        if( loc_lat == marker.getPosition().latitude && loc_lng == marker.getPosition().longitude )
        {
            if(zoomEnabled) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(loc_lat, loc_lng)));
                marker.showInfoWindow();
            }
            return true;
        }

        boolean lookupLabel = true;

        // Currently selected marker
        if (selectedMark != null) {
            selectedMark.hideInfoWindow();

            // Marks a switch to a different marker; NextStationListener clears this on its next
            // press.
            if (!selectedMark.equals(marker)) {
                suppressSwitch = true;
            } else {
                suppressSwitch = false;
                // Same marker reselected by the heading sector with no click pending: keep
                // stationText and selectedIndex. A click on the already selected marker clears
                // clickedMarker and reloads.
                if (clickedMarker == null) {
                    lookupLabel = false;
                } else {
                    clickedMarker = null;
                }
            }
        }

        if (lookupLabel) {
            int length = labelMaps.size();
            // Every map is checked; a later one with the same position overwrites the text set by
            // an earlier one.
            for (int i = 0; i < length; i++) {
                HashMap maps = (HashMap) labelMaps.get(i);
                String path_info = (String) maps.get(marker.getPosition());

                if(path_info != null) {
                    selectedIndex = 0;
                    stationText = path_info;
                    // The snippet becomes the summary because selectedIndex was just reset to 0.
                    marker.setSnippet(getStationInfo(clicked));
                }
            }
        }

        // Bounds span the user location and a point 2.46 degrees of longitude east of it; the zoom
        // that fits them is kept while the camera is then recentred on the user.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        double markerLat = marker.getPosition().latitude;
        double markerLng = marker.getPosition().longitude;
        builder.include(new LatLng(loc_lat, loc_lng));
        double temp_lng = loc_lng + 2.46d;
        builder.include(new LatLng(loc_lat, temp_lng));
        AppSettings.log("MapsActivity", "New bounds 2 !!");
        LatLngBounds bounds = builder.build();
        if (zoomEnabled) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 10);
            googleMap.moveCamera(cameraUpdate);
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(loc_lat, loc_lng)));
        }
        marker.showInfoWindow();
        selectedMark = marker;
        selectedLat = marker.getPosition().latitude;
        selectedLng = marker.getPosition().longitude;
        // distanceMeters takes longitude before latitude for each point.
        range = distanceMeters(loc_lng, loc_lat, marker.getPosition().longitude, marker.getPosition().latitude);
        return true;
    }

    /**
     * Rebuilds all cluster markers and user lines for the current projection. Marker options are
     * merged greedily: each joins the first existing cluster whose bounds contain its position,
     * otherwise it starts a new cluster, so the result depends on the order of circleOptions. The
     * map is then cleared and redrawn, labelMaps and markers are rebuilt to match the new markers,
     * and each cluster gets a line from the user coloured by its title.
     */
    private void updateMarkers() {

        // Screen projection at the current zoom; clusters are built from it, so they change when
        // the zoom changes.
        Projection projection = googleMap.getProjection();

        final LatLng locationOnline = new LatLng(loc_lat, loc_lng);

        listAll.clear();
        for (MarkerOptions circleOption : circleOptions)
        {
            final Point mapPoint = projection.toScreenLocation(circleOption.getPosition());

            if (mapPoint.x >= 0 && mapPoint.y >= 0
                    && mapPoint.x <= this.getResources().getDisplayMetrics().widthPixels) {
                int y = mapPoint.y;
                int heightPixels = this.getResources().getDisplayMetrics().heightPixels;
            }

            // Every marker is clustered, on screen or not
            listAll.add( circleOption );
        }

        ArrayList<ClusterMarker> clusterk = new ArrayList<>();
        outer:
        for (MarkerOptions circleOption : listAll) {
            ClusterMarker newCluster;
            if(clusterk.size() == 0) {
                newCluster = new ClusterMarker(this, circleOption, projection, 80);
            }
            else {
                // Add the marker to an existing cluster covering its position
                for (ClusterMarker cluster : clusterk) {
                    // First containing cluster wins; the labelled continue moves to the next
                    // option so each option joins one cluster only.
                    if(cluster.getBounds().contains(circleOption.getPosition())) {
                        cluster.addStation(circleOption);
                        continue outer;
                    }
                }
                newCluster = new ClusterMarker(this, circleOption, projection, 80);
            }
            clusterk.add(newCluster);
        }

        for (ClusterMarker cluster : clusterk) {
            // Called after every option is assigned, so each cluster is complete when updated.
            cluster.updatePosition();
        }

        // clear() removes every marker, polyline and polygon, the sector included, so the user
        // marker is added again and the old Marker objects in markers are dropped below.
        googleMap.clear();
        googleMap.addMarker(new MarkerOptions().position(locationOnline).title("You are here !!").alpha(0.8f).icon(BitmapDescriptorFactory.defaultMarker(0.0f)));

        // labelMaps is created on first use and rebuilt here so its entries match the markers just
        // added.
        if(labelMaps == null)
            labelMaps = new ArrayList();
        else
            labelMaps.clear();

        markers.clear();
        for (ClusterMarker cluster : clusterk) {
            // Add the marker to the map
            cluster.getInfo().snippet(addLabel(cluster.getLabel(), cluster.getInfo().getPosition()));
            Marker marker = googleMap.addMarker(cluster.getInfo());
            markers.add(marker);

            LatLng latLng_online = cluster.getInfo().getPosition();

            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.add(locationOnline);
            polylineOptions.add(latLng_online);

            // Set default if no match is made to color from the signal strength list
            int itConfidence = signalStrengths.length;
            // Starts with the No Signal colour, the last entry, and is replaced when the cluster
            // title matches a signalStrengths text.
            int colorId = ContextCompat.getColor(this, signalImgs2[itConfidence - 1]);
            polylineOptions.color(colorId);

            // Loop thru signal strengths list to correlate signal to color
            for (int k = 0; k < itConfidence; k++) {
                if (cluster.getInfo().getTitle().equals(signalStrengths[k])) {
                    colorId = ContextCompat.getColor(this, signalImgs2[k]);
                    polylineOptions.color(colorId);
                    break;
                }
            }
            // Only the last line stays referenced; all lines go with the next clear().
            selectedLine = googleMap.addPolyline(polylineOptions);
            selectedLine.setWidth(10.0f);
        }
    }

    /**
     * Fills signalList with the station records to show, taken from otherSignals. With
     * majorSignal, every record whose network matches a selected majorNetwork entry is taken;
     * otherwise every record whose select is true. The first record taken sets selectedLat,
     * selectedLng and selectedCallsign, and in non-directional mode each record's bearing from the
     * user is appended to distanceList in step with signalList. Each record needs a Boolean select
     * and lat and lng whose string form parses as a number.
     */
    private void loadSignals() {
        if(signalList == null) {
            signalList = new ArrayList();
        }
        else {
            signalList.clear();
        }

        // distanceList is reset only in non-directional mode, the only mode that fills it.
        if(directionalMode == false) {
            if(distanceList == null) {
                distanceList = new ArrayList();
            }
            else {
                distanceList.clear();
            }
        }

        if( majorSignal ) {
            AppSettings.log("MapsActivity","majorSignal = true");
            int length_major = majorNetwork.size();

            // True once the first matching record has set the selected station fields; later
            // matches leave them alone.
            boolean selected_major = false;
            for(int l=0; l < length_major; l++) {
                HashMap major_map = (HashMap) majorNetwork.get(l);
                String network = (String) major_map.get("network");
                boolean selected = (Boolean) major_map.get("select");

                if(true == selected) {
                    int length_otherSignals = otherSignals.size();

                    for(int i=0; i < length_otherSignals; i++) {
                        HashMap maps = (HashMap) otherSignals.get(i);
                        String network_i = (String) maps.get("network");

                        if( network.equals(network_i) ) {

                            // After both writes the record's select flag ends true in the shared
                            // otherSignals map.
                            maps.put("select",false);
                            if( false == selected_major ) {
                                selectedLat = Double.valueOf(String.valueOf(maps.get("lat"))).doubleValue();
                                selectedLng = Double.valueOf(String.valueOf(maps.get("lng"))).doubleValue();
                                selectedCallsign = String.valueOf(maps.get("callsign"));
                                selected_major = true;
                            }

                            maps.put("select",true);
                            // Add all records for all stations of the selected major network
                            signalList.add(maps);

                            double lat = Double.valueOf(String.valueOf(maps.get("lat"))).doubleValue();
                            double lng = Double.valueOf(String.valueOf(maps.get("lng"))).doubleValue();

                            // Computed for every record but stored only in non-directional mode.
                            double azimuth = bearing(loc_lat, loc_lng, lat, lng);

                            if(directionalMode == false) {
                                // Cache bearing from current location to the station
                                distanceList.add(azimuth);
                            }
                        }
                    }
                }
            }

        }
        else{
            AppSettings.log("MapsActivity","majorSignal = false");
            int length_otherSignals = otherSignals.size();
            boolean selected_major = false;

            // Synthetic records used only when test is true; their lat and lng are replaced below
            // with points around the user.
            HashMap testMaps_0 = new HashMap();
            HashMap testMaps_1 = new HashMap();
            HashMap testMaps_2 = new HashMap();
            HashMap testMaps_3 = new HashMap();

            for(int i=0; i < length_otherSignals; i++) {
                HashMap maps = (HashMap) otherSignals.get(i);
                boolean selected = (Boolean) maps.get("select");

                if(true == selected) {
                    if( false == selected_major ) {
                        selectedLat = Double.valueOf(String.valueOf(maps.get("lat"))).doubleValue();
                        selectedLng = Double.valueOf(String.valueOf(maps.get("lng"))).doubleValue();
                        selectedCallsign = String.valueOf(maps.get("callsign"));

                        AppSettings.log("MapsActivity", "target lat = " + selectedLat + " , target lng = " + selectedLng);

                        // Testing purposes adding a bunch of points to transmitter location lat/lng
                        if(test) {
                            testMaps_0.put("lat", maps.get("lat"));
                            testMaps_0.put("lng", maps.get("lng"));
                            testMaps_0.put("select", true);
                            testMaps_0.put("callsign", "TestE");
                            testMaps_0.put("power", -10);
                            testMaps_0.put("network", "NetE");

                            testMaps_1.put("lat", maps.get("lat"));
                            testMaps_1.put("lng", maps.get("lng"));
                            testMaps_1.put("select", true);
                            testMaps_1.put("callsign", "TestW");
                            testMaps_1.put("power", -10);
                            testMaps_1.put("network", "NetW");

                            testMaps_2.put("lat", maps.get("lat"));
                            testMaps_2.put("lng", maps.get("lng"));
                            testMaps_2.put("select", true);
                            testMaps_2.put("callsign", "TestS");
                            testMaps_2.put("power", -10);
                            testMaps_2.put("network", "NetS");

                            testMaps_3.put("lat", maps.get("lat"));
                            testMaps_3.put("lng", maps.get("lng"));
                            testMaps_3.put("select", true);
                            testMaps_3.put("callsign", "TestN");
                            testMaps_3.put("power", -10);
                            testMaps_3.put("network", "NetN");
                        }

                        selected_major = true;
                    }

                    // Add signal reference information to available signal list
                    signalList.add(maps);

                    double lat = Double.valueOf(String.valueOf(maps.get("lat"))).doubleValue();
                    double lng = Double.valueOf(String.valueOf(maps.get("lng"))).doubleValue();

                    double azimuth = bearing(loc_lat, loc_lng, lat, lng);

                    if(directionalMode == false) {
                        // Cache bearing from current location to the station
                        distanceList.add(azimuth);
                    }
                }
            }

            // Adds four synthetic stations 0.4 degrees of latitude north and south and 0.5 degrees
            // of longitude east and west of the user, with lat and lng stored as strings like the
            // records from the intent.
            if(test) {
                // Test stations north, south, east and west of the current location
                // North
                double tempLat = loc_lat + 0.4;
                double tempLng = loc_lng;
                testMaps_3.put("lat", Double.toString(tempLat));
                testMaps_3.put("lng", Double.toString(tempLng));
                signalList.add(testMaps_3);
                if(directionalMode == false) {
                    double azimuth = bearing(loc_lat, loc_lng, tempLat, tempLng);
                    distanceList.add(azimuth);
                }

                // South
                tempLat = loc_lat - 0.4;
                tempLng = loc_lng;
                testMaps_2.put("lat", Double.toString(tempLat));
                testMaps_2.put("lng", Double.toString(tempLng));
                signalList.add(testMaps_2);
                if(directionalMode == false) {
                    double azimuth = bearing(loc_lat, loc_lng, tempLat, tempLng);
                    distanceList.add(azimuth);
                }

                // East
                tempLat = loc_lat;
                tempLng = loc_lng + 0.5;
                testMaps_0.put("lat", Double.toString(tempLat));
                testMaps_0.put("lng", Double.toString(tempLng));
                signalList.add(testMaps_0);
                if(directionalMode == false) {
                    double azimuth = bearing(loc_lat, loc_lng, tempLat, tempLng);
                    distanceList.add(azimuth);
                }

                // West
                tempLat = loc_lat;
                tempLng = loc_lng - 0.5;
                testMaps_1.put("lat", Double.toString(tempLat));
                testMaps_1.put("lng", Double.toString(tempLng));
                signalList.add(testMaps_1);
                if(directionalMode == false) {
                    double azimuth = bearing(loc_lat, loc_lng, tempLat, tempLng);
                    distanceList.add(azimuth);
                }
            }
        }
    }


    /**
     * With frameSize 0 the skip gate in onSensorChanged never holds an event back.
     */
    private void resetFrames() {
        frameSize = 0;
    }

    /**
     * Sorts topStations in place by parsed power, highest first: for each slot it swaps in any
     * later record with higher power than the current holder. Powers 10, 30, 20 become 30, 10, 20
     * after the first slot and 30, 20, 10 after the second.
     */
    private void sortTopStations() {
        for(int i=0,size=topStations.size();i<size-1;i++) {
            HashMap currentStation = (HashMap)topStations.get(i);
            int maxPower = Integer.parseInt((String)currentStation.get("power"));

            for(int j=i+1;j<size;j++) {
                HashMap defriendedStation = (HashMap)topStations.get(j);
                int candidatePower = Integer.parseInt((String)defriendedStation.get("power"));
                if(candidatePower>maxPower) {
                    topStations.set(i,defriendedStation);
                    topStations.set(j,currentStation);
                    currentStation = (HashMap)topStations.get(i);
                    maxPower = Integer.parseInt((String)currentStation.get("power"));
                }
            }
        }
    }

    /**
     * Great-circle distance in meters by the haversine formula, arguments in
     * longitude-then-latitude order, rounded to four decimal places. From (lat 0, lng 0) to (lat
     * 1, lng 0) it returns about 111319.4908.
     */
    public double distanceMeters(double lngA, double latA, double lngB, double latB) {
        double R = 6378137; // WGS84 radius
        double latALatRad = (latA * Math.PI) / 180;
        double latBLatRad = (latB * Math.PI) / 180;
        double latDiff = latALatRad - latBLatRad;
        double lngDiff = (lngA * Math.PI) / 180 - (lngB * Math.PI) / 180;
        double a = Math.pow(Math.sin(latDiff / 2), 2) +
                Math.cos((latALatRad)) * Math.cos(latBLatRad) *
                        Math.pow(Math.sin(lngDiff / 2), 2);

        // The cast applies to the rounded long before the division, so dividing by 10000L yields a
        // double with four decimals instead of an integer quotient.
        return (double) Math.round( Math.asin(Math.sqrt(a)) * 2 * R * 10000.0D ) / 10000L;
    }


    /**
     * Runs once the map from getMapAsync is ready: wires listeners and the info-window adapter,
     * loads station records, adds the user marker, fits the camera and turns each record into a
     * marker option in circleOptions. Nothing is clustered here; the first camera idle with a zoom
     * different from zoomCache runs updateMarkers, which draws the stations.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;

        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on the map clears the hand-picked marker, so with touchMode 1 the heading
                // sector may open markers again.
                clickedMarker = null;
            }
        });

        this.googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
            }

        });

        this.googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                final float zoom = MapsActivity.this.googleMap.getCameraPosition().zoom;

                // zoomCache starts at 0, so the first idle after the initial camera move draws the
                // clusters; panning alone keeps them.
                if (zoomCache != zoom) {
                    zoomCache = zoom;
                    updateMarkers();
                }
            }
        });

        final MapWrapperLayout mapWrapperLayout = (MapWrapperLayout)findViewById(R.id.map_relative_layout);
        mapWrapperLayout.setMapAndOffset(this.googleMap, dpToPx(MapsActivity.this, 0));

        LayoutInflater layoutInflater = getLayoutInflater();
        // One info-window view is inflated and reused for every marker; getInfoContents refills
        // its texts before each showing.
        infoWindowView = (ViewGroup) layoutInflater.inflate(R.layout.infowindow, null);

        // Now getting hold of various sub-views of the info window
        signalImage1 = (ImageView) infoWindowView.findViewById(R.id.info_window_signal_image1);
        signalImage2 = (ImageView) infoWindowView.findViewById(R.id.info_window_signal_image2);
        signalImage3 = (ImageView) infoWindowView.findViewById(R.id.info_window_signal_image3);
        signalImage4 = (ImageView) infoWindowView.findViewById(R.id.info_window_signal_image4);

        infoTitle = (TextView) infoWindowView.findViewById(R.id.info_window_title);
        infoSubtitle = (TextView) infoWindowView.findViewById(R.id.info_window_subtitle1);

        infoButton = (Button) infoWindowView.findViewById(R.id.info_window_btn);
        Drawable nextStationIcon = ContextCompat.getDrawable(this,R.drawable.info_window_btn);
        Drawable upStationIcon = ContextCompat.getDrawable(this,R.drawable.info_window_btn_down);
        // The button's handler swaps between the two drawables while pressed and steps to the next
        // station after each press.
        infoTouchHandler = new NextStationListener(this,infoButton,nextStationIcon,upStationIcon);
        infoButton.setOnTouchListener(infoTouchHandler);

        this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter(){

            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame and has the map ask
                // getInfoContents for the inner view.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // Setting up the infoWindow with current's marker info
                infoTitle.setText(marker.getTitle());
                infoSubtitle.setText(marker.getSnippet());
                // Lets a press on the button act on the marker whose window is being drawn.
                infoTouchHandler.setMarker(marker);

                // We must call this to set the current marker and infoWindow references
                // to the MapWrapperLayout
                mapWrapperLayout.setMarkerAndView(marker, infoWindowView);

                return infoWindowView;
            }

        });

        // Must run before the marker loop below, which reads signalList and the selected station
        // fields it sets.
        loadSignals();

        LatLng location = new LatLng(loc_lat, loc_lng);
        LatLng location2 = new LatLng(selectedLat, selectedLng);

        // updateMarkers clears the map and adds the user marker again, so this copy lasts only
        // until the first clustering.
        this.googleMap.addMarker(new MarkerOptions().position(location).title("You are here !!").alpha(0.8f).icon(BitmapDescriptorFactory.defaultMarker(0.0f)));

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // adjust map bounds to show current location and a point east of it
        builder.include(location);
        double temp_lng = loc_lng + 2.46d;
        AppSettings.log("MapsActivity", "loc_lng = " + loc_lng + " ,temp_lng = " + temp_lng);
        LatLng location3 = new LatLng(loc_lat, temp_lng);

        builder.include(location3);
        AppSettings.log("MapsActivity", "New bounds 0 !!");

        // The bounds fit sets the zoom, and the second move recentres on the user without changing
        // it.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 10);
        try {
            this.googleMap.moveCamera(cameraUpdate);
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(location));
        } catch (IllegalStateException ex) {
            // Map not laid out yet, retry once it is loaded
            this.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                @Override
                public void onMapLoaded() {
                    // Same camera setup as above, run once the map has been laid out.
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();

                    builder.include(new LatLng(loc_lat, loc_lng));
                    double temp_lng = loc_lng + 2.46d;
                    builder.include(new LatLng(loc_lat, temp_lng));
                    AppSettings.log("MapsActivity", "New bounds 1 !!");

                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 10);

                    MapsActivity.this.googleMap.moveCamera(cameraUpdate);
                    MapsActivity.this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(loc_lat, loc_lng)));
                }
            });
        }

        UiSettings uiSettings = this.googleMap
                .getUiSettings();
        uiSettings.setCompassEnabled(false);

        this.googleMap.getUiSettings().setMapToolbarEnabled(
                false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // With custom controls the built-in zoom buttons are hidden and onCreate wires the app's
        // own.
        if (AppSettings.customZoomControls) {
            this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        }
        else {
            this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        }

        if (AppSettings.showMyLocation) {
            // The my-location layer needs a location permission; without one the map goes on
            // without it.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.googleMap.setMyLocationEnabled(true);
            }
        }

        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Count shown as "N station" for one or none and "N stations" otherwise, e.g. "0 station"
        // and "3 stations".
        int length = signalList.size();
        if (length <= 1)
            totalSignalsText.setText(length + " station");
        else
            totalSignalsText.setText(length + " stations");

        for (int i = 0; i < length; i++) {
            HashMap map = (HashMap) signalList.get(i);

            // lat and lng go through String.valueOf, so Double values and numeric strings both
            // parse.
            double latitude = Double.valueOf(String.valueOf(map.get("lat"))).doubleValue();
            double longitude = Double.valueOf(String.valueOf(map.get("lng"))).doubleValue();
            String stationCallsign = String.valueOf(map.get("callsign"));

            location = new LatLng(latitude, longitude);

            // The signal text becomes the title, and the snippet reads callsign (
            // network)[distance].
            String title = String.valueOf(map.get("signal"));
            String snippets = stationCallsign + " ( " + map.get("network") + ")[" + map.get("distance") + "]";

            if (selectedCallsign.equals(stationCallsign)
                    && selectedLat == latitude && selectedLng == longitude) {

                circleOptions.add(new MarkerOptions().position(location).title(title).snippet(
                        snippets).icon(BitmapDescriptorFactory.fromResource(R.drawable.txpin2)));

            } else {
                circleOptions.add(new MarkerOptions().position(location).title(title).snippet(
                        snippets).icon(BitmapDescriptorFactory.fromResource(R.drawable.txpin2)));
            }
        }

        this.googleMap.setOnMarkerClickListener(this);

        // Starting sector length until selectMarker sets it to the distance of a chosen marker.
        range = 96560.0;

        mapReady = true;
    }

    /**
     * Logs which map renderer the SDK chose after MapsInitializer.initialize in onCreate; any
     * other value is not logged.
     */
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        String lable = "";
        switch (renderer) {
            case LATEST:
                lable = "The latest version of the renderer is used.";
                break;
            case LEGACY:
                lable = "The legacy version of the renderer is used.";
                break;
            default:
                return;
        }
        Log.d("MapsActivity", lable);
    }

    /**
     * A second click on the marker opened by the last click hides its window and clears it; any
     * other click records the marker and selects it. Returns true in both cases, so the map skips
     * its default centring and window display.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        if (clickedMarker != null && clickedMarker.equals(marker)) {
            clickedMarker.hideInfoWindow();
            clickedMarker = null;
            return true;
        }

        clickedMarker = marker;
        return selectMarker(marker, true);
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

        AppSettings.log("MapsActivity","onAccuracyChanged");
    }

    /**
     * Sets up the layout, reads the location and station lists from the intent, wires the map
     * type, zoom, home and legal controls, requests the map and looks up the sensors. Sensor
     * listeners are attached only in onResume, and the map arrives later through onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests the latest renderer; onMapsSdkInitialized reports which one was used.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);

        setContentView(R.layout.activity_maps);

        resetFrames();
        if (AppSettings.fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        Bundle bundle = getIntent().getExtras();
        // Any failure here, such as missing extras, is logged and leaves the location at 0.0 and
        // the lists as they were.
        try {
            majorSignal = bundle.getBoolean("MajorSignal");
            loc_lat = bundle.getDouble("LocLat");
            loc_lng = bundle.getDouble("LocLng");

            AppSettings.log("MapsActivity", "LocLat = " + loc_lat);
            AppSettings.log("MapsActivity", "LocLng = " + loc_lng);

            if (majorSignal)
            {
                // In major mode the station records come from majorSignals and the network choices
                // from majorNetwork.
                majorNetwork = (ArrayList) bundle.getSerializable("majorNetwork");
                otherSignals = (ArrayList) bundle.getSerializable("majorSignals");
            }
            else
            {
                majorNetwork = null;
                otherSignals = (ArrayList) bundle.getSerializable("otherSignals");
            }
        } catch (Exception ex) {
            AppSettings.log("MapsActivity", "position error = " + ex);
        }

        backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        totalSignalsText = (TextView) findViewById(R.id.total_signals_text);

        mapTypeGroup = (RadioGroup) findViewById(R.id.maps_group);
        mapTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The map type is chosen by the checked button's text, so the labels must read
                // Map, Hybrid or Sat; any other text leaves the type unchanged.
                int radioButtonID = radioGroup.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton) findViewById(radioButtonID);
                String select = radioButton.getText().toString();
                try {
                    if (select.equals("Map")) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    } else if (select.equals("Hybrid")) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    } else if (select.equals("Sat")) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    }
                } catch (Exception ex) {
                    AppSettings.log("MapsActivity", "try catch error!");
                }
            }
        });

        zoomInButton = (Button) findViewById(R.id.zoom_control_inc_btn);
        zoomOutButton = (Button) findViewById(R.id.zoom_control_dec_btn);
        if (AppSettings.customZoomControls) {
            zoomInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps from zoomCache, the zoom at the last idle that changed it, capped at
                    // 21; e.g. 20.5 goes to 21 and 21 does nothing.
                    if (zoomCache >= 21.0f) {
                        return;
                    }

                    float temp = zoomCache + 1.0f;

                    if (temp >= 21.0f) {
                        temp = 21.0f;
                    }

                    googleMap.moveCamera(CameraUpdateFactory.zoomTo(temp));
                }
            });

            zoomOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirror of zoom in with a floor of 2: 2.5 goes to 2 and 2 does nothing.
                    if (zoomCache <= 2.0f) {
                        return;
                    }

                    float temp = zoomCache - 1.0f;

                    if (temp <= 2.0f) {
                        temp = 2.0f;
                    }

                    googleMap.moveCamera(CameraUpdateFactory.zoomTo(temp));
                }
            });
        } else {
            zoomInButton.setVisibility(View.INVISIBLE);
            zoomOutButton.setVisibility(View.INVISIBLE);
        }

        homeButton = (Button) findViewById(R.id.homeBtn);
        if (AppSettings.showHomeButton) {
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button can be pressed before the map is ready.
                    if (googleMap != null) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(loc_lat, loc_lng)));
                    }
                }
            });
        } else {
            homeButton.setVisibility(View.INVISIBLE);
        }

        legalLayout = (LinearLayout) findViewById(R.id.legal_RL);
        legalButton = (Button) findViewById(R.id.legalBtn);
        if (AppSettings.showLegalButton) {
            legalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // legalOpen blocks repeated clicks while the animation runs. It is reset after
                    // 400 ms on the animated path, and at once on the other.
                    if (legalOpen) {
                        return;
                    }
                    legalOpen = true;

                    if (AppSettings.animateButtons) {
                        // findViewById with the view's own id returns the view itself, so this is
                        // the tapped button.
                        final Button value = (Button) v.findViewById(v.getId());
                        final float fontSize = value.getTextSize();
                        // Text grows by up to 20 px over 200 ms and shrinks back over another 200
                        // ms, since one reversed repeat follows.
                        ValueAnimator vAnimator = ValueAnimator.ofInt(0, 20);
                        vAnimator.setDuration(200);
                        vAnimator.setRepeatCount(1);
                        vAnimator.setRepeatMode(ValueAnimator.REVERSE);
                        vAnimator.setInterpolator(new LinearInterpolator());
                        vAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                Integer animValue = (Integer) animation.getAnimatedValue();
                                value.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize + animValue);
                            }
                        });

                        vAnimator.start();

                        // The legal layout toggles 50 ms after the tap, during the grow phase.
                        new Handler().postDelayed(new Runnable() {

                            public void run() {
                                if(legalLayout.getVisibility() == View.VISIBLE) {
                                    legalLayout.setVisibility(View.INVISIBLE);
                                }
                                else {
                                    legalLayout.setVisibility(View.VISIBLE);
                                }
                            }

                        }, 50);

                        new Handler().postDelayed(new Runnable() {

                            public void run() {

                                legalOpen = false;
                            }

                        }, 400);
                    }
                    else {
                        if(legalLayout.getVisibility() == View.VISIBLE) {
                            legalLayout.setVisibility(View.INVISIBLE);
                        }
                        else {
                            legalLayout.setVisibility(View.VISIBLE);
                        }
                        legalOpen = false;
                    }
                }
            });
        } else {
            legalButton.setVisibility(View.INVISIBLE);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called once the map is ready.
        mapFragment.getMapAsync(this);

        // compass
        compassImage = (ImageView) findViewById(R.id.imageViewCompass);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // onResume registers these two sensors, so the heading comes from the accelerometer and
        // magnetometer pair.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    protected void onPause() {
       super.onPause();

       // Stops sensor events while paused; onResume registers them again.
       sensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
       super.onResume();

       // Each event from either sensor runs a full onSensorChanged pass.
       sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
       sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Turns each sensor reading into a compass heading in degrees, rotates the compass image to
     * it, and after a steady or changing run redraws the heading sector from the user. The sector
     * reaches range meters and spans angleTolerance on each side; when it points at a station the
     * matching marker is selected, depending on directionalMode and AppSettings.touchMode.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        // Nothing runs until onMapReady has set the map, since the sector is drawn on it.
        if( googleMap == null ) {
            return;
        }

        if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            orientation[0] = (float) Math.toDegrees(SensorManager.getOrientation(rotationMatrix, orientation)[0]);
        }
        if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            AppSettings.log("MapsActivity", "TYPE_GRAVITY");
            accelerations = event.values.clone();
        }

        // Handling accelerometer data
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            accelerations = event.values.clone();
        }

        // Handling magnetometer data
        if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
        {
            geoMag = event.values.clone();
        }

        // The rotation matrix is rebuilt from the latest pair of readings on every event,
        // whichever sensor sent it.
        SensorManager.getRotationMatrix(rotationMatrix, null, accelerations, geoMag);
        // Converting direction to degrees
        SensorManager.getOrientation(rotationMatrix, orientation);
        // getOrientation gives azimuth in radians from -pi to pi; after conversion, values at or
        // below 0 get 360 added, so the heading lies in (0, 360], e.g. -90 becomes 270 and 0
        // becomes 360.
        float degree = (float) Math.toDegrees(orientation[0]);
        heading = degree;
        if(degree <=0.0f)
            heading = degree + 360.0f;

        // The compass turns opposite to the heading, starting from where the last animation ended.
        final Animation rotate = new RotateAnimation(fromDegree, -heading, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(210);
        rotate.setFillAfter(true);
        compassImage.startAnimation(rotate);

        fromDegree = - heading;

        // Warm-up gate; with frameSize 0 from resetFrames it passes every event.
        if(frames < frameSize)
        {
            frames++;
            return;
        }

        // Redraw only after the heading was stable or changing for a number of events
        if (Math.abs(heading - lastHeading) <= 1.0f) {
            stableFrames++;
            movingFrames = 0;
            if (stableFrames <= 240) {
                return;
            }
            movingFrames = 0;
            stableFrames = 0;
        } else {
            movingFrames++;
            if (movingFrames <= 20) {
                return;
            }
            stableFrames = 0;
            movingFrames = 0;
        }

        lastHeading = heading;
        frames = 0;

        // The previous sector is removed before the new one is added, so one sector is shown at a
        // time.
        if(polyLine1 != null) {
            polyLine1.remove();
        }
        if(polyLine2 != null) {
            polyLine2.remove();
        }
        if(polyLine3 != null) {
            polyLine3.remove();
        }
        if(myPolygon != null) {
            myPolygon.remove();
        }

        double tempLat;
        double tempLng;

        if( AppSettings.directionalSelect ) {
            // Offset of the sector tip: range meters along the heading, the north part divided by
            // 111000 and the east part by 111000 times the cosine of the latitude. Heading 90
            // gives a latitude offset of 0 and a longitude offset of range / (cos(lat) * 111000).
            tempLat = range * Math.cos(heading * Math.PI / 180.0) / 111000.0d;
            tempLng = range * Math.sin(heading * Math.PI / 180.0) / (Math.cos(loc_lat * Math.PI / 180.0) * 111000.0d);
        }
        else {
            tempLat = 0.0d;
            tempLng = 0.0d;
        }

        // Edges of the sector at heading minus and plus angleTolerance, with the same conversion;
        // with tolerance 6 and heading 90 they point at 84 and 96 degrees.
        double x1 = range * Math.cos((heading - angleTolerance) * Math.PI / 180.0) / 111000.0d;
        double x2 = range * Math.sin((heading - angleTolerance) * Math.PI / 180.0) / (Math.cos(loc_lat * Math.PI / 180.0) * 111000.0d);
        double x3 = range * Math.cos((heading + angleTolerance) * Math.PI / 180.0) / 111000.0d;
        double x4 = range * Math.sin((heading + angleTolerance) * Math.PI / 180.0) / (Math.cos(loc_lat * Math.PI / 180.0) * 111000.0d);

        LatLng location = new LatLng(loc_lat, loc_lng);
        LatLng location2;

        if( AppSettings.directionalSelect ) {
            location2 = new LatLng(loc_lat + tempLat, loc_lng + tempLng);
        }
        else{
            location2 = new LatLng(loc_lat, loc_lng);
        }

        LatLng location3 = new LatLng(loc_lat + x1, loc_lng + x2);
        LatLng location4 = new LatLng(loc_lat + x3, loc_lng + x4);

        PolygonOptions polygon1 = new PolygonOptions();

        // Heading sector polygon
        polygon1.add(location);
        polygon1.add(location3);
        // Without directionalSelect the tip is left out and the sector is a triangle from the user
        // to the two edge points.
        if( AppSettings.directionalSelect ) {
            polygon1.add(location2);
        }
        polygon1.add(location4);

        polygon1.strokeWidth(4.0f);
        // High z-index keeps the sector above the station lines, which keep the default z-index.
        polygon1.zIndex(100.0f);

        float check = heading;
        if(check < 0)
            check += 360.0f;

        // In directional mode this also leaves the closest matching marker in nearestMarker.
        boolean status1 = heading_filter( check );

        if( status1 ){
            polygon1.strokeColor(ContextCompat.getColor(this, R.color.colorSignalRangeMatch));
            polygon1.fillColor(ContextCompat.getColor(this, R.color.colorSignalRangeMatch));
            if( AppSettings.directionalSelect ) {
                Marker nFound = null;
                if( directionalMode ) {
                    // heading_filter returned true, so this call set nearestMarker; a reselect of
                    // the same marker keeps its station index unless a click is pending.
                    selectMarker(nearestMarker, false);
                    nFound = nearestMarker;
                    currentMarker = nFound;
                }
                else{
                    // The marker is looked up by the bearing of the sector tip.
                    nFound = findMarkerAt( location2 );
                    if(nFound!=null) {
                        // touchMode 0 always treats the match as a click; touchMode 1 does so only
                        // while no marker was clicked by hand; other values ignore it.
                        switch (AppSettings.touchMode) {
                            case 0:
                                onMarkerClick(nFound);
                                currentMarker = nFound;
                                break;

                            case 1:
                                // Only open the marker when none was clicked
                                if(clickedMarker == null) {
                                    onMarkerClick(nFound);
                                }

                                currentMarker = nFound;
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        }
        else {
            polygon1.strokeColor(ContextCompat.getColor(this, R.color.colorSignalRange));
            polygon1.fillColor(ContextCompat.getColor(this, R.color.colorSignalRange));

            // On a miss, touchMode 1 closes the last directional match unless a marker was clicked
            // by hand.
            if( AppSettings.directionalSelect && nearestMarker != null ) {
                switch (AppSettings.touchMode) {
                    case 0:
                        break;

                    case 1:
                        if(clickedMarker == null) {
                            // Hide the info window
                            nearestMarker.hideInfoWindow();
                            selectedMark = null;
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        // Added after selection, so its colour shows whether this event matched a station.
        myPolygon = googleMap.addPolygon(polygon1);
    }

    /**
     * Turns touches on a view into one onPressTick per press: ACTION_DOWN swaps in the pressed
     * background and schedules holdRunnable after the tap timeout, which restores the normal
     * background and calls onPressTick. Moving outside the view or a cancel releases the press
     * without a tick. Being an inner class, subclasses need a MapsActivity instance to construct
     * it.
     */
    public abstract class HoldTouchListener implements View.OnTouchListener {
        private Marker marker;
        /**
         * Handler() binds to the looper of the thread that builds the listener, here the main
         * thread running onMapReady.
         */
        private final Handler handler = new Handler();
        private boolean pressed = false;
        private final Runnable holdRunnable = new Runnable() {
            @Override
            public void run() {
                // releasePress returns true only while the press is active, so the tick runs at
                // most once per press even when both ACTION_DOWN and ACTION_UP queued this
                // runnable.
                if(releasePress()) {
                    onPressTick(view, marker);
                }
            }
        };
        private final View view;
        private final Drawable normalBackgroundDrawable;
        private final Drawable pressedBackgroundDrawable;

        private boolean releasePress() {
            if (pressed) {
                pressed = false;
                handler.removeCallbacks(holdRunnable);
                view.setBackground(normalBackgroundDrawable);
                if(marker != null) {
                    // Info windows are drawn as a snapshot, so showing it again is what makes the
                    // new button background visible.
                    marker.showInfoWindow();
                }
                return true;
            }

            return false;
        }

        private void press() {
            if (!pressed) {
                pressed = true;
                handler.removeCallbacks(holdRunnable);
                view.setBackground(pressedBackgroundDrawable);
                if(marker != null) {
                    marker.showInfoWindow();
                }
            }
        }

        public void setMarker(Marker marker) {
            this.marker = marker;
        }

        public HoldTouchListener(final View view, Drawable normalBackgroundDrawable, Drawable pressedBackgroundDrawable) {
            this.view = view;
            this.normalBackgroundDrawable = normalBackgroundDrawable;
            this.pressedBackgroundDrawable = pressedBackgroundDrawable;
        }

        protected abstract void onPressTick(View view, Marker marker);

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // A pointer outside the view's bounds ends the press without a tick.
            if (!(0 <= x && x <= view.getWidth() && 0 <= y && y <= view.getHeight())) {
                releasePress();
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    {
                    press();
                    handler.postDelayed(holdRunnable, ViewConfiguration.getTapTimeout());
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // ACTION_UP does not tick directly; it queues holdRunnable, which ticks only
                    // if the press is still active.
                    handler.postDelayed(holdRunnable, ViewConfiguration.getTapTimeout());
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    releasePress();
                    break;
                default:
                    break;
            }
            // Returns false so the touch is not consumed.
            return false;
        }
    }
}
