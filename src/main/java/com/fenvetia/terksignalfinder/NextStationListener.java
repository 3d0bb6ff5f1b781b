package com.fenvetia.terksignalfinder;

import android.graphics.drawable.Drawable;
import android.view.View;

import r0.g_2;

class NextStationListener extends MapsActivity.HoldTouchListener {

    private final MapsActivity mapsActivity;

    @Override
    protected void onPressTick(View view, g_2 marker) {
        mapsActivity.labelMaps.size();
        // This text is replaced just below whenever getStationInfo returns.
        marker.f("Not Found");

        boolean suppressed = MapsActivity.suppressSwitch;
        // Select the next station of this marker
        MapsActivity.selectedIndex++;

        // The first press after switching markers clears the flag, but the index still advances.
        if( suppressed ) {
            MapsActivity.suppressSwitch = false;
        }

        // Get new station data
        marker.f(mapsActivity.getStationInfo(true));

        // Show this station's info window
        marker.g();
    }

    public NextStationListener(final MapsActivity mapsActivity, View view, Drawable normalBackgroundDrawable, Drawable pressedBackgroundDrawable) {
        mapsActivity.super(view, normalBackgroundDrawable, pressedBackgroundDrawable);

        this.mapsActivity = mapsActivity;
    }
}
