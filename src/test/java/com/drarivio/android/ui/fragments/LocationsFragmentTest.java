/*
 * Exercises the locations screen reached from the main activity's drawer, with location permission
 * granted. With a device fix it lists stores nearest first, shows them as map markers whose info
 * windows open their details, and refilters by a typed zip code. With no fix it shows the
 * "Location Services Off" empty view.
 */
package com.drarivio.android.ui.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.LocationDetails;
import com.drarivio.android.ui.activities.MainActivity;
import com.drarivio.sdk.entities.Location;
import com.drarivio.testsupport.AppTestCase;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LocationsFragmentTest extends AppTestCase {

    /**
     * Set by openLocations, so any test that clicks menu items must call openLocations first.
     */
    private MainActivity mActivity;

    /**
     * Runs before each test. withoutPositionShowsEmptyView differs from the others only by never
     * setting a last known location.
     */
    @Before
    public void signInAtMidtown() {
        waitForSettings();
        signIn("alice", "wonderland");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Open Locations from the main screen's drawer. */
    private ListView openLocations() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> items = new ArrayList<>();
        // findViewsWithText matches visible text, and the first match is taken as the drawer
        // entry. An earlier view with the same text would be clicked instead.
        mActivity.getWindow().getDecorView().findViewsWithText(items, "Locations", View.FIND_VIEWS_WITH_TEXT);
        items.get(0).performClick();
        // Waiting for the fragment by its class-name tag covers a transaction that is not
        // committed at once.
        waitFor(() -> mActivity.getSupportFragmentManager().findFragmentByTag(LocationsFragment.class.getName()) != null);
        return mActivity.getSupportFragmentManager().findFragmentByTag(LocationsFragment.class.getName())
                .getView().findViewById(android.R.id.list);
    }

    private static void placeDevice(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Sets a last known fix for the GPS provider only.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, latitude, longitude));
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((Location) list.getAdapter().getItem(i)).getName());
        return names;
    }

    @Test
    public void listsNearbyLocationsNearestFirstOnAMapAndByZipCode() {
        placeDevice(33.7600, -84.3890);
        ListView list = openLocations();
        waitFor(() -> list.getAdapter() != null);
        assertEquals(List.of("Downtown Store", "Midtown Store", "Decatur Depot"), names(list));

        // Clicking Menu.FIRST + 1 starts the map host that is built next. Menu.FIRST, used further
        // down, opens the zip-code dialog.
        shadowOf(mActivity).clickMenuItem(Menu.FIRST + 1);
        DrarivioFragmentActivity mapActivity = Robolectric.buildActivity(DrarivioFragmentActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().get();
        MapFragment fragment = (MapFragment) mapActivity.getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName());
        // A one-element array lets the getMapAsync lambda store the map, because a lambda can only
        // capture effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The wait also covers the info-window listener, so the fragment has finished configuring
        // the map before the markers are counted.
        waitFor(() -> map[0] != null && map[0].getOnInfoWindowClickListener() != null);
        assertEquals(3, map[0].getMarkers().size());
        // Marker 1 is expected to open the store at list position 1, so the markers are added in
        // list order.
        map[0].getOnInfoWindowClickListener().onInfoWindowClick(map[0].getMarkers().get(1));
        Intent details = shadowOf(mapActivity).getNextStartedActivity();
        assertEquals(LocationDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("Midtown Store", ((Location) details.getParcelableExtra(LocationDetails.EXTRA_LOCATION)).getName());

        shadowOf(mActivity).clickMenuItem(Menu.FIRST);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("31401");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The search replaces the contents of the same list view, so the wait is on the count
        // falling to one.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(List.of("Savannah Outlet"), names(list));
    }

    @Test
    public void withoutPositionShowsEmptyView() {
        ListView list = openLocations();
        View empty = list.getEmptyView();
        waitFor(() -> empty.findViewById(R.id.location_settings_button).getVisibility() == View.VISIBLE);
        assertEquals("Location Services Off", ((TextView) empty.findViewById(R.id.empty_title)).getText().toString());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
