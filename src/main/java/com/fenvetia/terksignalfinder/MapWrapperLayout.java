/*
 * Layout wrapped around a map that forwards touches to a custom info-window view while that
 * marker's info window is open. setMapAndOffset and setMarkerAndView supply the map, marker, view
 * and vertical offset; until all are set, touches follow normal dispatch. Each touch is shifted
 * into the info view's coordinates, and if the view consumes it, the map does not receive it.
 */
package com.fenvetia.terksignalfinder;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapWrapperLayout extends RelativeLayout {
    private GoogleMap map;
    /**
     * Extra pixels between the marker's screen point and the bottom of the info view.
     */
    private int offsetY;
    private Marker marker;
    private View infoView;

    public void setMapAndOffset(GoogleMap map, int offsetY){
        this.map = map;
        this.offsetY = offsetY;
    }

    public void setMarkerAndView(Marker marker, View infoView){
        this.marker = marker;
        this.infoView = infoView;
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch is offered to the info view only while the marker's info window is shown and
        // all parts are set.
        if(marker != null && marker.isInfoWindowShown() && map != null && infoView != null) {
            // The view is taken to sit centred above the marker, with its bottom offsetY pixels
            // higher. For a marker at (300,500), a 200x100 view and offsetY 40, the top-left is
            // (200,360), so a touch at (250,400) reaches the view as (50,40).
            Point markerPoint = map.getProjection().toScreenLocation(marker.getPosition());
            Point infoWindowOffset = new Point(-infoView.getWidth()/2, -infoView.getHeight()-offsetY);
            Point infoWindowPoint = new Point(markerPoint.x + infoWindowOffset.x, markerPoint.y + infoWindowOffset.y);

            // A shifted copy is used so the original event stays unchanged for the map; the copy
            // is recycled on both paths.
            MotionEvent copyEv = MotionEvent.obtain(ev);
            copyEv.offsetLocation(-infoWindowPoint.x, -infoWindowPoint.y);
            if(infoView.dispatchTouchEvent(copyEv)){
                copyEv.recycle();
                return true;
            }
            copyEv.recycle();
        }
        
        // Touches the info view does not consume go through normal dispatch to the map.
        if(!super.dispatchTouchEvent(ev)) return false; else return true;
    }
    
}
