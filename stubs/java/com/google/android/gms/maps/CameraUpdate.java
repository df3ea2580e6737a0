// Stand-in for Google Maps: play-services-maps needs Google Play services and androidx, neither of which runs here; see README.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move, made by {@link CameraUpdateFactory}: it centres the camera on the given bounds.
 */
public final class CameraUpdate {

    private final LatLngBounds mBounds;

    CameraUpdate(LatLngBounds bounds) {
        mBounds = bounds;
    }

    CameraPosition apply() {
        return new CameraPosition(mBounds.getCenter());
    }
}
