// Stand-in for the FCC station-finder page (www.fcc.gov/api/maps/proxy?startpoint=LAT,LNG), for tests
// and the app's start: builds the station table for a point from the stations.csv resource.
package stubs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** The page's markup follows what MainActivity's HtmlBridge.getData splits on. */
final class FccPage {
    static final double RANGE_MILES = 100;
    static final double KM_PER_MILE = 1.609344;
    private static final double EARTH_KM = 6371.0;
    private static final String DEG = "\u00b0";

    private FccPage() {
    }

    /** One station as seen from the query point. */
    private static final class Row {
        String call;
        String network;
        int channel;
        double lat;
        double lng;
        double miles;
        double bearing;
        int dbuv;
    }

    static String build(String startpoint) {
        String[] ll = startpoint.split(",");
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(ll[0].trim());
            lng = Double.parseDouble(ll[1].trim());
        } catch (RuntimeException e) {
            return page("<p>Invalid Lat/Lon: " + escape(startpoint) + "</p>");
        }
        if (ll.length != 2 || !(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) {
            return page("<p>Invalid Lat/Lon: " + escape(startpoint) + "</p>");
        }
        StringBuilder html = new StringBuilder(String.format(Locale.ROOT,
                "<h2>Stations near %.6f, %.6f</h2>\n<table class=\"stations\">\n<tr class=\"header\">"
                + "<th>Station</th><th>Network</th><th>Channel</th><th>ERP</th></tr>\n", lat, lng));
        for (Row r : rows(lat, lng)) {
            html.append(String.format(Locale.ROOT, "<tr class=\"strength%d\"><td><div class=\"station\">"
                    + "<span class=\"detail\"><span class=\"callsign\">%s</span><br>RX Strength: %d dbuV/m"
                    + "<br>Direction: %.1f%s<br>Distance: %.1f mi<br>Direction to Tower: %.1f%s,%.6f,%.6f,"
                    + "</span></div></td><td>%s %s</td><td>%d %s</td><td>ERP</td></tr>\n",
                    strengthClass(r.dbuv), r.call, r.dbuv, r.bearing, DEG, r.miles, r.bearing, DEG, r.lat, r.lng,
                    r.network, r.network.equals("IND") ? "independent" : "affiliate",
                    r.channel, r.channel < 14 ? "(VHF)" : "(UHF)"));
        }
        return page(html.append("</table>\n").toString());
    }

    /** 1 strong, 2 moderate, 3 weak, 4 none. */
    static int strengthClass(int dbuv) {
        return dbuv >= 95 ? 1 : dbuv >= 85 ? 2 : dbuv >= 75 ? 3 : 4;
    }

    /** Stations within range, strongest first. */
    private static List<Row> rows(double lat, double lng) {
        List<Row> rows = new ArrayList<>();
        for (String line : StubServerCore.resource("stations.csv").split("\n")) {
            String[] f = line.trim().split(";");
            if (f.length != 6 || line.startsWith("#")) {
                continue;
            }
            Row r = new Row();
            r.call = f[0];
            r.network = f[1];
            r.channel = Integer.parseInt(f[2]);
            r.lat = Double.parseDouble(f[3]);
            r.lng = Double.parseDouble(f[4]);
            double km = distanceKm(lat, lng, r.lat, r.lng);
            r.miles = km / KM_PER_MILE;
            r.bearing = bearing(lat, lng, r.lat, r.lng);
            // Free-space field strength of the ERP: 106.9 + 10 log10(kW) - 20 log10(km).
            r.dbuv = (int) Math.round(106.9 + 10 * Math.log10(Double.parseDouble(f[5]))
                    - 20 * Math.log10(Math.max(km, 0.1)));
            if (r.miles <= RANGE_MILES) {
                rows.add(r);
            }
        }
        rows.sort(Comparator.comparingInt((Row r) -> -r.dbuv).thenComparingDouble(r -> r.miles));
        return rows;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Initial bearing from point 1 to point 2, degrees true in [0, 360). */
    static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dLng = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dLng) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    private static String page(String content) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>TV station list</title></head>\n"
                + "<body>\n" + content + "</body></html>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
