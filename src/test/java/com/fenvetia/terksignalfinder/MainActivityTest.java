/*
 * Robolectric tests of the main screen. Each lookup fills the address dialog (a DialogFragment
 * tagged "dialog"), presses OK, and has WebHost pump the hidden WebView so results reach the list
 * as HashMap rows of networks or call signs. Each test starts StubServer with an empty log, builds
 * the activity with setup() and runs the looper work queued during that. The after hook restores
 * the static animateButtons and singleLineAddress switches. Helpers read rows by key, read the
 * latest alert only while it shows, and read dialog views only while the dialog shows. The tests
 * cover lookup and its reports, error dialogs, row selection and the map intent, location
 * permission and fixes, and the WebView certificate check.
 */
package com.fenvetia.terksignalfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import config.AppSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;
import stubs.WebHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept so the tutorial test can drive the activity through pause, stop and restart.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void open() {
        StubServer.start();
        StubServer.clearReceived();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Runs work posted during setup; the tests expect the address dialog to be showing after
        // this.
        Flow.idleFor(0);
    }

    @After
    public void stopServer() {
        StubServer.stop();
        // Both are static switches that single tests change. Restoring the defaults keeps later
        // tests on the animated, multi-line dialog.
        AppSettings.animateButtons = true;
        AppSettings.singleLineAddress = false;
    }

    private View dialogView(int id) {
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        // Returns null when the fragment is gone or its dialog is hidden, so tests can assert a
        // close with assertNull.
        return dialog != null && dialog.getDialog().isShowing() ? dialog.getDialog().findViewById(id) : null;
    }

    /** Presses a control of the address dialog; its animated press acts after 300 ms. */
    private void press(int id) {
        dialogView(id).performClick();
        // 400 ms covers the 300 ms delay of the animated press with room to spare.
        Flow.idleFor(400);
    }

    private void lookUp(String street, String city, String state, String zip) throws Exception {
        ((EditText) dialogView(R.id.mAddr_street)).setText(street);
        ((EditText) dialogView(R.id.mAddr_city)).setText(city);
        ((EditText) dialogView(R.id.mAddr_state)).setText(state);
        ((EditText) dialogView(R.id.mAddr_zipcode)).setText(zip);
        press(R.id.okTextBtn);
        // The lookup's results come from the hidden page, so nothing reaches the list or the
        // alerts until its pending work is pumped.
        WebHost.pumpAll(webView());
    }

    private WebView webView() {
        return main.findViewById(R.id.hiddenWebView);
    }

    private ListAdapter list() {
        return ((ListView) main.findViewById(R.id.listView)).getAdapter();
    }

    /**
     * Reads one key from every row; the adapter's rows are HashMaps, hence the raw cast.
     */
    private List<String> column(String key) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            values.add((String) ((HashMap) list().getItem(i)).get(key));
        }
        return values;
    }

    private String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no alert exists or the latest one was dismissed, so a closed alert is
        // never read as a new one.
        return alert == null || !alert.isShowing() ? null : shadowOf(alert).getMessage().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // idleFor(0) only runs work that is due now. Delayed animated presses need press()
        // instead.
        Flow.idleFor(0);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void addressLookupListsNetworksAndSignalsReportsItAndOffersTheAddressNextTime() throws Exception {
        lookUp("350 Fifth Avenue", "New York", "NY", "10118");

        // The lookup ends with a javascript: URL loaded into the hidden page.
        assertTrue(shadowOf(webView()).getLastLoadedUrl().startsWith("javascript:"));
        // Network names are stored with a trailing space, and the expected values keep it.
        assertEquals(List.of("ABC ", "NBC ", "FOX ", "CBS ", "PBS "), column("network"));
        // The pic entry holds the drawable id as a string.
        assertEquals(String.valueOf(R.drawable.abc01), ((HashMap) list().getItem(0)).get("pic"));
        assertEquals(main.getString(R.string.change_addr), text(R.id.addrButton));

        // selectMode switches the list from networks to call signs; the button then offers the
        // major mode.
        click(R.id.selectMode);
        assertEquals(List.of("WZCW", "WZIN", "WZMN"), column("callsign"));
        assertEquals(main.getString(R.string.SelectModeMajor), text(R.id.selectMode));

        // The report is sent after the list is shown, so its arrival is awaited.
        Flow.waitFor(() -> !StubServer.received("/prod/report").isEmpty());
        JSONObject report = new JSONObject(StubServer.received("/prod/report").get(0));
        // The address is the four fields joined by commas without spaces, and the latitude is the
        // one the lookup found.
        assertEquals("350 Fifth Avenue,New York,NY,10118", report.getString("addr"));
        assertEquals(40.74844, report.getDouble("loc_lat"), 1e-9);

        click(R.id.addrButton);
        Flow.idleFor(400);
        // Reopening the dialog offers the last address in the first saved slot and refills the
        // fields from it.
        assertEquals("350 Fifth Avenue,New York,NY,10118", ((TextView) dialogView(R.id.save_addr_1)).getText().toString());
        assertEquals(View.VISIBLE, dialogView(R.id.save_addr_1).getVisibility());
        assertEquals("New York", ((EditText) dialogView(R.id.mAddr_city)).getText().toString());
    }

    @Test
    public void unknownAddressAndPlaceWithoutStationsEachGiveTheirDialog() throws Exception {
        lookUp("1 Nowhere Road", "", "", "");
        // An address the lookup can't resolve gives the invalid-address alert.
        assertEquals(main.getString(R.string.Invalid_addr_msg), alertMessage());

        // Dismissing the alert returns to the dialog, so the next lookup can run and alertMessage
        // reads the new alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Flow.idleFor(0);
        lookUp("100 Front Street", "Nome", "AK", "99762");
        // A resolved place with no stations gives the AddressNotInUS message.
        assertEquals(main.getString(R.string.AddressNotInUS), alertMessage());
    }

    @Test
    public void pickingStationsSelectsTogglesAndOpensTheMap() throws Exception {
        lookUp("350 Fifth Avenue", "New York", "NY", "10118");
        View showMap = main.findViewById(R.id.showMapTextView);
        // The map stays disabled until at least one row is selected.
        assertFalse(showMap.isEnabled());

        // The button selects every row and flips to "select none"; a second click clears them all
        // and disables the map again.
        click(R.id.selectItemBtn);
        assertEquals(List.of(true, true, true, true, true), selections());
        assertEquals(main.getString(R.string.select_none), text(R.id.selectItemBtn));
        assertTrue(showMap.isEnabled());
        click(R.id.selectItemBtn);
        assertEquals(List.of(false, false, false, false, false), selections());
        assertFalse(showMap.isEnabled());

        ListView listView = main.findViewById(R.id.listView);
        // A click at position 1 toggles just that row.
        listView.performItemClick(null, 1, 1);
        assertEquals(List.of(false, true, false, false, false), selections());
        assertTrue(showMap.isEnabled());
        showMap.performClick();
        Intent map = startedMap();
        assertTrue(map.getBooleanExtra("MajorSignal", false));
        assertEquals(40.74844, map.getDoubleExtra("LocLat", 0), 1e-9);
        // The extra carries seven entries even though the list shows five network rows.
        ArrayList majorSignals = (ArrayList) map.getSerializableExtra("majorSignals");
        assertEquals(7, majorSignals.size());

        // Laying out the list creates its child views, which the arrow button below needs.
        listView.layout(0, 0, 480, 800);
        // The arrow on row 3 opens the map for that row alone and leaves only it selected.
        listView.getChildAt(3).findViewById(R.id.network_rightArrorBtn).performClick();
        Flow.idleFor(0);
        map = startedMap();
        assertEquals(List.of(false, false, false, true, false), selections());

        click(R.id.titleButton);
        // The title button shows an alert whose message ends with the version line.
        assertTrue(alertMessage().endsWith("\nVersion 1.0"));
    }

    @Test
    public void dialogCancelAndHelpReachTheController() throws Exception {
        lookUp("350 Fifth Avenue", "New York", "NY", "10118");
        click(R.id.addrButton);
        Flow.idleFor(400);
        press(R.id.id_cancel);
        // Cancel closes the dialog and brings back the action layout.
        assertNull(dialogView(R.id.id_cancel));
        assertEquals(View.VISIBLE, main.findViewById(R.id.actionLayout).getVisibility());

        click(R.id.addrButton); // unlocked by the cancel
        Flow.idleFor(400);
        // Keeps the old fragment so the test can check that a new one appears after the tutorial.
        Object beforeTutorial = main.getFragmentManager().findFragmentByTag("dialog");
        press(R.id.id_help);
        assertEquals(TutorialActivity.class, Flow.started(main));
        // Returning from the tutorial is simulated with a stop and a restart. The check below then
        // needs a new dialog fragment that is showing.
        controller.pause().stop().restart().start().resume();
        Flow.idleFor(0);
        assertNotSame(beforeTutorial, main.getFragmentManager().findFragmentByTag("dialog"));
        assertNotNull("shown again after the tutorial", dialogView(R.id.okTextBtn));
    }

    private List<Boolean> selections() {
        List<Boolean> values = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            values.add((Boolean) ((HashMap) list().getItem(i)).get("select"));
        }
        return values;
    }

    /**
     * Like Flow.started, but returns the whole intent for its extras, and fails if the started
     * screen is not MapsActivity.
     */
    private Intent startedMap() throws InterruptedException {
        Intent[] next = {null};
        Flow.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(MapsActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void withoutAnimationsOkSavesTheFieldsAndCancelUnlocksTheAddressButton() throws Exception {
        // With animations off, OK acts at once and saves the city to shared preferences under
        // RCA_PRE_ADDR_CITY.
        AppSettings.animateButtons = false;
        lookUp("350 Fifth Avenue", "New York", "NY", "10118");
        assertEquals(5, list().getCount());
        assertEquals("New York", main.getSharedPreferences("RCA_SHARED_DATA", 0).getString("RCA_PRE_ADDR_CITY", ""));

        click(R.id.addrButton);
        press(R.id.id_cancel);
        assertNull(dialogView(R.id.id_cancel));
        // Without the unlock that cancel performs, this second click would not show the dialog.
        click(R.id.addrButton);
        assertNotNull("unlocked by the cancel", dialogView(R.id.okTextBtn));
    }

    @Test
    public void singleLineDialogWithHideOnFocusLooksUpTheTypedAddress() throws Exception {
        AppSettings.singleLineAddress = true;
        // The setting only affects an activity built after it is set, so a new one replaces the
        // activity from open().
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Flow.idleFor(0);
        ((EditText) dialogView(R.id.id_addr)).setText("350 Fifth Avenue, New York, NY 10118");
        press(R.id.okTextBtn);
        WebHost.pumpAll(webView());
        assertEquals(5, list().getCount());
    }

    @Test
    public void pageStatusFromTheBridgeThreadGivesTheInvalidAddressDialog() throws Exception {
        lookUp("350 Fifth Avenue", "New York", "NY", "10118");
        // HTMLOUT is the name the page's interface is registered under; getLocation is reached by
        // reflection.
        Object bridge = shadowOf(webView()).getJavascriptInterface("HTMLOUT");
        Method getLocation = bridge.getClass().getDeclaredMethod("getLocation", String.class);
        getLocation.setAccessible(true);
        Throwable[] failure = {null};
        // Any failure of the call is caught and unwrapped from the reflection wrapper, so the
        // assertion below reports the real exception.
        Thread javaBridge = new Thread(() -> { // the browser calls the page's interface on its own thread
            try {
                getLocation.invoke(bridge, "ZERO_RESULTS");
            } catch (ReflectiveOperationException e) {
                failure[0] = e.getCause();
            }
        });
        javaBridge.start();
        javaBridge.join();
        assertNull(failure[0]);
        // The alert only appears once the main looper runs. The call therefore has to hand its UI
        // work to the main thread rather than touch views from the bridge thread.
        Flow.idleFor(0);
        assertEquals(main.getString(R.string.Invalid_addr_msg), alertMessage());
    }

    /** The platform geocoder when its service can't be reached. */
    @Implements(android.location.Geocoder.class)
    public static class UnreachableGeocoder {
        @Implementation
        protected List<android.location.Address> getFromLocationName(String name, int max) throws IOException {
            throw new IOException("Service not Available");
        }
    }

    @Test
    @Config(shadows = UnreachableGeocoder.class)
    public void unreachableGeocoderGivesTheInvalidAddressDialog() throws Exception {
        lookUp("350 Fifth Avenue", "New York", "NY", "10118");
        // A geocoder failure must show the invalid-address alert and also hide the progress view.
        assertEquals(main.getString(R.string.Invalid_addr_msg), alertMessage());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.init_view_progress).getVisibility());
    }

    @Test
    public void locationButtonChecksPermissionAndSettingsFirst() {
        // Without the permission the press requests fine location and leaves the dialog open.
        press(R.id.locationTextBtn);
        assertNotNull("dialog stays open", dialogView(R.id.locationTextBtn));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // With the permission granted but both providers off, the press asks for a change of
        // location settings instead.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        press(R.id.locationTextBtn);
        assertNotNull("dialog stays open", dialogView(R.id.locationTextBtn));
        assertEquals(main.getString(R.string.ChangingLocSettings), alertMessage());
    }

    @Test
    public void locationFixDrivesTheSameLookup() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        press(R.id.locationTextBtn);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7484);
        fix.setLongitude(-73.9857);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // The fix goes to the registered location listeners. The idle lets delayed work after the
        // fix run before the page is pumped.
        shadowOf(locations).simulateLocation(fix);
        Flow.idleFor(2100);
        WebHost.pumpAll(webView());

        assertEquals(5, list().getCount());
        // The page now names a station, so the fix took the same lookup path as a typed address.
        assertTrue(WebHost.page(webView()).contains("WZAB-TV"));
    }

    @Test
    public void noLocationFixGivesTheLocateFailedDialog() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        press(R.id.locationTextBtn);
        // No fix is ever sent, so the activity must give up by itself. waitFor idles until the
        // fail alert shows, for about 15 s at most.
        Flow.waitFor(() -> main.getString(R.string.Locate_addr_fail_msg).equals(alertMessage()));
    }

    @Test
    public void certificateCheckProceedsOnlyForTheFingerprintInBtData() throws Exception {
        // StubServer's own certificate is the one allowed through.
        assertEquals("proceed", WebHost.raiseSslError(webView(), StubServer.certificate()));

        KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
            cacerts.load(in, null);
        }
        // The first certificate in the JDK's default trust store serves as one with a different
        // fingerprint; it must be cancelled.
        X509Certificate other = (X509Certificate) cacerts.getCertificate(cacerts.aliases().nextElement());
        assertEquals("cancel", WebHost.raiseSslError(webView(), other));
    }
}
