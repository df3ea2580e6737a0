/*
 * Shows the locations passed in the EXTRA_LOCATION_LIST argument as markers on a Google map, and
 * opens the location details screen when a marker's info window is tapped. onCreate reads the
 * list, and onActivityCreated asks the child SupportMapFragment for its map. onMapReady then waits
 * for the first camera change before mapReady adds markers and fits the camera. mMarkerLocations
 * maps each marker back to its Location for the click handler.
 */
package com.drarivio.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MapFragment extends DrarivioBaseFragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    /**
     * Filled by mapReady and read by onInfoWindowClick; entries are never removed.
     */
    Map<Marker, Location> mMarkerLocations = new HashMap<Marker, Location>();
    ArrayList<Location> mLocations;
    /**
     * Guards the camera listener so markers are added once per map, not on every later pan or
     * zoom.
     */
    boolean mMapInited = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocations = getArguments().getParcelableArrayList(LocationsFragment.EXTRA_LOCATION_LIST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Locations");
        // The map fragment sits inside this fragment's layout, so it is found through the child
        // fragment manager once that view exists.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap map) {

        mMapInited = false; // a map handed here (a new view's) has no markers yet
        // newLatLngBounds with padding needs a map that has been laid out, so marker placement
        // waits for the first camera change instead of running here.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (!mMapInited) {
                    mMapInited = true;
                    mapReady(map);
                }
            }
        });

    }

    private void mapReady(GoogleMap map) {
        LatLngBounds.Builder llbb = LatLngBounds.builder();

        // An empty list builds no bounds, because LatLngBounds.Builder.build() throws when nothing
        // was included, and the camera is left as is.
        if (!mLocations.isEmpty()) {

            for (Location location : mLocations) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                llbb.include(latLng);
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(location.getName()));
                mMarkerLocations.put(marker, location);
            }

            // Zoom to a level that includes all the locations in our map
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(llbb.build(), 80)); // 80 = padding
        }

        // Location popup info window click handling
        map.setOnInfoWindowClickListener(this);

    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Location location = mMarkerLocations.get(marker);
        // A marker without an entry in mMarkerLocations is ignored.
        if (location != null) {
            Intent intent = new Intent(getActivity(), ((DrarivioApplication)getActivity().getApplicationContext()).getLocationDetailsClass());
            intent.putExtra("com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION", location);
            startActivity(intent);
        }
    }
}
