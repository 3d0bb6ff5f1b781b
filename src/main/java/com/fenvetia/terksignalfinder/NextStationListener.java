/*
 * Handles a completed press on the info-window button by advancing MapsActivity's static station
 * index and refreshing the marker's snippet and window, so repeated presses cycle from the summary
 * through each station and back.
 */
package com.fenvetia.terksignalfinder;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

class NextStationListener extends MapsActivity.HoldTouchListener {

    private final MapsActivity mapsActivity;

    @Override
    protected void onPressTick(View view, Marker marker) {
        mapsActivity.labelMaps.size();
        marker.setSnippet("Not Found");

        boolean suppressed = MapsActivity.suppressSwitch;
        // Select the next station of this marker
        MapsActivity.selectedIndex++;

        if( suppressed ) {
            MapsActivity.suppressSwitch = false;
        }

        // Get new station data
        marker.setSnippet(mapsActivity.getStationInfo(true));

        // Show this station's info window
        marker.showInfoWindow();
    }

    public NextStationListener(final MapsActivity mapsActivity, View view, Drawable normalBackgroundDrawable, Drawable pressedBackgroundDrawable) {
        mapsActivity.super(view, normalBackgroundDrawable, pressedBackgroundDrawable);

        this.mapsActivity = mapsActivity;
    }
}
