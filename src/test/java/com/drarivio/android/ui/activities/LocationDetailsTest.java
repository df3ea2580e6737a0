/*
 * Robolectric tests for the location details activity, run as alice with settings loaded and fine
 * location permission granted. open fetches a location through LocationsService, blocking on its
 * callback, and starts the activity the way a notification does, with GeoFence.EXTRA_IS_CHECKIN
 * choosing whether a check-in is attempted. Check-in tests feed a simulated GPS fix or a beacon
 * ranging result, wait for the outcome dialog, then read the checkins and points records from the
 * server's store. The other tests read the section lists and the share text.
 */
package com.drarivio.android.ui.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.location.GeoFence;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.LocationsService;
import com.drarivio.testsupport.AppTestCase;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationDetailsTest extends AppTestCase {

    /**
     * Runs before every test, so each one opens details as a signed-in user who already holds the
     * fine location permission.
     */
    @Before
    public void signInWithLocationPermission() {
        waitForSettings();
        signIn("alice", "wonderland");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Open a location's details as a notification does, with or without a check-in. */
    private static LocationDetails open(long id, boolean checkin) {
        // A one-element array lets the anonymous callback hand back the location, since captured
        // locals must be effectively final.
        Location[] location = new Location[1];
        LocationsService.getLocation(id, new Callback<Location>() {
            @Override
            public void onSuccess(Location result) {
                location[0] = result;
            }

            @Override
            public void onFailure(Throwable error) {
                throw new AssertionError(error);
            }
        });
        // The wait ends only once a non-null location has arrived.
        waitFor(() -> location[0] != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationDetails.class)
                .putExtra(LocationDetails.EXTRA_LOCATION, location[0]).putExtra(GeoFence.EXTRA_IS_CHECKIN, checkin);
        return Robolectric.buildActivity(LocationDetails.class, intent).setup().get();
    }

    private static void gpsFix(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation delivers the fix, built by fix(), to listeners registered for the GPS
        // provider, just as a real position update would.
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, latitude, longitude));
    }

    /** The titles a details section shows: its header, then its items. */
    private static List<String> titles(LocationDetails details, int section) {
        // Rows without a title view are skipped, so the list holds the section header followed by
        // the item titles.
        ViewGroup list = details.findViewById(section);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(android.R.id.title);
            if (title != null)
                titles.add(title.getText().toString());
        }
        return titles;
    }

    @Test
    public void showsTheLocationAndItsPoints() {
        LocationDetails details = open(1, false);
        assertEquals("Midtown Store", ((TextView) details.findViewById(android.R.id.title)).getText().toString());
        assertEquals("Supplies and service in Midtown.", ((TextView) details.findViewById(R.id.description)).getText().toString());
        assertEquals("10", ((TextView) details.findViewById(R.id.points_section).findViewById(android.R.id.text1)).getText().toString());
        // Sections fill asynchronously, so the test waits until each one holds a header and two
        // items before comparing them.
        waitFor(() -> titles(details, R.id.deals).size() == 3 && titles(details, R.id.rewards).size() == 3 && titles(details, R.id.events).size() == 3);
        assertEquals(Arrays.asList("Deals", "Scratch for a pen", "Half-price folders"), titles(details, R.id.deals));
        assertEquals(Arrays.asList("Rewards", "Coffee mug", "Gift card"), titles(details, R.id.rewards));
        assertEquals(Arrays.asList("Events", "Spring Trade Show", "Installer Training"), titles(details, R.id.events));
    }

    @Test
    public void sharesANameWithADollarSign() {
        // The settings are changed on the server and then reloaded in the app, and the wait makes
        // sure the new values are in place before the activity reads them.
        server().store().object("settings").addProperty("shareLocationEnabled", true);
        server().store().object("settings").addProperty("shareLocationEmailBody", "Visit LOCATION_NAME");
        ((DrarivioApplication) RuntimeEnvironment.getApplication()).loadSettings();
        waitFor(() -> Drarivio.getSettings().getBoolean("shareLocationEnabled", false));
        // A name containing "$5" checks that LOCATION_NAME is replaced by the name taken
        // literally.
        server().store().find("locations", "id", "2").addProperty("name", "Save $5 Store");
        LocationDetails details = open(2, false);
        Menu menu = ((Toolbar) details.findViewById(R.id.toolbar)).getMenu();
        waitFor(() -> menu.findItem(0) != null);

        Intent share = ReflectionHelpers.callInstanceMethod(details, "getShareIntent");
        assertEquals("Visit Save $5 Store", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void checkinWithinRadiusIsRecordedAndEarnsThePoints() {
        // The first stored points record is read before the check-in, so the gain can be measured.
        int before = records("points").get(0).get("total").getAsInt();
        open(1, true);
        // This fix lies inside location 1's radius, while the next test's fix at 33.7990 is about
        // 0.0178 degrees, or roughly 2 km, farther north and lies outside it.
        gpsFix(33.7812, -84.3832);
        waitFor(() -> dialogShown("Points earned!"));
        assertEquals(1, records("checkins").size());
        assertEquals(1, records("checkins").get(0).get("locationId").getAsLong());
        // A check-in at location 1 adds 10 points.
        assertEquals(before + 10, records("points").get(0).get("total").getAsInt());
    }

    @Test
    public void checkinOutsideRadiusIsNotSent() {
        open(1, true);
        gpsFix(33.7990, -84.3830);
        waitFor(() -> dialogShown("You are not near this location"));
        // A refused check-in must send nothing, so the server has no checkins at all.
        assertTrue(records("checkins").isEmpty());
    }

    @Test
    public void beaconCheckinSeenThroughTheLibrarysRangeNotifier() {
        // Declaring Bluetooth LE support and enabling the adapter lets the activity take the
        // beacon path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        int before = records("points").get(0).get("total").getAsInt();
        open(2, true);
        BeaconManager beacons = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        String uuid = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
        // Location 2's beacon region is its UUID with major 1 and minor 2, and the activity must
        // have registered exactly this region for ranging.
        Region region = new Region("CheckinRegion", Identifier.parse(uuid), Identifier.parse("1"), Identifier.parse("2"));
        assertTrue(beacons.getRangedRegions().contains(region));
        Beacon seen = new Beacon.Builder().setId1(uuid).setId2("1").setId3("2").build();
        // Calls each registered notifier directly, as the library would after a scan, with one
        // beacon whose ids match the region.
        for (RangeNotifier notifier : beacons.getRangingNotifiers())
            notifier.didRangeBeaconsInRegion(Collections.singletonList(seen), region);
        waitFor(() -> dialogShown("Points earned!"));
        assertEquals(2, records("checkins").get(0).get("locationId").getAsLong());
        // A check-in at location 2 adds 5 points.
        assertEquals(before + 5, records("points").get(0).get("total").getAsInt());
    }

    @Test
    public void beaconIdentifierWithoutMajorAndMinorChecksInByGps() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Location 2's identifier is replaced by the bare UUID with no major or minor, so no
        // beacon region can be built and the GPS fix near location 2 does the check-in.
        server().store().find("locations", "id", "2").addProperty("beaconIdentifier", "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6");
        open(2, true);
        gpsFix(33.7551, -84.3901);
        waitFor(() -> dialogShown("Points earned!"));
        assertEquals(2, records("checkins").get(0).get("locationId").getAsLong());
    }
}
