// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import p0.c_2;
import p0.f_2;

/** Map fragment: its view is a plain View that the map uses as its surface. */
public class SupportMapFragment extends Fragment {
    private final List<f_2> pending = new ArrayList<>();
    private c_2 map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View surface = new View(inflater.getContext());
        map = new c_2(surface);
        return surface;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<f_2> callbacks = new ArrayList<>(pending);
        pending.clear();
        for (f_2 callback : callbacks) {
            callback.g(map);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    /** Hands the map over now if the view exists, otherwise once it is created. */
    public void getMapAsync(f_2 callback) {
        if (map != null && getView() != null) {
            callback.g(map);
        } else {
            pending.add(callback);
        }
    }
}
