/*
 * Robolectric tests of the LocationMonitor service, which sends GPS_CHANGED metrics to the test
 * server. startMonitor signs in, grants fine location, runs the login hook and builds the second
 * service it starts, which must be the monitor. The tests set the GPS last-known position or
 * provider state, then advance the main looper's clock so the monitor polls again, and count the
 * metrics that arrive.
 */
package com.drarivio.android.ui.location;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.testsupport.AppTestCase;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LocationMonitorTest extends AppTestCase {

    private static List<JsonObject> gpsChangedMetrics() {
        // Keeps only the GPS_CHANGED records, in the order they arrived, so index 1 is the second
        // report.
        return records("metrics").stream().filter((JsonObject m) -> "GPS_CHANGED".equals(m.get("type").getAsString())).collect(Collectors.toList());
    }

    /** The app starts the monitor at login. */
    private static void startMonitor(Application app) {
        waitForSettings();
        signIn("alice", "wonderland");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((DrarivioApplication) app).onLoggedIn(false, null, app);
        // The first service started at login is skipped; the assertion below requires the second
        // to be the monitor.
        shadowOf(app).getNextStartedService();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationMonitor.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LocationMonitor.class, started).create().startCommand(0, 1);
    }

    @Test
    public void reportsTheFirstPositionAndAFarMove() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Set before the monitor starts, so its first poll reports this position.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 33.7810, -84.3830));
        startMonitor(app);
        waitFor(() -> gpsChangedMetrics().size() == 1);

        // Worked example: from 33.7810, -84.3830 this is about 2.9 km south and 4.9 km east, about
        // 5.7 km in all, far enough to be reported.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 33.7550, -84.3300));
        // Advancing the looper clock by five minutes runs the monitor's delayed poll without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor(() -> gpsChangedMetrics().size() == 2);
        assertEquals(33.7550, gpsChangedMetrics().get(1).get("latitude").getAsDouble(), 1e-9);
        assertEquals(-84.3300, gpsChangedMetrics().get(1).get("longitude").getAsDouble(), 1e-9);
    }

    @Test
    public void keepsPollingWhileNoProviderIsEnabled() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With every provider off, the first polls find no position and send nothing.
        for (String provider : manager.getAllProviders())
            shadowOf(manager).setProviderEnabled(provider, false);
        startMonitor(app);
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 33.7810, -84.3830));
        // The poll the monitor keeps rescheduling sees the newly enabled GPS and reports its
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor(() -> gpsChangedMetrics().size() == 1);
    }
}
