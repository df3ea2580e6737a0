/*
 * Robolectric tests of the GeoFence service against the test server's locations. Setup signs in,
 * grants fine location, reports Bluetooth LE as present and sets a starting network position.
 * start() runs the login hook, checks that GeoFence is the service it starts, builds it, and waits
 * until it listens for network updates. Tests then move the position or call the beacon callback
 * directly. They look for the matching metric record, the last notification's text, monitored
 * beacon regions or check-in records.
 */
package com.drarivio.android.ui.location;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.sdk.services.SettingsService;
import com.drarivio.testsupport.AppTestCase;
import com.drarivio.testsupport.Result;
import com.google.gson.JsonObject;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GeoFenceTest extends AppTestCase {

    private Application mApp;
    private LocationManager mLocationManager;

    @Before
    public void signInNearTheStores() {
        mApp = RuntimeEnvironment.getApplication();
        mLocationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        waitForSettings();
        signIn("alice", "wonderland");
        // The permission and feature must be in place before start() builds the service.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The starting position; tests later move to 33.7811, -84.3831 to enter the Midtown fence.
        shadowOf(mLocationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 33.8000, -84.4000));
    }

    /** The app starts the service at login; it loads the notification-enabled locations and watches the position. */
    private GeoFence start() {
        ((DrarivioApplication) mApp).onLoggedIn(false, null, mApp);
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(GeoFence.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        GeoFence fence = Robolectric.buildService(GeoFence.class, started).create().startCommand(0, 1).get();
        // The service is itself the listener; a position simulated before it registers would not
        // reach it.
        waitFor(() -> shadowOf(mLocationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).contains(fence));
        return fence;
    }

    private static boolean metricSent(String type, String value) {
        // A metric counts only when its type matches and it carries a value equal to the one
        // given.
        for (JsonObject metric : records("metrics")) {
            if (type.equals(metric.get("type").getAsString()) && metric.has("value") && value.equals(metric.get("value").getAsString()))
                return true;
        }
        return false;
    }

    private String lastNotificationText() {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are read in posting order, so index size() - 1 is the newest.
        Notification last = shadowOf(manager).getAllNotifications().get(shadowOf(manager).size() - 1);
        return last.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void enteringAGeofenceNotifiesAndSendsTheMetric() {
        start();
        shadowOf(mLocationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 33.7811, -84.3831));
        // The metric's value is the entered location's id, "1" for Midtown.
        waitFor(() -> metricSent("ENTER_GEO_REGION", "1"));
        assertEquals("Welcome to the Midtown Store", lastNotificationText());
    }

    @Test
    public void beaconRegionEnteredThroughTheLibrarysMonitorNotifier() {
        GeoFence fence = start();
        // The service must be registered with the beacon library to get region callbacks.
        assertTrue(BeaconManager.getInstanceForApplication(mApp).getMonitoringNotifiers().contains(fence));
        // Calling didEnterRegion directly stands in for the library's callback; the region's
        // unique id "2" becomes the metric value.
        fence.didEnterRegion(new Region("2", Identifier.parse("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6"),
                Identifier.parse("1"), Identifier.parse("2")));
        waitFor(() -> metricSent("ENTER_BEACON_REGION", "2"));
        assertEquals("You are near the Downtown Store beacon", lastNotificationText());
    }

    @Test
    public void aBeaconLocationFoundOnALaterRefreshIsMonitored() {
        start();
        BeaconManager beacons = BeaconManager.getInstanceForApplication(mApp);
        // Regions are compared here with null identifiers; altbeacon's Region equality uses the
        // unique id.
        waitFor(() -> beacons.getMonitoredRegions().contains(new Region("2", null, null, null)));
        JsonObject midtown = server().store().find("locations", "id", "1");
        // The change is made only in the store, so location 1 can be picked up only by a later
        // refresh of the locations.
        midtown.addProperty("beaconNotificationEnabled", true);
        midtown.addProperty("beaconIdentifier", "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6,1,1");
        // Moving into the Midtown fence triggers that refresh, after which location 1's beacon
        // region is monitored too.
        shadowOf(mLocationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 33.7811, -84.3831));
        waitFor(() -> beacons.getMonitoredRegions().contains(new Region("1", null, null, null)));
    }

    @Test
    public void autoCheckinFrequencyIsInMinutes() {
        // Background check-in has to be switched on in the settings and reloaded before start(),
        // so the service reads the new value.
        server().store().object("settings").addProperty("backgroundCheckinEnabled", true);
        JsonObject attributes = server().store().find("locations", "id", "1").getAsJsonObject("attributes");
        attributes.addProperty("backgroundAutoCheckin", "true");
        // A frequency of "1" means one minute, as the test's name says.
        attributes.addProperty("autoCheckinFrequency", "1");
        Result<Void> settings = new Result<>();
        SettingsService.loadSettings(settings);
        settings.await();
        start();
        shadowOf(mLocationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 33.7811, -84.3831));
        // A second small move inside the same fence; only one check-in may come from the two
        // positions.
        shadowOf(mLocationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 33.7812, -84.3832));
        waitFor(() -> records("checkins").size() == 1);
        // the next is due by the wall clock a minute on: none comes in three seconds of running
        long later = System.currentTimeMillis() + 3000;
        // Busy-waits three seconds of real time, well under the one-minute interval.
        waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(1, records("checkins").size());
    }
}
