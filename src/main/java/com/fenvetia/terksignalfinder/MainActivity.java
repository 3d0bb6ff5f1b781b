/*
 * Takes an address typed into the address dialog, or a device location fix, and turns it into
 * coordinates. It loads the matching FCC maps page in a hidden WebView and scrapes the station
 * table through a JavaScript bridge into row maps. It then lists the major networks or the other
 * signals for selection and starts MapsActivity with the chosen rows. Control passes from step to
 * step through messages on messageHandler, which is bound to the main looper, and through the
 * static processStep counter. latitude and longitudeText, the three row lists and the label of
 * selectModeView are the state all steps share. loadBtData must run in onCreate before an SSL
 * error or a report needs the pinned fingerprint and the service URL.
 */
package com.fenvetia.terksignalfinder;

import app.addressdialog.AddressController;
import app.addressdialog.AddressDialogFragment;
import app.addressdialog.CertificateUtils;
import app.addressdialog.MajorListAdapter;
import app.addressdialog.OtherListAdapter;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import config.AppSettings;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

/**
 * Serves as the controller for AddressDialogFragment through setAddress, setLocating, isLocating,
 * onCancel and onShowTutorial. It is also its own LocationListener, so device fixes arrive in
 * onLocationChanged.
 */
public class MainActivity extends AppCompatActivity implements AddressController, LocationListener {

    private static final String TAG = "MainActivity";

    //
    // UI Element
    //
    private Button titleButton;
    private Button addrButton;
    private LinearLayout selectAllLayout;
    private CheckedTextView selectAllCheckBox;
    private TextView selectAllText;
    private WebView hiddenWebView;
    private TextView selectNetworkTitle;
    /**
     * Both adapters are given messageHandler. resetResults and the show-networks and show-signals
     * messages replace them with new instances, so a reference held elsewhere can point at an
     * adapter that is no longer on screen.
     */
    MajorListAdapter networkAdapter ;
    OtherListAdapter signalAdapter ;
    ListView resultList ;
    LinearLayout initView ;
    TextView initViewText ;
    ProgressBar initProgress ;
    TextView initProgressText ;
    TextView showMapButton;
    TextView selectAllButton ;
    TextView selectModeView ;
    LinearLayout actionLayout ;

    /**
     * Created by showLoading, which setAddress calls before any lookup starts. Later paths call
     * isShowing and dismiss on it, so they rely on setAddress having run first.
     */
    ProgressDialog progressDialog = null ;

    DisplayMetrics displayMetrics ;

    // Process step
    private static int processStep ;

    // Location variable
    private LocationManager locationManager ;
    /**
     * Holds the address the user last entered. Being static, it lets a recreated activity reopen
     * the dialog prefilled; it is also saved to the recent list and sent in reports.
     */
    private static String inputAddress = "" ;
    /**
     * bestProvider is the enabled provider picked by an empty Criteria. fallbackProvider is
     * non-null only while the network-provider retry runs, which is how msgLocationTimeout tells a
     * first timeout from a second one.
     */
    String bestProvider ;
    String fallbackProvider ;
    /**
     * Set by startLocationTimer and cleared by stopLocationTimer. The task ticks once a second on
     * the Timer's own thread.
     */
    private Timer locationTimer ;
    private TimerTask locationTimerTask ;

    /**
     * Recent addresses are stored under RCA_ADDRESS_1, RCA_ADDRESS_2 and so on, with the newest at
     * 1. saveRecentAddress reads up to AppSettings.maxSavedAddresses of them.
     */
    private final String prefsName = "RCA_SHARED_DATA";
    private final String addressKeyPrefix = "RCA_ADDRESS_";

    // App Info
    String versionName = "0.0";

    private static String[] spareStrings = { "" , "", "", "" };

    private int minSignal = -85 ;

    /**
     * Each lock is set on the first click and ignores further clicks until it is cleared. The
     * address lock is cleared in onCancel and msgShowResults; the map lock is cleared in onResume.
     */
    private boolean addrClickLocked = false ;
    private boolean mapClickLocked = false ;

    private String geocodeUrl = "https://maps.googleapis.com/maps/api/geocode/xml?address=";
    /**
     * fccProxyUrl, then "lat,lng", then detailSuffix gives the page that msgQueryTower loads. For
     * example, latitude 40.7 and longitude -74.0 give ...startpoint=40.7,-74.0&expert=1.
     */
    private String fccProxyUrl = "https://www.fcc.gov/api/maps/proxy?startpoint=";
    private String fccDetailUrl = "https://transition.fcc.gov/cgi-bin/maps/detail.pl?";
    private String detailSuffix = "&expert=1" ;
    /**
     * Coordinates as text, used to build the query URL. An empty latitude means there is no fix
     * yet and makes msgQueryTower wait. They are filled by the geocoder, by onLocationChanged in
     * device mode, or by HtmlBridge.setLocation.
     */
    private String latitude = "" ;
    private String longitudeText = "" ;
    /**
     * Numeric coordinates of the searched point. openMap passes them to MapsActivity as LocLat and
     * LocLng.
     */
    private double targetLat = 0 ;
    private double targetLng = 0 ;
    private String spareText = "" ;
    private double spareLat = 0 ;
    private double spareLng = 0 ;
    private int spareCount = 0 ;

    RelativeLayout.LayoutParams listLayoutParams = null ;

    /**
     * getData fills these lists with HashMaps keyed select, signal, callsign, power, direction,
     * distance, network, channel, lat and lng. Rows whose network is in majorNetworkNames go to
     * majorList and the rest to signalList. networkList has one entry per distinct major network,
     * keyed select, network and pic.
     */
    ArrayList signalList = new ArrayList();
    ArrayList majorList = new ArrayList() ;
    ArrayList networkList = new ArrayList() ;

    /**
     * Set in onCreate to the average of ydpi/160 and the display density.
     */
    float screenDensity = (float) 0.0 ;

    String geocodeQuery = "" ;

    /**
     * Text of the latest device fix. onLocationChanged copies it into latitude and longitudeText
     * only when useDeviceLocation is set.
     */
    private String deviceLat = "" ;
    private String deviceLng = "" ;

    /**
     * Set by the dialog through setLocating. When true, the lookup waits for a location fix
     * instead of geocoding the typed address, and the address is not saved to the recent list.
     */
    private boolean useDeviceLocation = false ;

    /**
     * True while location updates are requested. msgQueryTower keeps polling for a fix only while
     * this is true.
     */
    private static boolean locationListening = false ;

    /**
     * Seconds left before a location timeout. It is reloaded from AppSettings.locationWaitSeconds
     * on each create or stop of the timer.
     */
    private int waitCounter = 0 ;

    /**
     * When true, the next onResume opens the address dialog and then clears the flag. onCreate and
     * onShowTutorial set it again.
     */
    private static boolean firstResume = true ;

    /**
     * Each name ends in a space because getData appends one to the scraped network token before
     * comparing. Entry i pairs with networkIconIds[i].
     */
    String[] majorNetworkNames = {
            "ABC ",
            "CBS ",
            "FOX ",
            "NBC ",
            "PBS ",
    } ;

    /**
     * Icon resources in the same order as majorNetworkNames; groupNetworks looks them up by shared
     * index.
     */
    int[] networkIconIds = {
            R.drawable.abc01,
            R.drawable.cbs01,
            R.drawable.fox02,
            R.drawable.nbc03,
            R.drawable.pbs01,
    } ;

    /**
     * Filled from entry 0 of the bt_data resource by parseBtData. onReceivedSslError compares the
     * server certificate against it.
     */
    private static String certificateFingerprint = "" ;

    /**
     * Filled from entry 1 of the bt_data resource. postReport posts its JSON to this URL.
     */
    private static String serviceUrl = "" ;

    // Updates the select-all button text and returns whether any network is selected
    private boolean refreshNetworkSelection() {
        // Counts the rows whose select flag is true. With every row selected the button offers
        // select-none; with some selected it offers select-all. With none selected the label is
        // left as is and false is returned. For example, 2 of 3 selected gives select_all and
        // true.
        boolean buttonEnable = true ;

        int listSize = networkList.size() ;

        int selectCount = 0 ;
        for(int i=0 ; i<listSize; i++) {
            HashMap tempMap = (HashMap) networkList.get(i);
            // Row maps are created with a select entry, so this cast and unboxing depend on that
            // key being present.
            boolean selectMajor = (Boolean) tempMap.get("select") ;

            if (selectMajor) {
                selectCount++ ;
            }
        }

        if (selectCount>0) {
            if (selectCount==listSize) {
                selectAllButton.setText(R.string.select_none);
            } else {
                selectAllButton.setText(R.string.select_all);
            }
        } else {
            buttonEnable = false ;
        }

        return buttonEnable ;
    }

    // Updates the select-all button text and returns whether any signal is selected
    private boolean refreshSignalSelection() {
        // Counts over signalList in the same way. itemClickListener uses it after a signal row is
        // toggled, to enable or disable the map button.
        boolean buttonEnable = true ;

        int listSize = signalList.size() ;

        int selectCount = 0 ;
        for(int i=0 ; i<listSize; i++) {
            HashMap tempMap = (HashMap) signalList.get(i);
            boolean selectMajor = (Boolean) tempMap.get("select") ;

            if (selectMajor) {
                selectCount++ ;
            }
        }

        if (selectCount>0) {
            if (selectCount==listSize) {
                selectAllButton.setText(R.string.select_none);
            } else {
                selectAllButton.setText(R.string.select_all);
            }
        } else {
            buttonEnable = false ;
        }

        return buttonEnable ;
    }

    /**
     * Needs an exact match, trailing space included. If "N " is in majorNetworkNames, "N " matches
     * but "N" does not.
     */
    private boolean isMajorNetwork(String checkNetworkName) {
        boolean result = false ;
        int majorCount = majorNetworkNames.length ;

        for (int i=0 ; i<majorCount ; i++) {
            if (checkNetworkName.equals(majorNetworkNames[i])) {
                result = true ;
                break ;
            }
        }

        return result ;
    }

    /**
     * Clears the select flag in all three lists, so both views start empty. It then refreshes both
     * adapters and sets the buttons for whichever list is showing.
     */
    private void clearSelections() {
        int listSize = signalList.size() ;

        for(int i=0 ; i<listSize ; i++) {
            HashMap tempMap = (HashMap) signalList.get(i);
            tempMap.put("select", false) ;
        }

        listSize = networkList.size() ;

        for(int i=0; i<listSize ; i++) {
            HashMap tempMap = (HashMap) networkList.get(i);
            tempMap.put("select", false) ;
        }

        listSize = majorList.size() ;

        for(int i=0; i<listSize ; i++) {
            HashMap tempMap = (HashMap) majorList.get(i);
            tempMap.put("select", false) ;
        }

        resultList.requestLayout();
        // Both adapters are notified because either one may be attached to resultList at this
        // point.
        networkAdapter.notifyDataSetChanged() ;
        signalAdapter.notifyDataSetChanged() ;

        selectAllCheckBox.setChecked(false);

        selectAllButton.setText(R.string.select_all);

        // The label names the list that a click on selectModeView would switch to. SelectModeOther
        // therefore means the network list is on screen; msgShowResults sets that label before
        // sending msgShowNetworks.
        if (selectModeView.getText().toString().equals(getResources().getString(R.string.SelectModeOther))) {
            showMapButton.setEnabled(false);
            if (networkList.size()==0) {
                selectAllButton.setEnabled(false);
                return ;
            }
        } else {
            // In the signal view with selection turned off, rows can't be toggled, and the map
            // button selects all signals itself, so it stays enabled.
            if (AppSettings.selectEnabled) {
                showMapButton.setEnabled(false);
            } else {
                showMapButton.setEnabled(true);
            }
            if (signalList.size()==0) {
                selectAllButton.setEnabled(false);
                return ;
            }
        }

        // Reached only when the visible list has rows; an empty list leaves select-all disabled
        // through the early returns above.
        selectAllButton.setEnabled(true);
    }

    /**
     * Builds networkList from majorList, one entry per distinct network name in the order first
     * seen, using a linear search over the entries added so far. For example, networks N1, N2, N1
     * give two entries, N1 then N2.
     */
    private void groupNetworks() {
        int listSize = majorList.size() ;

        // The list is cleared first so that a repeated call does not add duplicate entries.
        networkList.clear();

        if (listSize==0) {
            return ;
        }

        for(int i=0 ; i<listSize; i++) {
            HashMap tempMap = (HashMap) majorList.get(i);
            String currentName = (String) tempMap.get("network") ;
            boolean found = false ;
            int networkListSize = networkList.size() ;
            for (int j=0; j<networkListSize ; j++) {
                HashMap map = (HashMap) networkList.get(j);
                String mapName = (String) map.get("network");
                if (currentName.equals(mapName)) {
                    found = true ;
                    break ;
                }
            }
            if (false==found) {
                HashMap add_map = new HashMap();
                add_map.put("select", false);
                add_map.put("network", currentName);
                // The icon is stored as the text of a resource id. The app icon is the default,
                // replaced when the name matches an entry of majorNetworkNames.
                add_map.put("pic", Integer.toString(R.mipmap.signalfinder_icon));
                // Find the specific icon ID
                int picCount = majorNetworkNames.length ;
                for (int picCounter =0 ; picCounter<picCount ; picCounter++) {
                    if (currentName.equals(majorNetworkNames[picCounter])) {
                        add_map.put("pic", Integer.toString(networkIconIds[picCounter]));
                        break ;
                    }
                }
                networkList.add(add_map) ;
            }
        }

    }

    /**
     * Only sets the flags; callers notify the adapter and enable the map button.
     */
    private void selectAllNetworks() {
        int listSize = networkList.size() ;

        for(int i=0 ; i<listSize; i++) {
            HashMap tempMap = (HashMap) networkList.get(i);
            tempMap.put("select", true) ;
        }
    }

    private void selectAllSignals() {
        int listSize = signalList.size() ;

        for(int i=0 ; i<listSize ; i++) {
            HashMap tempMap = (HashMap) signalList.get(i);
            tempMap.put("select", true) ;
        }
    }

    /**
     * Drops all results before a new lookup. The adapters built here are not attached to
     * resultList; msgShowNetworks and msgShowSignals later build and attach their own.
     */
    private void resetResults() {
        latitude = "" ;
        longitudeText = "" ;
        processStep = 0 ;
        signalList.clear();
        majorList.clear() ;
        networkList.clear() ;
        selectAllButton.setText(R.string.select_all);
        signalAdapter = new OtherListAdapter(this, signalList, messageHandler);
        networkAdapter = new MajorListAdapter(this, networkList, messageHandler) ;
        resultList.requestLayout();
        networkAdapter.notifyDataSetChanged();
        signalAdapter.notifyDataSetChanged();
        showMapButton.setEnabled(false);
    }

    /**
     * Reads the raw resource into a buffer sized by available(). The bytes become chars, with the
     * first two kept and later ones lowered by one, and the chars go to parseBtData.
     */
    private void loadBtData() {
        int types[] = {
                R.raw.bt_data
        };

        // The loop stops after the first resource that parses. An exception is swallowed, leaving
        // certificateFingerprint and serviceUrl at their initial values.
        for (int type: types) {
            try {
                InputStream is = getResources().openRawResource(type);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                // The first two characters are kept, the rest are shifted by one
                char[] textChar = new char[size-2] ;
                textChar[0] = (char) buffer[0] ;
                textChar[1] = (char) buffer[1] ;
                // textChar holds size-2 chars, so the last two bytes of the buffer are not copied.
                for (int i=2 ; i<size-2 ; i++) {
                    textChar[i] = (char) (buffer[i]-1) ;
                }
                parseBtData(textChar) ;
                break ;
            } catch (Exception e) {
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Check network
    private boolean checkNetwork() {
        // getActiveNetworkInfo returns null when there is no active network. In that case a dialog
        // opens whose OK button finishes the activity, while onCreate ignores the return value and
        // goes on with setup.
        ConnectivityManager connectMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE) ;
        NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo() ;
        if (networkInfo!=null && networkInfo.isAvailable()) {
            // Network exist
            AppSettings.log(TAG, "Network exist !!");
            return true ;
        } else {
            // Network not exist
            AppSettings.log(TAG, "No network exist !!");
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Holo_Light_Panel);
            builder.setMessage("No network exist , please check network !!").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    return;
                }
            }).show();
            return false ;
        }
    }

    /**
     * Removes any fragment tagged "dialog" in the same transaction, so a second call does not
     * stack a second dialog. Cancel is offered only when signalList already has results to go back
     * to. setCancelable(false) stops back presses and outside touches from dismissing the dialog.
     */
    private void showAddressDialog(String useAddress) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        Fragment prevFragment = getFragmentManager().findFragmentByTag("dialog");
        if (prevFragment!=null)
        {
            fragmentTransaction.remove(prevFragment) ;
        }
        fragmentTransaction.addToBackStack(null) ;

        AddressDialogFragment newFragment = new AddressDialogFragment() ;

        if (signalList.size()==0) {
            newFragment.setShowCancel(false);
        } else {
            newFragment.setShowCancel(true);
        }

        newFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        newFragment.setCurrentAddress(useAddress);
        newFragment.setController(this);
        newFragment.setCancelable(false);
        newFragment.show(fragmentTransaction, "dialog");
    }

    /**
     * Reads versionName from the package manager. If the lookup fails, the field keeps its
     * previous value, "0.0" at start.
     */
    private void showAbout() {
        PackageInfo pinfo = null ;

        try {
            pinfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(pinfo != null){
            versionName = pinfo.versionName ;
        }

        new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this,  android.R.style.Theme_Holo_Light))

                .setMessage("TERK Signal Finder\nVersion " + versionName)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Two ASCII digits give the entry count. Each entry is then two ASCII digits of length
     * followed by that many chars. Digits become numbers by subtracting 48, the code of '0'; for
     * example, '0','2' gives a count of 2.
     */
    private void parseBtData(char[] byteBuf) {
        ArrayList metaList = new ArrayList() ;
        String dataString = new String(byteBuf) ;

        int x = 0 ;
        int metaCount = ((int)byteBuf[x]-48)*10+(int)byteBuf[x+1]-48;
        x = 2 ;

        Log.d(TAG, "count = " + metaCount) ;

        // Each entry is a two digit length followed by the text
        for (int i=0 ; i<metaCount ; i++) {

            // For example, at x=2 with length digits '1','2', the entry is chars 4 to 15 and x
            // moves on to 16.
            int strLen = ((int)byteBuf[x]-48)*10+((int)byteBuf[x+1]-48);

            metaList.add(dataString.substring(x+2, strLen+x+2)) ;
            x = x + 2 + strLen;
        }

        // Entry 0 becomes the certificate fingerprint and entry 1 the report URL.
        if (metaList.size()>0) {
            certificateFingerprint = (String) metaList.get(0) ;
            serviceUrl = (String) metaList.get(1) ;
        }
    }

    /**
     * Removes every CR and LF, so "12\n" becomes "12", and returns an empty string for null.
     * getData runs each scraped field through it so the switch and parseInt see bare values.
     */
    public static String stripLineBreaks(String raw) {
        return raw != null ? Pattern.compile("\r|\n").matcher(raw).replaceAll("") : "" ;
    }

    /**
     * Keeps a most-recent-first list in preferences. The current address goes to slot 1 and older
     * ones move down one slot. Matching is case-insensitive, so re-entering a saved address moves
     * it to the top instead of adding a copy.
     */
    private void saveRecentAddress(String currentAddress) {
        SharedPreferences prefs = getSharedPreferences(prefsName, 0);
        int maxCount = AppSettings.maxSavedAddresses ;

        ArrayList recentAddresses = new ArrayList() ;

        int foundPos = 0 ;

        // Retrieve address list from preference
        for (int i=1 ; i<=maxCount ; i++) {
            // Reading stops at the first empty slot, so the stored list is taken to have no gaps.
            String address = prefs.getString(addressKeyPrefix+i, "");

            if (address.equals("")) {
                break;
            }

            if (currentAddress.toLowerCase().equals(address.toLowerCase())) {
                // foundPos is the 1-based slot of the match, or 0 if there is none.
                foundPos = i ;
            }

            recentAddresses.add(address);
        }

        int listSize = recentAddresses.size() ;

        // Copy all address list into preference
        if (foundPos==0) {
            // New address: for example, stored [A, B] and current C give slot 1 = C, 2 = A, 3 = B.
            prefs.edit().putString(addressKeyPrefix + "1", currentAddress).apply();
            for (int i = 1; i <= listSize; i++) {
                prefs.edit().putString(addressKeyPrefix + (i + 1), (String) recentAddresses.get(i - 1)).commit();
            }
        } else {
            // Existing address: entries above the match move down one slot and overwrite the old
            // copy. For example, [A, B, C] with current "b" gives 1 = b, 2 = A, 3 = C.
            prefs.edit().putString(addressKeyPrefix + "1", currentAddress).commit();
            for (int i = 1; i <= listSize ; i++) {
                if (foundPos==i) {
                    break ;
                }
                prefs.edit().putString(addressKeyPrefix + (i+1), (String) recentAddresses.get(i-1)).commit();
            }
        }
    }

    // implement LocationListener

    @Override
    public void onLocationChanged(Location location) {
        // Records the fix as the searched point. In device mode it also fills latitude and
        // longitudeText, which lets a pending msgQueryTower poll go ahead.
        deviceLat = "" ;
        deviceLng = "" ;

        AppSettings.log(TAG, "[onLocationChanged] " + location.getProvider());
        AppSettings.log(TAG, "[onLocationChanged] Device Lat = " + location.getLatitude() + ", Device Lon = " + location.getLongitude());

        targetLat = location.getLatitude() ;
        targetLng = location.getLongitude() ;

        deviceLat = Double.toString(location.getLatitude());
        deviceLng = Double.toString(location.getLongitude());

        if (useDeviceLocation) {
            latitude = deviceLat ;
            longitudeText = deviceLng ;
            // Clearing the fallback marks the network retry as finished, so a later timeout is
            // treated as a first one.
            fallbackProvider = null ;
        }

        locationListening = false ;

        // Updates are removed after the first fix, so each lookup uses a single location.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            AppSettings.log(TAG, "[onLocationChanged] removeUpdates");
            locationManager.removeUpdates(this) ;
        }

        // Stops the countdown so no timeout message follows a successful fix.
        if (locationTimer!=null) {
            stopLocationTimer() ;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        AppSettings.log(TAG, "onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        AppSettings.log(TAG, "onProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        AppSettings.log(TAG, "onStatusChanged");
    }

    /////////////////////////////////////////////////////////////////////////
    // Message define
    private final int msgFetchLocation = 0 ;
    /**
     * These are the msg.what codes for messageHandler. Codes 0 to 8 drive the lookup; 30 and 33
     * are posted after the button animations finish.
     */
    private final int msgParseLocation = 1 ;
    private final int msgQueryTower = 2 ;
    private final int msgShowResults = 3 ;
    private final int msgShowNetworks = 4 ;
    private final int msgShowSignals = 5 ;
    private final int msgNoResults = 6 ;
    private final int msgCancel = 7 ;
    private final int msgLocationTimeout = 8 ;

    private final int msgAddrAnimDone = 30 ;

    private final int msgSpare31 = 31 ;
    private final int msgSpare32 = 32 ;

    private final int msgOpenMap = 33 ;


    /////////////////////////////////////////////////////////////////////////
    // Client of the hidden web view
    WebViewClient pageClient = new WebViewClient() {
        // Runs on the UI thread when a page load ends. At step 0 it asks the page for its status
        // through msgFetchLocation. At step 1, the proxy page loaded by msgQueryTower, it injects
        // a script that passes the body's HTML to HtmlBridge.getData and moves to step 2, so later
        // page loads trigger nothing.
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url) ;
            AppSettings.log(TAG, "(onPageFinished) process_step = " + processStep);
            switch (processStep) {
                case 0:
                    sendMessage(msgFetchLocation);
                    break ;
                case 1 :
                    // window.HTMLOUT is the HtmlBridge registered in onCreate. getData runs on the
                    // WebView's bridge thread, not the UI thread.
                    hiddenWebView.loadUrl("javascript:window.HTMLOUT.getData(document.getElementsByTagName('body')[0].innerHTML);");
                    processStep++ ;
                    break ;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon) ;
        }

        // Called when the platform reports an SSL error for a load. The load goes on if
        // CertificateUtils.matchesFingerprint accepts the certificate against the fingerprint from
        // bt_data; otherwise it is cancelled and the station table is not reached.
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            SslCertificate cert = error.getCertificate();

            AppSettings.log(TAG, "AfterDate : " + cert.getValidNotAfterDate().toString());
            AppSettings.log(TAG, "BeforeDate : " + cert.getValidNotBeforeDate().toString());

            // Certificate check
            if (CertificateUtils.matchesFingerprint(cert, certificateFingerprint)) {
                AppSettings.log(TAG, "SSL certificate valid !!");
                handler.proceed();
                return ;
            }

            AppSettings.log(TAG, "SSL certificate error !!");
            handler.cancel();
        }

    } ;

    ///////////////////////////////////////////////////////////////////////////
    // Override on create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Full screen
        if (AppSettings.fullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Must come before any page load or report, because it sets the fingerprint that
        // onReceivedSslError checks and the URL that postReport posts to.
        loadBtData() ;

        // Set the first resume to true
        firstResume = true ;

        // Title button
        titleButton = (Button) findViewById(R.id.titleButton);
        titleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAbout() ;
            }
        });

        selectAllLayout = (LinearLayout) findViewById(R.id.select_all_ll);
        selectAllCheckBox = (CheckedTextView) findViewById(R.id.checkbox_select_all);
        selectAllText = (TextView) findViewById(R.id.checkbox_select_text) ;

        initView = (LinearLayout) findViewById(R.id.init_view);
        initViewText = (TextView) findViewById(R.id.init_view_text) ;
        initProgress = (ProgressBar) findViewById(R.id.init_view_progress);
        initProgressText = (TextView) findViewById(R.id.init_view_progress_text);

        // Initial Webview
        hiddenWebView = (WebView) findViewById(R.id.hiddenWebView) ;
        // JavaScript is needed for the injected javascript: URLs, and the bridge name HTMLOUT must
        // match the name those scripts call.
        hiddenWebView.getSettings().setJavaScriptEnabled(true);
        hiddenWebView.addJavascriptInterface(new HtmlBridge(this), "HTMLOUT");
        hiddenWebView.setWebViewClient(pageClient) ;
        hiddenWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // The view stays invisible but still loads pages; it is used only to run the page and its
        // scripts.
        hiddenWebView.setVisibility(View.INVISIBLE) ;

        selectNetworkTitle = (TextView) findViewById(R.id.selectNetworkTitle) ;

        addrButton = (Button) findViewById(R.id.addrButton) ;
        addrButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // The lock keeps quick repeated taps from opening several dialogs while the
                // animation plays.
                if (addrClickLocked) {
                    return ;
                } else {
                    addrClickLocked = true ;
                }

                // Add some animation after click
                if (AppSettings.animateButtons) {
                    // Counts 0 to 5 over 160 ms and back over another 160 ms, so the text grows
                    // from 14 to 19 dp and returns. The dialog opens 300 ms after the click
                    // through msgAddrAnimDone.
                    ValueAnimator va = ValueAnimator.ofInt(0, 5);
                    int mDuration = 160; //in millis
                    va.setDuration(mDuration);

                    va.setRepeatCount(1);
                    va.setRepeatMode(ValueAnimator.REVERSE);

                    va.setInterpolator(new LinearInterpolator());
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int animProgress = (Integer) animation.getAnimatedValue();

                            // Apply the value here!
                            addrButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 + animProgress);
                        }
                    });

                    va.start();

                    // new Handler() here binds to the looper of the UI thread that runs this click
                    // listener.
                    final Handler delayHandler = new Handler() ;
                    delayHandler.postDelayed(new Runnable() {
                        public void run() {
                            sendMessage(msgAddrAnimDone);
                        }
                    }, 300);
                } else {
                    // Without animation, the action bar is hidden and the dialog opens at once.
                    actionLayout.setVisibility(View.INVISIBLE);
                    showAddressDialog(inputAddress);
                }
            }
        });

        // list
        resultList = (ListView) findViewById(R.id.listView) ;
        // Kept so msgShowResults can change the list height through the same params object.
        listLayoutParams = (RelativeLayout.LayoutParams) resultList.getLayoutParams() ;
        resultList.setOnItemClickListener(itemClickListener);

        signalAdapter = new OtherListAdapter(this, signalList, messageHandler);
        networkAdapter = new MajorListAdapter(this, networkList, messageHandler);

        // The network adapter is attached first, matching the view that msgShowResults opens after
        // a lookup.
        resultList.setAdapter(networkAdapter);

        displayMetrics = getResources().getDisplayMetrics();

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // For example, ydpi 480 and density 3.0 give (3.0 + 3.0) / 2 = 3.0.
        screenDensity = (dm.ydpi / 160f + dm.density) / 2;

        actionLayout = (LinearLayout) findViewById(R.id.actionLayout) ;

        // Hidden until the first results arrive; showResultList makes it visible.
        actionLayout.setVisibility(View.GONE) ;

        showMapButton = (TextView) findViewById(R.id.showMapTextView) ;
        showMapButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // onResume clears this lock, so the button works again after returning from the
                // map.
                if (mapClickLocked) {
                    return ;
                } else {
                    mapClickLocked = true ;
                }

                // Add some animation after click
                if (AppSettings.animateButtons) {
                    // Counts 0 to 5 over 200 ms and back, so the text goes from 18 to 23 dp and
                    // returns. The Timer fires after 400 ms on its own thread and hands over to
                    // the main looper through msgOpenMap; timer.cancel then ends that thread.
                    ValueAnimator va = ValueAnimator.ofInt(0, 5);
                    int mDuration = 200; //in millis
                    va.setDuration(mDuration);

                    va.setRepeatCount(1);
                    va.setRepeatMode(ValueAnimator.REVERSE);

                    va.setInterpolator(new LinearInterpolator());
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int animProgress = (Integer) animation.getAnimatedValue();

                            // Apply the value here!
                            showMapButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18 + animProgress);
                        }
                    });

                    va.start();

                    final Timer timer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            sendMessage(msgOpenMap);
                            timer.cancel();
                        }
                    };
                    timer.schedule(timerTask, 400);
                } else {
                    // With selection off, the map always receives every signal row; with it on,
                    // the user's choices are sent as they stand.
                    if (AppSettings.selectEnabled) {
                        // Do nothing
                    } else {
                        selectAllSignals();
                    }
                    openMap();
                }
            }
        });

        showMapButton.setEnabled(false) ;

        selectAllButton = (TextView) findViewById(R.id.selectItemBtn) ;
        selectAllButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label decides the action. select_all selects the whole visible list
                // and flips the label; anything else calls clearSelections, which resets both
                // lists.
                String btnText = selectAllButton.getText().toString();
                if (btnText.equals(getString(R.string.select_all))) {
                    selectAllButton.setText(R.string.select_none);
                    BaseAdapter tempAdapter ;
                    // A SelectModeMajor label means the signal list is on screen.
                    if (selectModeView.getText().toString().equals(getString(R.string.SelectModeMajor))) {
                        selectAllSignals() ;
                        resultList.requestLayout();
                        tempAdapter = signalAdapter ;
                    } else {
                        selectAllNetworks();
                        tempAdapter = networkAdapter ;
                    }
                    tempAdapter.notifyDataSetChanged();
                    showMapButton.setEnabled(true);
                } else {
                    selectAllButton.setText(R.string.select_all);
                    clearSelections();
                }
            }
        });

        selectModeView = (TextView) findViewById(R.id.selectMode);
        // Swaps the label and shows the other list. Both branches reset the select-all label, and
        // the show message clears selections before attaching a new adapter.
        selectModeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectModeView.getText().toString().equals(getResources().getString(R.string.SelectModeMajor))) {
                    selectAllButton.setText(R.string.select_all) ;
                    selectModeView.setText(R.string.SelectModeOther);
                    sendMessage(msgShowNetworks);
                } else {
                    selectAllButton.setText(R.string.select_all) ;
                    selectModeView.setText(R.string.SelectModeMajor);
                    sendMessage(msgShowSignals);
                }
            }
        }
        );

        // Works like selectAllButton but follows the checkbox state instead of the button label.
        selectAllLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectAllCheckBox.isChecked()) {
                    selectAllCheckBox.setChecked(false);
                    clearSelections() ;
                    showMapButton.setEnabled(false);
                } else {
                    selectAllCheckBox.setChecked(true);
                    BaseAdapter tempAdapter ;
                    if (selectModeView.getText().toString().equals(getString(R.string.SelectModeMajor))) {
                        selectAllSignals() ;
                        resultList.requestLayout();
                        tempAdapter = signalAdapter ;
                    } else {
                        selectAllNetworks();
                        tempAdapter = networkAdapter ;
                    }
                    tempAdapter.notifyDataSetChanged();
                    showMapButton.setEnabled(true);
                }

            }
        });

        // check network
        checkNetwork();

        // The manager is fetched again in isLocating before updates are requested.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Criteria c = new Criteria();
        // With enabledOnly true, getBestProvider returns the best provider among those currently
        // enabled. This value is replaced when isLocating runs.
        bestProvider = locationManager.getBestProvider(c, true);
    }

    /**
     * The handler is built in the constructor because messageHandler is final. It is bound to the
     * main looper, so messages sent from Timer threads and the JavaScript bridge run their view
     * work on the UI thread.
     */
    public MainActivity() {
        // Message handler
        messageHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg) ;

                switch (msg.what) {
                    case msgFetchLocation :
                        // Reads the HTML of the page's first status element and passes it to
                        // HtmlBridge.getLocation.
                        hiddenWebView.loadUrl("javascript:window.HTMLOUT.getLocation(document.getElementsByTagName('status')[0].innerHTML);");
                        break ;
                    case msgParseLocation :
                        // Wraps the element with id collapsible10 in html tags and passes it to
                        // HtmlBridge.setLocation, which pulls the coordinates out.
                        hiddenWebView.loadUrl("javascript:window.HTMLOUT.setLocation('<html>'+document.getElementById('collapsible10').innerHTML+'</html>');");
                        break ;
                    case msgQueryTower :
                        // Without a fix yet, the message re-posts itself each second while a
                        // location request is active. Once locationListening goes false with no
                        // latitude, polling stops.
                        if (latitude.equals("")) {
                            // Retry
                            if (true==locationListening) {
                                MainActivity.this.sendMessageDelayed(msgQueryTower, 1000);
                            }
                            return ;
                        }

                        // The coordinate strings are concatenated as they are, with no encoding.
                        String transLocation = fccProxyUrl + latitude + "," + longitudeText + detailSuffix;
                        AppSettings.log(TAG, "trans_location = " + transLocation);

                        double locLat = targetLat ;

                        AppSettings.log(TAG, "local lat = " + Double.toString(locLat));

                        hiddenWebView.loadUrl(transLocation);

                        // Moving to step 1 before the page finishes loading is what makes
                        // onPageFinished inject the getData call for this load. If the step is
                        // already 1, it stays 1.
                        if (processStep==0) {
                            processStep++;
                        }
                        break ;
                    // Shows the results once getData has filled the lists. It reports, saves the
                    // address, unlocks the address button and then switches to the network view.
                    case msgShowResults :
                        selectNetworkTitle.setVisibility(View.VISIBLE);

                        if (initView.getVisibility()==View.VISIBLE) {
                            initView.setVisibility(View.INVISIBLE);
                        }

                        if (false==(actionLayout.getVisibility()==View.VISIBLE)) {
                            networkAdapter.notifyDataSetChanged();
                        } else {
                            networkAdapter.notifyDataSetChanged();
                            // When the action bar is already visible, the list is stretched to
                            // fill its parent through the params kept in onCreate.
                            listLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT ;
                            resultList.requestLayout();
                        }

                        showResultList() ;

                        if (resultList.getVisibility()!=View.VISIBLE) {
                            resultList.setVisibility(View.VISIBLE);
                        }

                        // Post a report
                        if (AppSettings.reportEnabled) {
                            postReport(inputAddress, latitude, longitudeText) ;
                        }

                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (initView.getVisibility()==View.VISIBLE) {
                            initView.setVisibility(View.INVISIBLE);
                        }

                        // The label is set to SelectModeOther because msgShowNetworks below puts
                        // the network list on screen.
                        selectModeView.setText(getResources().getString(R.string.SelectModeOther));

                        // Only typed addresses go into the recent list; device-location lookups
                        // are not saved.
                        if (false==useDeviceLocation) {
                            saveRecentAddress(inputAddress) ;
                        }

                        addrButton.setEnabled(true);

                        // Clears the lock set by the address button, so a new search can be
                        // started.
                        addrClickLocked = false ;

                        MainActivity.this.sendMessage(msgShowNetworks);
                        break ;
                    case msgNoResults :
                        // Hides the loading text and spinner, then shows the not-in-US dialog,
                        // whose OK button reopens the address dialog.
                        initViewText.setVisibility(View.INVISIBLE) ;
                        initProgress.setVisibility(View.INVISIBLE) ;
                        initProgressText.setVisibility(View.INVISIBLE) ;

                        showAddressNotInUs();
                        break;
                    // Sent 300 ms after an animated address-button click.
                    case msgAddrAnimDone :
                        actionLayout.setVisibility(View.INVISIBLE);

                        showAddressDialog(inputAddress);

                        break ;
                    // Sent by the map button's 400 ms timer after its animation. Selection
                    // handling matches the non-animated click path.
                    case msgOpenMap :
                        if (AppSettings.selectEnabled) {
                        } else {
                            selectAllSignals();
                        }
                        openMap();
                        break ;
                    case msgCancel :
                        openMap();
                        break ;
                    // Clears selections before building a new adapter over networkList and
                    // attaching it. The address button now reads as a change of address.
                    case msgShowNetworks :
                        addrButton.setText(R.string.change_addr);

                        selectNetworkTitle.setText(R.string.SelectModeMajorTitle);

                        selectNetworkTitle.setVisibility(View.VISIBLE);
                        selectAllText.setText(R.string.checkbox_select_all_networks);
                        clearSelections() ;
                        showResultList();
                        networkAdapter = new MajorListAdapter(MainActivity.this, networkList, MainActivity.this.messageHandler) ;
                        resultList.setAdapter(networkAdapter);
                        break ;
                    // Enables the map button when selection is off, because that path sends every
                    // signal row to the map.
                    case msgShowSignals :
                        selectNetworkTitle.setText(R.string.SelectModeOtherTitle);

                        selectNetworkTitle.setVisibility(View.VISIBLE);
                        selectAllText.setText(R.string.checkbox_select_all_signals);
                        clearSelections() ;
                        if (false==AppSettings.selectEnabled) {
                            showMapButton.setEnabled(true);
                        }
                        showResultList();
                        signalAdapter = new OtherListAdapter(MainActivity.this, signalList, MainActivity.this.messageHandler) ;
                        resultList.setAdapter(signalAdapter);
                        break ;
                    // Trace: a GPS start times out, fallbackProvider is null, so network updates
                    // are requested, fallbackProvider is set and the countdown restarts. A second
                    // timeout finds fallbackProvider set and shows the locate-failed dialog.
                    case msgLocationTimeout :
                        AppSettings.log(TAG, "messageHandler TIMER_TIMEOUT !!");

                        locationListening = false ;

                        // If the first provider timed out, fall back to the network provider
                        if (bestProvider.equals(LocationManager.GPS_PROVIDER)) {
                            AppSettings.log(TAG,"GPS_PROVIDER") ;
                            // Without either location permission the timeout ends here, leaving
                            // the loading view as it is.
                            if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return ;
                            }
                            AppSettings.log(TAG,"removeUpdates GPS_PROVIDER");
                            locationManager.removeUpdates(MainActivity.this);

                            // A non-null fallback means this timeout ended the network retry, so
                            // the lookup is abandoned.
                            if (fallbackProvider!=null) {
                                fallbackProvider = null ;

                                initViewText.setVisibility(View.INVISIBLE) ;
                                initProgress.setVisibility(View.INVISIBLE) ;
                                initProgressText.setVisibility(View.INVISIBLE) ;

                                showLocateFailed();
                                return ;
                            }

                        } else if (bestProvider.equals(LocationManager.NETWORK_PROVIDER)) {
                            // On a network-provider timeout, the best provider is chosen again
                            // before the retry decision.
                            Criteria c = new Criteria();

                            bestProvider = locationManager.getBestProvider(c, true);

                            AppSettings.log(TAG, "TIMER_TIMEOUT not NETWORK_PROVIDER") ;
                            AppSettings.log(TAG, "bestProv = " + bestProvider);

                            locationManager.removeUpdates(MainActivity.this);

                            if (fallbackProvider!=null) {
                                fallbackProvider = null ;

                                initViewText.setVisibility(View.INVISIBLE) ;
                                initProgress.setVisibility(View.INVISIBLE) ;
                                initProgressText.setVisibility(View.INVISIBLE) ;

                                showLocateFailed();
                                return ;
                            }
                        } else {
                            // Any other provider gets no retry and ends with the not-in-US dialog.
                            fallbackProvider = null ;

                            initViewText.setVisibility(View.INVISIBLE) ;
                            initProgress.setVisibility(View.INVISIBLE) ;
                            initProgressText.setVisibility(View.INVISIBLE) ;

                            showAddressNotInUs();
                            break ;
                        }

                        AppSettings.log(TAG,"requestLocationUpdates NETWORK_PROVIDER");

                        // fallback: try network
                        locationListening = true ;

                        // Requests updates at most every 1000 ms and 1 m. onLocationChanged
                        // removes them after the first fix.
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, MainActivity.this);
                        fallbackProvider = LocationManager.NETWORK_PROVIDER;
                        startLocationTimer();
                        break ;
                }
            }
        };
    }

    /**
     * Toggles a row in the visible list and refreshes the select-all label and the map button. It
     * uses the selectModeView label to choose between signalAdapter and networkAdapter.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                HashMap map ;
                if (selectModeView.getText().toString().equals(getResources().getString(R.string.SelectModeMajor))) {
                    map = (HashMap) signalAdapter.getItem(position);
                } else {
                    map = (HashMap) networkAdapter.getItem(position);
                }
                boolean currentStatus ;
                boolean selectAllChecked = selectAllCheckBox.isChecked() ;
                // Any row click unchecks select-all, since the selection may no longer be
                // complete.
                if (selectAllChecked) {
                    // Clear all select box
                    selectAllCheckBox.setChecked(false) ;
                }
                if (selectModeView.getText().toString().equals(getResources().getString(R.string.SelectModeMajor))) {
                    // Signal rows toggle only when selection is enabled; otherwise a click just
                    // shows the action bar.
                    if (AppSettings.selectEnabled) {
                        currentStatus = (Boolean) map.get("select");
                        currentStatus = (true == currentStatus) ? false : true;
                        map.put("select", currentStatus);

                        resultList.requestLayout();
                        signalAdapter.notifyDataSetChanged();

                        if (refreshSignalSelection()) {
                            showMapButton.setEnabled(true);
                        } else {
                            showMapButton.setEnabled(false);
                        }
                    }
                } else {
                    // Network rows toggle whether or not AppSettings.selectEnabled is set.
                    currentStatus = (Boolean) map.get("select") ;
                    currentStatus = (true==currentStatus) ? false : true;
                    map.put("select", currentStatus);

                    networkAdapter.notifyDataSetChanged();

                    if (refreshNetworkSelection()) {
                        showMapButton.setEnabled(true);
                    } else {
                        showMapButton.setEnabled(false);
                    }
                }

                // Shows the action bar if it is hidden, so a selection can be acted on.
                if (actionLayout.getVisibility()!=View.VISIBLE) {
                    showResultList();
                }
            }
    };

    /**
     * Assigned in the constructor; the sendMessage helpers below post to it.
     */
    final Handler messageHandler ;

    /**
     * Can be called from Timer and bridge threads, because the handler delivers on the main
     * looper.
     */
    private void sendMessage(int message) {
        Message msg = new Message() ;

        msg.what = message ;

        messageHandler.sendMessage(msg) ;
    }

    private void sendMessageDelayed(int message, int delay) {
        Message msg = new Message() ;

        msg.what = message ;

        messageHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Entry point from the dialog when the user confirms. It resets the screen and results, then
     * resolves coordinates either by waiting for a device fix or by geocoding the text.
     */
    @Override
    public void setAddress (String newAddr) {
        // Spaces become '+'; for example, "1 Main St" gives ...address=1+Main+St. The string is
        // logged here.
        geocodeQuery = geocodeUrl + newAddr.replace(' ', '+');
        AppSettings.log(TAG, "addr = " + geocodeQuery) ;

        inputAddress = newAddr ;

        if (resultList.getVisibility()==View.VISIBLE) {
            resultList.setVisibility(View.GONE);
        }

        if (initView.getVisibility()!=View.VISIBLE) {
            initView.setVisibility(View.VISIBLE);
        }

        if (actionLayout.getVisibility()==View.VISIBLE) {
            actionLayout.setVisibility(View.GONE);
        }

        // Show loading
        showLoading() ;

        resetResults() ;

        // In device mode, the coordinates are cleared so msgQueryTower waits for
        // onLocationChanged. The first check runs 2 s later and then polls each second.
        if (useDeviceLocation) {
            deviceLat = "" ;
            deviceLng = "" ;
            latitude = "" ;
            longitudeText = "" ;
            AppSettings.log(TAG, "[inputInforComplete] location_lat = " + latitude);
            AppSettings.log(TAG, "[inputInforComplete] location_lng = " + longitudeText);

            Criteria c = new Criteria() ;
            fallbackProvider = null ;

            sendMessageDelayed(msgQueryTower, 2000) ;
        } else {
            // An empty address skips the geocoder and goes straight to the invalid-address dialog.
            if (newAddr.equals("")) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                initViewText.setVisibility(View.INVISIBLE) ;
                initProgress.setVisibility(View.INVISIBLE) ;
                initProgressText.setVisibility(View.INVISIBLE) ;
                showInvalidAddress() ;
            } else {
                // Geocoder
                Geocoder geocoder = new Geocoder(this, Locale.getDefault()) ;
                List<Address> addresses ;

                try {
                    addresses = geocoder.getFromLocationName(newAddr, 1) ;
                } catch (IOException e) {
                    // The geocoding service could not be reached: the address can't be resolved.
                    addresses = new ArrayList<Address>() ;
                }

                if (addresses.isEmpty()) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    initViewText.setVisibility(View.INVISIBLE) ;
                    initProgress.setVisibility(View.INVISIBLE) ;
                    initProgressText.setVisibility(View.INVISIBLE) ;
                    showInvalidAddress() ;
                } else {
                    if (addresses.size() > 0) {
                        double latitude = addresses.get(0).getLatitude();
                        double longitude = addresses.get(0).getLongitude();

                        AppSettings.log(TAG, "latitude = " + latitude) ;
                        AppSettings.log(TAG, "longitude = " + longitude) ;

                        // The numeric coordinates go to the map and the text forms build the query
                        // URL.
                        targetLat = latitude ;
                        targetLng = longitude ;

                        this.latitude = Double.toString(latitude);
                        this.longitudeText = Double.toString(longitude);

                        // Starts the page query at once, since latitude is already set.
                        sendMessage(msgQueryTower);
                    }
                }
            }
        }
    }

    /**
     * The OK button reopens the address dialog with the last address so the user can correct it.
     * The dialog can't be dismissed any other way.
     */
    private void showAddressNotInUs() {
        Dialog notInUsDialog = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Holo_Light_Panel)
                .setMessage(R.string.AddressNotInUS)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showAddressDialog(inputAddress) ;
                    }
                })
                .setCancelable(false)
                .create();
        notInUsDialog.getWindow().setGravity(Gravity.CENTER);
        notInUsDialog.show();
    }

    /**
     * Shown for an empty address, for no geocoder match, or when the page reports an invalid
     * location; OK reopens the address dialog.
     */
    private void showInvalidAddress() {
        new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Holo_Light_Panel)
                .setMessage(R.string.Invalid_addr_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showAddressDialog(inputAddress) ;
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Makes sure the loading view is visible and creates progressDialog. The dialog is not shown
     * here.
     */
    private void showLoading() {
        if (initView.getVisibility()!=View.VISIBLE) {
            initView.setVisibility(View.VISIBLE);
        }
        progressDialog = new ProgressDialog(MainActivity.this,  android.R.style.Theme_Holo_Light) ;
    }

    /**
     * Shown when the network-provider retry also times out; OK reopens the address dialog.
     */
    private void showLocateFailed() {
        new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Holo_Light_Panel)
                .setMessage(R.string.Locate_addr_fail_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showAddressDialog(inputAddress) ;
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * OK opens the system location settings; cancel closes the prompt without further action.
     */
    private void promptLocationSettings() {
        new AlertDialog.Builder(MainActivity.this,  android.R.style.Theme_Holo_Light)
                .setMessage(R.string.ChangingLocSettings)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(viewIntent, 0);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Returns true when the caller should not expect a fix: the settings prompt was shown, or
     * permission was requested. Returns false once updates and the timeout countdown have started.
     */
    @Override
    public boolean isLocating() {
        boolean locSetting = true ;
        AppSettings.log(TAG, "permissionGranted -2");

        // Check system location setting first
        boolean checkGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ;

        // With both GPS and network providers off and fine permission granted, the user is sent to
        // settings instead of starting updates. Without permission, the code goes on to request it
        // below.
        if (!checkGPS && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // No GPS , so we send user to setting
            AppSettings.log(TAG, "permissionGranted -1") ;
            int hasLocationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasLocationPermission == PackageManager.PERMISSION_GRANTED) {
                promptLocationSettings();
                return true ;
            }
        }

        AppSettings.log(TAG, "permissionGranted 0");
        int permissionGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionGranted == PackageManager.PERMISSION_GRANTED) {
            AppSettings.log(TAG, "permissionGranted 1") ;
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            Criteria c = new Criteria();

            bestProvider = locationManager.getBestProvider(c, true);

            AppSettings.log(TAG, "[checkSystemLocation] Best Provider = " + bestProvider);

            locationListening = true ;

            // Requests updates at most every 1000 ms and 1 m. The countdown that follows covers
            // the case where no fix arrives.
            locationManager.requestLocationUpdates(bestProvider, 1000, 1, this);

            startLocationTimer() ;

            locSetting = false;
        } else {
            AppSettings.log(TAG, "permissionGranted 2");
            // Request code 200 is handled in onRequestPermissionsResult, which only logs the
            // outcome; the lookup is not restarted there.
            ActivityCompat.requestPermissions(this, new String[] {
                    android.Manifest.permission.ACCESS_FINE_LOCATION
            }, 200);
        }

        return locSetting ;
    }

    /**
     * The task first runs 1 s after scheduling and then every second. With locationWaitSeconds at
     * 10, the timeout message comes about 10 s after the start.
     */
    public void startLocationTimer() {
        locationTimer = new Timer() ;
        createLocationTimer() ;
        locationTimer.schedule(locationTimerTask, 1000, 1000);
    }

    /**
     * The null checks let it run when nothing is scheduled. It is called from the timer task
     * itself, from onLocationChanged and from onPause. It reloads waitCounter so the next
     * countdown starts full.
     */
    public void stopLocationTimer() {
        if (locationTimer!=null) {
            AppSettings.log(TAG, "remove timer") ;
            locationTimer.cancel(); //Terminates this timer,discarding any currently scheduled tasks.
            locationTimer = null; // remove from MainActivity
        }

        if (locationTimerTask!=null) {
            AppSettings.log(TAG, "remove timerTask") ;
            locationTimerTask.cancel(); //Cancels this timer task.
            locationTimerTask = null; // remove from MainActivity
        }

        waitCounter = AppSettings.locationWaitSeconds;
    }

    /**
     * Builds the task only. startLocationTimer schedules it, and waitCounter is reloaded here so
     * each countdown starts at the configured number of seconds.
     */
    public void createLocationTimer() {
        waitCounter = AppSettings.locationWaitSeconds ;

        locationTimerTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's thread. The timeout is handed to messageHandler so its view
                // changes happen on the UI thread.
                waitCounter -= 1;
                AppSettings.log(TAG, "location_waiting_time = " + waitCounter) ;
                // Uses an exact match with zero, so the task acts once, when the counter first
                // reaches zero, and then stops the timer.
                if (waitCounter == 0){
                    stopLocationTimer();

                    Message msg = new Message();
                    msg.what = msgLocationTimeout;
                    messageHandler.sendMessage(msg);

                    this.cancel();
                }
            }
        };
    }

    @Override
    public void setLocating(boolean use) {
        useDeviceLocation = use ;
    }

    @Override
    public void onCancel () {
        addrClickLocked = false ;
    }

    @Override
    public void onShowTutorial() {
        firstResume = true ;
    }

    private class HtmlBridge {
        private Context context;

        public HtmlBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void getLocation (final String status) {
            // The text must be exactly "OK". Any other value, including surrounding whitespace,
            // ends in the invalid-address dialog.
            if (status.equals("OK")) {
                AppSettings.log(TAG,"Address OK !!") ;
                sendMessage(msgParseLocation);
            } else {
                // The page calls in on the web view's bridge thread; views and dialogs need the main one.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        initViewText.setVisibility(View.INVISIBLE) ;
                        initProgress.setVisibility(View.INVISIBLE) ;
                        initProgressText.setVisibility(View.INVISIBLE) ;
                        showInvalidAddress() ;
                    }
                });
            }
        }

        @JavascriptInterface
        public void setLocation (final String tower_info) {
            String info = tower_info ;

            String[] splitString1 ;
            String[] splitString2 ;
            String[] splitString3 ;

            // After splitting on class="text">, piece 2 up to </span> is taken as the latitude and
            // piece 4 as the longitude. Fewer than five pieces throws, and msgQueryTower is then
            // not sent.
            splitString1 = info.split("class=\"text\">");
            splitString2 = splitString1[2].split("</span>");
            splitString3 = splitString1[4].split("</span>");
            latitude = splitString2[0] ;
            longitudeText = splitString3[0] ;

            AppSettings.log(TAG, "Lat = " + latitude) ;
            AppSettings.log(TAG, "Lng = " + longitudeText) ;

            // With latitude set, msgQueryTower loads the proxy page for these coordinates.
            sendMessage(msgQueryTower);
        }

        /**
         * Parses the station table from the proxy page body into majorList and signalList. It then
         * groups the networks and sends msgShowResults, or msgNoResults when no rows were found.
         */
        @JavascriptInterface
        public void getData(final String resp) {
            String info = resp ;

            // For a typed address, a reported invalid location ends the lookup. In device mode the
            // text is ignored and parsing goes on.
            if (info.indexOf("Invalid Lat/Lon:") != -1) {
                if (useDeviceLocation) {
                    // do nothing
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (initView.getVisibility()==View.VISIBLE) {
                        initView.setVisibility(View.INVISIBLE);
                    }
                    showInvalidAddress();
                    return;
                }
            }

            // A body shorter than 30 chars in device mode is treated as having no stations.
            if (info.length()<30 && true==useDeviceLocation) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                sendMessage(msgNoResults);
                return ;
            }

            // Pre processing the string before using it
            String[] tableSeparatedMain = null ;
            String[] tableSeparatedColumns = null ;

            // Parse signal info
            tableSeparatedMain = info.split("<tr class=") ;

            // split returns at least one element, so this check passes even when no row marker is
            // found.
            if (tableSeparatedMain.length<1) {
                return;
            }

            if (signalList==null) {
                signalList = new ArrayList();
                majorList = new ArrayList();
                networkList = new ArrayList();
            } else {
                // The lists are cleared in place, so the adapters built on them see the new rows.
                signalList.clear();
                majorList.clear();
                networkList.clear();
            }

            // Piece 0 is the text before the first row marker and piece 1 is the first row, so
            // parsing starts at the second row.
            for (int i = 2; i < tableSeparatedMain.length; i++) {
                tableSeparatedColumns = tableSeparatedMain[i].split("<td>");
                // A short row ends parsing without sending a message, and the rows before it are
                // not shown.
                if (tableSeparatedColumns.length < 5) {
                    return;
                }

                HashMap map = new HashMap();

                map.put("select" , false);

                String signal ;

                // The row text starts with its class value. For "strength2", splitting on quotes
                // gives strength2, and splitting that on "strength" gives "2", which maps to
                // Moderate Signal.
                String signal_power = stripLineBreaks(tableSeparatedColumns[0].split("\"")[1].split("strength")[1]);

                switch (signal_power) {
                    case "1" :
                        signal = "Strong Signal" ;
                        break ;
                    case "2" :
                        signal = "Moderate Signal" ;
                        break ;
                    case "3" :
                        signal = "Weak Signal" ;
                        break ;
                    default :
                        signal = "No Signal";
                }

                map.put("signal", signal);

                // The callsign is the text after the fourth "\">" in the column, up to </span>.
                String callsign = stripLineBreaks(tableSeparatedColumns[1].split("\">")[3].split("</span>")[0]);

                map.put("callsign", callsign);

                // Get dBuV
                String power_string = stripLineBreaks(tableSeparatedColumns[1].split("RX Strength: ")[1].split(" dbuV/m")[0]) ;

                // Stored as text; for example, "RX Strength: 48 dbuV/m" gives "48".
                map.put("power", power_string);

                // Get Direction
                map.put("direction", stripLineBreaks(tableSeparatedColumns[1].split("Direction: ")[1].split("°")[0]));

                // Get Distance
                map.put("distance", stripLineBreaks(tableSeparatedColumns[1].split("Distance: ")[1].split(" mi")[0]));

                // A space is appended so the token can match the entries of majorNetworkNames
                // exactly.
                String network = stripLineBreaks(tableSeparatedColumns[2].split(" ")[0])+" ";
                map.put("network", network);

                // The channel is the first space-separated token of the fourth column.
                map.put("channel", stripLineBreaks(tableSeparatedColumns[3].split(" ")[0]));

                // Get Lat Lng
                map.put("lat", stripLineBreaks(tableSeparatedColumns[1].split("Direction to Tower: ")[1].split(",")[1]));
                // After "Direction to Tower: ", comma fields 1 and 2 are taken as the tower's
                // latitude and longitude.
                map.put("lng", stripLineBreaks(tableSeparatedColumns[1].split("Direction to Tower: ")[1].split(",")[2]));

                // The parsed number is not kept. A power that is not a whole number throws, which
                // ends getData before results are shown.
                Integer.parseInt((String) map.get("power"));

                // The row goes to majorList or signalList depending on whether its network matches
                // majorNetworkNames.
                if (true==isMajorNetwork(map.get("network").toString())) {
                    majorList.add(map) ;
                } else {
                    signalList.add(map) ;
                }
            }

            // No rows at all means no stations, and the no-results dialog follows.
            if (majorList.size()==0 && signalList.size()==0) {
                sendMessage(msgNoResults);
                return ;
            }

            // networkList must be built before msgShowResults, which refreshes networkAdapter and
            // switches to the network view.
            groupNetworks();

            sendMessage(msgShowResults);
        }
    }

    /**
     * Code 1 shows a limited-function notice when the permission is denied. Code 200 is the one
     * isLocating uses.
     */
    private static final int REQUEST_PERMISSIONS = 1 ;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults) ;

        switch(requestCode) {
            case REQUEST_PERMISSIONS : {
                // grantResults[0] is read directly on this path.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppSettings.log(TAG, "coarse location permission granted") ;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this,  android.R.style.Theme_Holo_Light));
                    builder.setTitle("Functionality limited") ;
                    builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons when in the background.");
                    builder.setPositiveButton(android.R.string.ok, null) ;
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    builder.show();
                }
                return ;
            }
            case 200 : {
                // Only the outcome is logged; the user has to start the lookup again.
                boolean permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ;
                AppSettings.log(TAG, permissionGranted ? "LOCATION_PERMISSION OK" : "LOCATION_PERMISSION Fail") ;
                return ;
            }
            default:
                return ;
        }
    }

    /**
     * Removes location updates and the countdown, so nothing keeps running while the activity is
     * paused.
     */
    @Override
    protected void onPause () {
        AppSettings.log(TAG, "onPause") ;
        super.onPause();

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(this) ;
        }

        if (locationTimer!=null) {
            stopLocationTimer() ;
        }
    }

    /**
     * Clears selections and unlocks the map button on each resume, for example after returning
     * from the map. On the first resume it opens the address dialog.
     */
    @Override
    protected void onResume() {
        AppSettings.log(TAG, "onResume");
        super.onResume();

        mapClickLocked = false ;

        clearSelections() ;

        if (firstResume) {
            initViewText.setVisibility(View.INVISIBLE);
            initProgressText.setVisibility(View.INVISIBLE);
            showAddressDialog(inputAddress) ;
            firstResume = false ;
        }
    }

    /**
     * Refreshes the list layout and shows the action bar that holds the mode, select-all and map
     * controls.
     */
    private void showResultList() {
        resultList.requestLayout();
        actionLayout.setVisibility(View.VISIBLE) ;
    }

    /**
     * Starts MapsActivity with the searched point and the chosen rows. The selectModeView label
     * decides which lists are sent and under which keys.
     */
    private void openMap() {
        AppSettings.log(TAG, "showMap") ;
        Intent intent = new Intent() ;
        intent.setClass(this, MapsActivity.class) ;
        Bundle bundle = new Bundle() ;

        AppSettings.log(TAG, "LocLat = " + targetLat + " , LocLng = " + targetLng ) ;

        bundle.putDouble("LocLat", targetLat );
        bundle.putDouble("LocLng", targetLng );

        String stringName = "" ;
        ArrayList listToSend ;

        // In the network view, majorList is sent under "majorSignals" together with networkList
        // under "majorNetwork". In the signal view, signalList is sent under "otherSignals".
        if (selectModeView.getText().toString().equals(getResources().getString(R.string.SelectModeOther))) {
            bundle.putBoolean("MajorSignal", true);
            bundle.putSerializable("majorNetwork", networkList);
            stringName = "majorSignals";
            listToSend = majorList ;
        } else {
            bundle.putBoolean("MajorSignal", false);
            stringName = "otherSignals" ;
            listToSend = signalList ;
        }

        bundle.putSerializable(stringName, listToSend);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Sends one report of the address and coordinates to serviceUrl, without blocking the UI. The
     * email and model are read from preferences on the calling thread before the worker starts.
     */
    private void postReport(String address, String latitude, String longitude) {
        getSharedPreferences(prefsName, 0);
        String email = getSharedPreferences(prefsName, 0).getString("rca_email", "") ;
        String model = getSharedPreferences(prefsName, 0).getString("rca_model", "") ;

        // The worker thread only builds the JSON; OkHttp's enqueue then runs the call on its own
        // threads and reports back through the Callback.
        new Thread() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

                    PackageInfo pinfo = null ;

                    try {
                        pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    String jsonString = null ;

                    // With reporting on and no stored email, "na" is sent in its place. Text
                    // values are escaped with JSONObject.quote, while latitude and longitude are
                    // inserted as bare numbers, and the timestamp is in seconds.
                    if (AppSettings.sendReport && email.equals("")) {
                        jsonString = "{\"email\":\"na\",\"model\":" + JSONObject.quote(model.toUpperCase()) + ",\"timestamp\":" + System.currentTimeMillis()/1000+",\"ver\":\"Android " + pinfo.versionName +
                                "\",\"loc_lat\":" + latitude + ",\"loc_lng\":" + longitude + ",\"addr\":" + JSONObject.quote(address) + "}";
                    } else {
                        jsonString = "{\"email\":" + JSONObject.quote(email) + ",\"model\":" + JSONObject.quote(model.toUpperCase()) + ",\"timestamp\":" + System.currentTimeMillis()/1000 +",\"ver\":\"Android " + pinfo.versionName +
                                "\",\"loc_lat\":" + latitude + ",\"loc_lng\":"+longitude+",\"addr\":" + JSONObject.quote(address) + "}";
                    }
                    AppSettings.log(TAG, "Trans JSON = " + jsonString ) ;

                    // If package info can't be read, pinfo stays null and the version lookup above
                    // throws. The outer catch logs it, and no request is made.
                    RequestBody body = RequestBody.create(mediaType, jsonString);
                    Request request = new Request.Builder()
                            .url(serviceUrl)
                            .post(body)
                            .build();

                    client.newCall(request).enqueue(new Callback() {
                        @Override public void onFailure(Request request, IOException e) {
                            // Something went wrong
                            AppSettings.log(TAG, "Request fail !!");

                        }

                        @Override public void onResponse(Response response) throws IOException {
                            // The body is read to a string once, for logging. The status code and
                            // message are logged as well, and nothing else is done with the
                            // response.
                            String responseStr = response.body().string();

                            AppSettings.log(TAG, "Response code : " + response.code());
                            AppSettings.log(TAG, "Response message : " + response.message());
                            AppSettings.log(TAG, "Response body : " + responseStr) ;
                            response.code();
                        }
                    });

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }.start() ;
    }
}
