// Stand-in for Google Maps: play-services-maps needs Google Play services and androidx, neither of which runs here; see README.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
