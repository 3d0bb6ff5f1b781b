// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Web-Mercator snapshot of one camera: 256 px tiles scaled by 2^zoom, camera centre in the
 * middle of a width x height view. Pixels are plain view pixels.
 */
public final class Projection {
    private final double worldSize;
    private final double originX;
    private final double originY;

    public Projection(LatLng centre, float zoom, int width, int height) {
        worldSize = 256.0 * Math.pow(2.0, zoom);
        originX = worldX(centre.longitude) - width / 2.0;
        originY = worldY(centre.latitude) - height / 2.0;
    }

    public Point toScreenLocation(LatLng point) {
        return new Point((int) Math.round(worldX(point.longitude) - originX),
                (int) Math.round(worldY(point.latitude) - originY));
    }

    public LatLng fromScreenLocation(Point point) {
        double lng = (point.x + originX) / worldSize * 360.0 - 180.0;
        lng = ((lng + 180.0) % 360.0 + 360.0) % 360.0 - 180.0; // wrap into [-180, 180)
        double y = (point.y + originY) / worldSize;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
        return new LatLng(lat, lng);
    }

    private double worldX(double lng) { return (lng + 180.0) / 360.0 * worldSize; }

    private double worldY(double lat) {
        // Clamped short of the poles, where Mercator y is infinite.
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
        return (0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI)) * worldSize;
    }
}
