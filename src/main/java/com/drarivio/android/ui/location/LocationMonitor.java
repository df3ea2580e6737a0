/*
 * Background service that polls the device's last known position and sends a GPS_CHANGED metric
 * whenever it has moved more than a distance threshold from the last reported position.
 * onStartCommand initialises the service once and posts the runnable to the main looper.
 * updateLocation then either reports and reschedules itself after the polling interval or, lacking
 * a fresh fix, requests updates from the best enabled provider and lets onLocationChanged rerun
 * it. The service is start-only, since onBind returns null.
 */
package com.drarivio.android.ui.location;

import android.app.Service;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.Drarivio;

import java.util.List;

public class LocationMonitor extends Service implements LocationListener {

    private static final String TAG = LocationMonitor.class.getName();

    /**
     * Two minutes in milliseconds (120000); a last-known fix older than this counts as no
     * location.
     */
    private static final long ALLOWED_LOCATION_AGE = 2 * 60 * 1000;

    private final long mPollingIntervalSeconds;
    private final long mDistanceThresholdMeters;
    private final Handler mHandler;
    private final Criteria mLocationCriteria;

    private LocationManager mLocationManager;

    private Location mLastReportedLocation;

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            updateLocation();
        }
    };

    public LocationMonitor() {
        // Settings are read in the constructor, so they must be available when Android
        // instantiates the service; the defaults are 300 seconds and 1000 metres.
        mPollingIntervalSeconds = Drarivio.getSettings().getLong("gpsChangedPollingInterval", 5 * 60);
        mDistanceThresholdMeters = Drarivio.getSettings().getLong("gpsChangedDistance", 1000);

        mHandler = new Handler(Looper.getMainLooper());

        mLocationCriteria = new Criteria();
        // These coarse, low-power criteria are passed to getBestProvider whenever a fresh fix must
        // be requested.
        mLocationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
        mLocationCriteria.setPowerRequirement(Criteria.POWER_LOW);
    }

    private void init() {
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Removing the runnable before posting keeps a single pending run, even if init or a
        // location callback repeats.
        mHandler.removeCallbacks(mRunnable);
        mHandler.post(mRunnable);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A non-null location manager marks the service as already initialised, so repeated start
        // commands do not restart polling.
        if (mLocationManager == null) {
            init();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mRunnable);
        if (mLocationManager != null) mLocationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // The request is one-shot: the supplied fix is not used directly, and updateLocation reads
        // positions again through getLocation.
        mLocationManager.removeUpdates(this);
        mHandler.removeCallbacks(mRunnable);
        mHandler.post(mRunnable);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    private void updateLocation() {
        android.location.Location location = getLocation();

        if (location == null) {
            // get new location, event handler will invoke update when ready
            String best = mLocationManager.getBestProvider(mLocationCriteria, true);
            // With no enabled provider matching the criteria, the check is retried after one
            // polling interval instead.
            if (best != null) {
                mLocationManager.requestLocationUpdates(best, 0, 0, this);
            } else {
                mHandler.postDelayed(mRunnable, mPollingIntervalSeconds * 1000);
            }

            return;
        }

        // The reference point moves only when a metric is sent, so drift is measured from the last
        // reported point: straight-line steps of 400 m trigger on the third one, at 1200 m.
        if (mLastReportedLocation == null || mLastReportedLocation.distanceTo(location) > mDistanceThresholdMeters) {
            // send metric
            mLastReportedLocation = location;
            MetricsService.send(MetricsService.Type.GPS_CHANGED, null, this, null);
        }

        mHandler.postDelayed(mRunnable, mPollingIntervalSeconds * 1000);
    }

    private android.location.Location getLocation() {
        // Passing false also lists disabled providers; getLastKnownLocation is then asked for each
        // of the two providers that are present.
        List<String> providers = mLocationManager.getProviders(false);

        android.location.Location networkLocation = null;
        android.location.Location gpsLocation = null;

        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            gpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // if we have only one location available, the choice is easy... if both are available use most recent
        android.location.Location newLocation = (gpsLocation == null || (networkLocation != null && gpsLocation.getTime() < networkLocation.getTime()))
                ? networkLocation
                : gpsLocation;

        // if our best location is older than 2 minutes return null
        if (newLocation == null) return null;
        // Example: a fix taken at 300000 ms plus 120000 gives 420000, which is before a current
        // time of 500000, so the fix is discarded as stale.
        if (newLocation.getTime() + ALLOWED_LOCATION_AGE < System.currentTimeMillis()) {
            return null;
        }

        return newLocation;
    }
}
