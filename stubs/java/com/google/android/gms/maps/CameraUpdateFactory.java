// Stand-in for Google Maps: play-services-maps needs Google Play services and androidx, neither of which runs here; see README.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Centre on the bounds. Nothing is drawn, so the padding has no effect.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds);
    }
}
