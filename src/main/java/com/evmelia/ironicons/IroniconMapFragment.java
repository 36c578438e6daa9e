/*
 * Hosts a map and passes it, once it has loaded asynchronously, to a callback given through
 * setCallback. If no callback is set when the map arrives, the map is not passed on.
 */
package com.evmelia.ironicons;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * {@link SupportMapFragment} that passes the loaded map to a {@link MapCallback}.
 */
public class IroniconMapFragment extends SupportMapFragment {

    /**
     * Read when the map finishes loading, not when the fragment is created, so a callback set any
     * time before then still receives the map.
     */
    private MapCallback callback;

    public static IroniconMapFragment newInstance() {
        return new IroniconMapFragment();
    }

    void initializeGoogleMapsOptions() {
        GoogleMapOptions options = new GoogleMapOptions();
        options.mapType(GoogleMap.MAP_TYPE_HYBRID).compassEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getMapAsync(googleMap -> {
            if (callback != null) {
                callback.onMapReady(googleMap);
            }
        });
    }

    public interface MapCallback {
        void onMapReady(GoogleMap googleMap);
    }

    public void setCallback(MapCallback callback) {
        this.callback = callback;
    }
}
