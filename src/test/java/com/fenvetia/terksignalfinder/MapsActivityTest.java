package com.fenvetia.terksignalfinder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import android.app.Application;
import com.google.android.gms.maps.SupportMapFragment;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import p0.c_2;
import r0.g_2;
import r0.l_2;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    static HashMap<String, Object> st(String call, double lat, double lng, String signal, int power) {
        HashMap<String, Object> m = new HashMap<>();
        m.put("select", true); m.put("lat", "" + lat); m.put("lng", "" + lng); m.put("callsign", call);
        m.put("network", "ABC "); m.put("signal", signal); m.put("distance", "10 mi"); m.put("power", "" + power);
        return m;
    }
    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (true) { try { Field f = c.getDeclaredField(name); f.setAccessible(true); return (T) f.get(o); } catch (NoSuchFieldException e) { c = c.getSuperclass(); } }
    }
    @Test public void probe() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        rows.add(st("KAAA", 40.95, -73.80, "Strong Signal", 500));
        rows.add(st("KBBB", 40.96, -73.79, "Moderate Signal", 300));
        rows.add(st("KCCC", 40.94, -73.81, "Weak Signal", 800));
        rows.add(st("KDDD", 40.25, -73.99, "No Signal", 100));
        rows.add(st("KEEE", 40.75, -74.70, "Moderate Signal", 200));
        rows.add(st("KFFF", 41.20, -73.99, "Strong Signal", 200));
        Intent i = new Intent(app, MapsActivity.class);
        i.putExtra("LocLat", 40.75); i.putExtra("LocLng", -73.99); i.putExtra("MajorSignal", false);
        i.putExtra("otherSignals", rows);
        MapsActivity a = Robolectric.buildActivity(MapsActivity.class, i).setup().get();
        SupportMapFragment f = (SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map);
        c_2[] m = {null}; f.getMapAsync(x -> m[0] = x);
        System.out.println("PROBE zoom " + m[0].e().b + " size " + f.getView().getWidth() + "x" + f.getView().getHeight());
        List<g_2> ms = get(m[0], "markers");
        for (g_2 g : ms) System.out.println("PROBE marker " + g.a() + " " + g.c() + " | " + String.valueOf(g.b()).replace("\n","/") + " at " + m[0].f().toScreenLocation(g.a()));
        List<l_2> ls = get(m[0], "polylines");
        for (l_2 l : ls) System.out.println("PROBE line " + l.getPoints() + " " + Integer.toHexString(l.getColor()));
    }
}
