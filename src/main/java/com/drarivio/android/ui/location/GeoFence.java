/*
 * Runs as a started Android service that watches a server-supplied list of locations through
 * network location fixes and BLE beacon regions, then posts enter notifications, sends enter/exit
 * metrics and runs timed background check-ins. The first start command calls init, which restores
 * saved state, sets up the location and beacon managers and calls updateLocations. updateLocations
 * splits the fetched locations into a GPS set and a region-to-location beacon map, then starts
 * beacon monitoring and location updates. onLocationChanged and the beacon callbacks share maps of
 * entered ids, entry times, distances and metric times, which writeData saves and readData
 * restores. An ACTION_GET_CONTENT start command broadcasts the recently entered locations, newest
 * and nearest first.
 */
package com.drarivio.android.ui.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.messaging.DrarivioMessagingService;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.LocationsService;
import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.Drarivio;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

/**
 * Manages GPS and BLE tracking thresholds
 *
 */
public class GeoFence extends Service implements BeaconConsumer, LocationListener, MonitorNotifier, RangeNotifier {

    public static final String EXTRA_LOCATIONS = "EXTRA_LOCATIONS";
    public static final String EXTRA_IS_CHECKIN = "com.drarivio.private.intent.EXTRA_IS_CHECKIN";
    private static final String TAG = GeoFence.class.getName();
    private static final String CHANNEL_ID = "com.drarivio.GeoFence";
    /**
     * Static, so GPS and debug notifications share one counter; it is both the notification id and
     * the PendingIntent request code.
     */
    private static int notificationCount = 0;
    private final Set<Location> mGeoLocations = new HashSet<>();
    private final Map<Region, Location> mBeaconLocations = new HashMap<>();
    /**
     * Ids of locations currently inside, newest first because entries are inserted at index 0; it
     * survives restarts through writeData.
     */
    private final List<Long> mEnteredLocations = new LinkedList<>();
    /**
     * Ids whose enter metric was sent and whose exit metric is still owed, so an exit metric is
     * only sent after an enter metric.
     */
    private final Set<Long> mMetricEnteredLocations = new HashSet<>();
    /**
     * Last entry time per location id, in epoch milliseconds; it throttles notifications, orders
     * the broadcast list and limits beacon auto check-in to recent entries.
     */
    private final Map<Long, Long> mTimeEnteredLocations = new HashMap<>();
    /**
     * Last distance per location id: metres from a GPS fix, or the smallest beacon distance from
     * ranging.
     */
    private final Map<Long, Double> mDistanceToLocations = new HashMap<>();
    /**
     * Time of the last enter metric per id, used to send at most one enter metric per
     * mMetricTimeout window.
     */
    private final Map<Long, Long> mTimeMetricEnteredLocations = new HashMap<>();
    private final Runnable mStartGeoRunnable = new Runnable() {
        @Override
        public void run() {
            startGeo();
        }
    };
    /**
     * Counts permission retries so the first retry waits 5 minutes and later ones 30 minutes; only
     * init resets it.
     */
    private int mGeoRequests;
    private Runnable mAutoCheckinGpsRunnable;
    private Runnable mAutoCheckinBeaconRunnable;
    /**
     * Fix at the last location-list refresh, used to refresh again after moving more than 300
     * metres.
     */
    private android.location.Location mLastLocation;
    private long mLastAutoCheckinGps;
    private long mLastAutoCheckinBeacon;
    /**
     * Location currently targeted by GPS auto check-in; a change of target resets
     * mLastAutoCheckinGps to 0 so the new target checks in at once.
     */
    private long mAutoCheckinLocationGps;
    private long mAutoCheckinLocationBeacon;
    private LocationManager mLocationManager;
    private BeaconManager mBeaconManager;
    private final boolean mDebugMessages = Drarivio.getSettings().getBoolean("debugRegions", false);
    /**
     * Setting in seconds turned into milliseconds; default 60 s between enter notifications for
     * one location.
     */
    private final long mTimeout = Drarivio.getSettings().getLong("minimumGeoNotificationTimeThresholdInSeconds", 60) * 1000;
    /**
     * Default 24 hours between enter metrics for one location.
     */
    private final long mMetricTimeout = Drarivio.getSettings().getLong("minimumRegionEnterTimeThresholdInSeconds", 24 * 60 * 60) * 1000;
    /**
     * Extra metres a GPS fix must lie beyond the radius before counting as an exit, leaving a band
     * where the state does not change.
     */
    private final long mRadiusAddition = Drarivio.getSettings().getLong("additionalRadiusBufferForGeoFenceExit", 0L);
    private final boolean mBackgroundCheckinEnabled = Drarivio.getSettings().getBoolean("backgroundCheckinEnabled", false);
    /**
     * Beacon auto check-in only considers locations entered within the last 10 minutes.
     */
    private static final long CHECKIN_TIMEOUT = 10 * 60 * 1000;
    /**
     * Bound to the main looper, so the permission retry and both auto check-in timers run on the
     * main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BackgroundPowerSaver mPowerSaver;
    private boolean mUseBeacon;

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        CharSequence name = "Location Notifications";
        String description = "A notification that you are near relevant locations";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // GPS and debug notifications both post to this one channel id.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);

        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

    }

    /**
     * readData runs first so saved entry state exists before any callback uses it, and
     * updateLocations runs last because its callback needs both managers and mUseBeacon.
     */
    private void init() {
        readData();
        mGeoRequests = 0;
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mBeaconManager = BeaconManager.getInstanceForApplication(this);

        // Background scans wait 60 seconds between cycles.
        mBeaconManager.setBackgroundBetweenScanPeriod(60 * 1000);


        try {
            // Adds a layout with three identifier fields, matching the three comma-separated parts
            // that regionFromLoc parses; a failure is ignored and leaves the parser list
            // unchanged.
            mBeaconManager.getBeaconParsers().add(new BeaconParser().
                    setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        } catch (Exception e) {
            // ignore
        }

        // The power saver is only created when background check-in is off and the platform is API
        // 18 or newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !mBackgroundCheckinEnabled)
            mPowerSaver = new BackgroundPowerSaver(getApplicationContext());
        else mPowerSaver = null;

        // enable iBeacon
        mUseBeacon = true;
        try {
            // Only the exception turns beacon use off; a false return leaves mUseBeacon true, and
            // isBeaconEnabled checks availability again on each fix.
            mBeaconManager.checkAvailability();
        } catch (BleNotAvailableException e) {
            // Bluetooth LE is not available on this device
            mUseBeacon = false;
        }

        updateLocations();
    }

    private void updateLocations() {
        final Map<LocationsService.Parameter, String> params = new HashMap<>();
        params.put(LocationsService.Parameter.NOTIFICATION_ENABLED, "true");
        // Limits the query to the signed-in user's merchant when one is set.
        if (Drarivio.getUser() != null && Drarivio.getUser().getMerchantId() != 0)
            params.put(LocationsService.Parameter.MERCHANT_ID, "" + Drarivio.getUser().getMerchantId());

        // Update list of all locations known to drarivio
        final Callback<List<Location>> callback = new Callback<List<Location>>() {
            @Override
            public void onSuccess(List<Location> data) {
                // Location updates stop while the sets are rebuilt; startGeo at the end restarts
                // them only if some location is watched by GPS.
                stopGeo();

                // Add locations to HashSet
                Map<Region, Location> oldBeaconLocations = new HashMap<>(mBeaconLocations);
                mGeoLocations.clear();
                mBeaconLocations.clear();
                for (Location l : data) {
                    addLocation(l);
                }

                // Regions missing from the new list stop being monitored and ranged; regions that
                // stay are handled below.
                for (Region r : oldBeaconLocations.keySet()) {
                    if (!mBeaconLocations.containsKey(r)) {
                        try {
                            mBeaconManager.stopMonitoringBeaconsInRegion(r);
                            mBeaconManager.stopRangingBeaconsInRegion(r);
                        } catch (RemoteException e) {
                        }
                    }
                }

                // This service is only registered as a monitor notifier after a bind completes, so
                // the first refresh with beacon regions binds and later refreshes call
                // onBeaconServiceConnect directly to start monitoring any new regions.
                if (!mBeaconLocations.isEmpty() && !mBeaconManager.getMonitoringNotifiers().contains(GeoFence.this)) {
                    mBeaconManager.bind(GeoFence.this);
                } else if (!mBeaconLocations.isEmpty()) {
                    // already connected: start monitoring the regions that this refresh added
                    onBeaconServiceConnect();
                }

                startGeo();
            }

            @Override
            public void onFailure(Throwable e) {
            }

        };

        LocationsService.findLocations(this, true, params, callback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null mLocationManager marks that init has not yet run, so only the first start command
        // initialises and creates the channel.
        if (mLocationManager == null) {
            init();
            createNotificationChannel();
        }

        // The broadcast reply uses the same action as the request; the recipient reads
        // EXTRA_LOCATIONS.
        if (intent != null && Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);

            // Grab most recently entered locations and prioritize
            Map<Long, Location> locs = new TreeMap<>(Collections.reverseOrder());

            // Each entered id is looked up first among GPS locations, then among beacon locations.
            for (long id : mEnteredLocations) {
                Location loc = null;
                for (Location l : mGeoLocations)
                    if (l.getId() == id) {
                        loc = l;
                        break;
                    }
                if (loc == null) for (Location l : mBeaconLocations.values()) {
                    if (l.getId() == id) {
                        loc = l;
                        break;
                    }
                }
                if (loc != null) { // if location no longer exists in scope, discard
                    // Ids with no entry time are dropped, and two locations with the same entry
                    // time keep only the last one put, since the time is the map key.
                    if (mTimeEnteredLocations.containsKey(id))
                        locs.put(mTimeEnteredLocations.get(id), loc);
                }
            }

            // Prioritize closest location
            ArrayList<Location> newLocs = new ArrayList<>(locs.values());
            // Runs one pass of adjacent swaps, not a full sort: if two neighbours were entered
            // less than 10 s apart, the closer one goes first. For example, A entered at 100000 ms
            // and 40 m away, B at 95000 ms and 12 m away: the gap is 5000 < 10000 and 12 < 40, so
            // B moves ahead of A.
            for (int index = 1; index < newLocs.size(); index++) {
                long id = newLocs.get(index - 1).getId(), compareId = newLocs.get(index).getId();
                if (mTimeEnteredLocations.get(id) - mTimeEnteredLocations.get(compareId) < 10000) { // 10 s
                    // A missing distance is stored as 5000, so locations with no measured distance
                    // sort behind measured ones.
                    if (!mDistanceToLocations.containsKey(id)) mDistanceToLocations.put(id, 5000D);
                    if (!mDistanceToLocations.containsKey(compareId))
                        mDistanceToLocations.put(compareId, 5000D);
                    if (mDistanceToLocations.get(compareId) < mDistanceToLocations.get(id)) {
                        Location temp = newLocs.get(index);
                        newLocs.set(index, newLocs.get(index - 1));
                        newLocs.set(index - 1, temp);
                    }
                }
            }

            i.putParcelableArrayListExtra(EXTRA_LOCATIONS, newLocs);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i); // callback for other activities here

        }
        // The base Service returns START_STICKY, so the system may restart the service with a null
        // intent, which the intent check above allows.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Removes every pending permission-retry and auto check-in timer.
        mHandler.removeCallbacksAndMessages(null);
        // Managers exist only once init ran, so teardown is skipped if the service never got a
        // start command.
        if (mLocationManager != null) {
            stopGeo();
            mBeaconManager.unbind(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // not a bound service
        return null;
    }

    @Override
    public void onBeaconServiceConnect() {
        mBeaconManager.addMonitorNotifier(this);
        // A resource flag decides whether ranging is also used; ranging feeds
        // didRangeBeaconsInRegion with distances.
        boolean useRanging = getResources().getBoolean(R.bool.drarivio_geofence_use_beacon_ranging);
        if (useRanging) mBeaconManager.addRangeNotifier(this);
        for (Region r : mBeaconLocations.keySet()) {
            try {
                mBeaconManager.startMonitoringBeaconsInRegion(r);
                if (useRanging) {
                    Log.e(TAG, "Ranging beacons in region: " + r);
                    mBeaconManager.startRangingBeaconsInRegion(r);
                }
            } catch (RemoteException e) {
                // should not happen
            }
        }
    }

    /**
     * A location can be added to both the GPS set and the beacon map.
     */
    private void addLocation(Location l) {
        if (l.isGeoNotificationEnabled()) {
            mGeoLocations.add(l);
            if (mDebugMessages) Log.d(TAG, "Watching location for geo notifications: " + l);
        }
        if (mUseBeacon && l.isBeaconNotificationEnabled()) {
            // A location whose beacon identifier cannot be parsed gets no region and is not
            // watched by beacon.
            Region r = regionFromLoc(l);
            if (r != null) {
                mBeaconLocations.put(r, l);
                if (mDebugMessages) Log.d(TAG, "Watching location for beacon notifications: " + l);
            }
        }
    }

    private void startGeo() {
        // With no GPS-watched locations, no location updates are requested.
        if (mGeoLocations.isEmpty()) return;

        // If no permission to location services, check again after 5 min, later every 30 min
        if (!LocationsService.haveLocationPermission(this)) {
            mHandler.removeCallbacks(mStartGeoRunnable);
            mHandler.postDelayed(mStartGeoRunnable, mGeoRequests == 0 ? 5 * 60 * 1000 : 30 * 60 * 1000);
            mGeoRequests++;
            return;
        }

        // Network-provider updates with zero minimum time and distance, delivered on the main
        // looper.
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, Looper.getMainLooper());
    }

    private void stopGeo() {
        mLocationManager.removeUpdates(this);
    }

    private boolean isBeaconEnabled() {
        try {
            return mBeaconManager.checkAvailability();
        } catch (BleNotAvailableException e) {
            return false;
        }
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // The first fix, or a move of more than 300 m since the last refresh, fetches the location
        // list again.
        if (mLastLocation == null || location.distanceTo(mLastLocation) > 300) {
            updateLocations();
            mLastLocation = location;
        }
        for (Location fenceLoc : mGeoLocations) {

            // for each location that has beacon notifications, beacons are more precise than gps
            if (mUseBeacon && fenceLoc.isBeaconNotificationEnabled() && isBeaconEnabled()) {
                continue;
            }

            // This Location object only holds coordinates for distanceTo, so its provider name is
            // unused.
            android.location.Location fenceLocation = new android.location.Location("");
            fenceLocation.setLatitude(fenceLoc.getLatitude());
            fenceLocation.setLongitude(fenceLoc.getLongitude());

            float distance = location.distanceTo(fenceLocation);
            // Fix accuracy widens the radius. Example: radius 100 m, accuracy 20 m, buffer 50 m
            // gives inside at distance ≤ 120 and outside above 170; between them nothing changes.
            float radius = fenceLoc.getGeoFenceRadius() + location.getAccuracy();

            boolean isInside = distance <= radius;
            boolean isOutside = distance > radius + mRadiusAddition;

            boolean hasBeenInside = mEnteredLocations.contains(fenceLoc.getId());

            if (isInside) {
                // Every fix inside re-runs auto check-in scheduling, which cancels and re-posts
                // its timer.
                startAutoCheckinGps(fenceLoc);
                mDistanceToLocations.put(fenceLoc.getId(), (double) distance);
            }

            // we have inside out behavior
            if (isInside && !hasBeenInside) {
                debugNotification("entered GPS region", fenceLoc);
                mEnteredLocations.add(0, fenceLoc.getId());
                // The entry time is only reset when a notification is due. With a 60 s timeout, a
                // re-entry 30 s after the first sends nothing and keeps the old time, so a
                // re-entry at 70 s notifies again.
                if (!mTimeEnteredLocations.containsKey(fenceLoc.getId())
                        || mTimeEnteredLocations.get(fenceLoc.getId()) + mTimeout <= System.currentTimeMillis()) {
                    mTimeEnteredLocations.put(fenceLoc.getId(), System.currentTimeMillis());
                    sendNotification(fenceLoc.getGeoEnterNotificationText(), fenceLoc);
                    // mark as "handled"
                }
                // Records the owed exit metric in mMetricEnteredLocations together with the enter
                // metric.
                if (!mTimeMetricEnteredLocations.containsKey(fenceLoc.getId())
                        || mTimeMetricEnteredLocations.get(fenceLoc.getId()) + mMetricTimeout <= System.currentTimeMillis()) {
                    MetricsService.send(MetricsService.Type.ENTER_GEO_REGION, Long.toString(fenceLoc.getId()), this, null);
                    mTimeMetricEnteredLocations.put(fenceLoc.getId(), System.currentTimeMillis());
                    mMetricEnteredLocations.add(fenceLoc.getId());
                }
                writeData();
            }

            // An exit counts only for a location that was inside; its entry time is kept so the
            // notification throttle still applies on return.
            if (isOutside && hasBeenInside) {
                debugNotification("exited GPS region", fenceLoc);
                // clear data
                if (mMetricEnteredLocations.contains(fenceLoc.getId())) {
                    MetricsService.send(MetricsService.Type.EXIT_GEO_REGION, Long.toString(fenceLoc.getId()), this, null);
                    mMetricEnteredLocations.remove(fenceLoc.getId());
                }

                // getId is boxed here, so the Object overload of remove removes the id, not an
                // index.
                mEnteredLocations.remove(fenceLoc.getId());
                mDistanceToLocations.remove(fenceLoc.getId());
                writeData();
            }
        }
    }

    private void sendNotification(String message, Location locationEntered) {
        // With no text nothing is shown, though the caller has already recorded the entry time.
        if (message == null || message.length() == 0) {
            return;
        }

        if (!DrarivioMessagingService.isEnabled(this)) return;

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        PackageManager pm = getBaseContext().getPackageManager();
        Intent starter = pm.getLaunchIntentForPackage(getBaseContext().getPackageName());
        starter.putExtra("EXTRA_SKIPPABLE", true);
        starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        starter.putExtra(EXTRA_IS_CHECKIN, locationEntered.isCheckinEnabled());
        // The location is attached unless its "hide" attribute parses as true.
        if (!locationEntered.hasAttribute("hide") || !Boolean.parseBoolean(locationEntered.getAttribute("hide")))
            starter.putExtra("com.drarivio.android.ui.activities.LocationDetails.EXTRA_LOCATION", locationEntered);

        // A distinct request code per notification keeps each PendingIntent's extras separate;
        // FLAG_CANCEL_CURRENT replaces any earlier one with the same code.
        PendingIntent pi = PendingIntent.getActivity(this, notificationCount, starter, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(getString(R.string.app_name))
                .setContentText(message).setContentIntent(pi).setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message)).build();

        nm.notify(notificationCount++, n);
    }


    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        // ignore this callback
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        // Ranging callbacks with no beacons leave the stored distance and time unchanged.
        if (beacons.isEmpty()) return;

        Log.e(TAG, "didRangeBeaconsInRegion: " + region);

        // Takes the smallest reported distance, starting from 5000; beacons at 3.2 and 1.7 give
        // 1.7.
        double dist = 5000;

        for (Beacon b : beacons) {
            if (b.getDistance() < dist)
                dist = b.getDistance();
        }

        Log.e(TAG, "beacon distance: " + dist);

        Location entered = mBeaconLocations.get(region);
        if (entered == null) return;

        // Each ranging result refreshes the entry time, which keeps the location inside the
        // 10-minute window of autoCheckinBeacon and also pushes back the notification throttle.
        mTimeEnteredLocations.put(entered.getId(), System.currentTimeMillis());
        mDistanceToLocations.put(entered.getId(), dist);
        writeData();
    }

    @Override
    public void didEnterRegion(Region region) {
        Log.e(TAG, "didEnterRegion: " + region);
        Location entered = mBeaconLocations.get(region);

        if (entered == null) return;

        // A repeat enter for a location already inside only restarts auto check-in, with no
        // notification or metric.
        if (mEnteredLocations.contains(entered.getId())) {
            startAutoCheckinBeacon(entered);
            return;
        }

        mEnteredLocations.add(0, entered.getId());

        startAutoCheckinBeacon(entered);
        // Runs after startAutoCheckinBeacon: if that made this location the auto check-in target,
        // the timer paces its check-ins and the manual check-in is skipped; otherwise it checks in
        // directly.
        manualCheckinBeacon(entered);

        debugNotification("entered beacon region", entered);
        if (!mTimeEnteredLocations.containsKey(entered.getId())
                || mTimeEnteredLocations.get(entered.getId()) + mTimeout <= System.currentTimeMillis())
            sendNotification(entered.getBeaconEnterNotificationText(), entered);

        // Unlike the GPS path, the entry time is updated on every beacon enter, whether or not a
        // notification was sent.
        mTimeEnteredLocations.put(entered.getId(), System.currentTimeMillis());

        if (!mTimeMetricEnteredLocations.containsKey(entered.getId())
                || mTimeMetricEnteredLocations.get(entered.getId()) + mMetricTimeout <= System.currentTimeMillis()) {
            MetricsService.send(MetricsService.Type.ENTER_BEACON_REGION, Long.toString(entered.getId()), this, null);
            mTimeMetricEnteredLocations.put(entered.getId(), System.currentTimeMillis());
            mMetricEnteredLocations.add(entered.getId());
        }
        writeData();
    }

    @Override
    public void didExitRegion(Region region) {
        Log.e(TAG, "didExitRegion: " + region);
        Location exited = mBeaconLocations.get(region);
        if (exited == null) return;

        // Cast to Long so List.remove(Object) removes the id rather than an index; the entry time
        // is kept.
        mEnteredLocations.remove((Long) exited.getId());
        mDistanceToLocations.remove(exited.getId());

        if (mMetricEnteredLocations.contains(exited.getId())) {
            MetricsService.send(MetricsService.Type.EXIT_BEACON_REGION, Long.toString(exited.getId()), this, null);
            mMetricEnteredLocations.remove(exited.getId());
        }

        writeData();

        debugNotification("exited beacon region", exited);
    }

    /**
     * The beacon identifier must hold three comma-separated values; a missing part or a parse
     * failure returns null. The region's unique id is the location id.
     */
    private static Region regionFromLoc(Location loc) {
        try {
            String[] ids = loc.getBeaconIdentifier().split(",");
            return new Region(String.valueOf(loc.getId()), Identifier.parse(ids[0]),
                    Identifier.parse(ids[1]), Identifier.parse(ids[2]));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The argument only gates the call; autoCheckinGps then chooses its target among all entered
     * GPS locations.
     */
    private void startAutoCheckinGps(Location location) {
        if (!mBackgroundCheckinEnabled || !Boolean.parseBoolean(location.getAttribute("backgroundAutoCheckin")))
            return;
        autoCheckinGps();
    }

    /**
     * Picks the eligible entered location with the newest entry time, checks in if the interval
     * has passed and re-posts itself. The default interval is 5 minutes, or "autoCheckinFrequency"
     * minutes. Example: interval 15 min, last check-in at 1000000 ms, now 1300000: next is
     * 1900000, so no check-in and a re-post in 600000 ms. Once no location is eligible it returns
     * without re-posting, which ends the loop.
     */
    private void autoCheckinGps() {
        if (mAutoCheckinGpsRunnable != null) {
            mHandler.removeCallbacks(mAutoCheckinGpsRunnable);
        }

        Location latest = null;
        long latestEnteredTime = 0;
        for (Location l : mGeoLocations) {
            if (!Boolean.parseBoolean(l.getAttribute("backgroundAutoCheckin")))
                continue;
            if (!mEnteredLocations.contains(l.getId()))
                continue;
            if (!mTimeEnteredLocations.containsKey(l.getId()))
                continue;

            long enteredTime = mTimeEnteredLocations.get(l.getId());
            if (enteredTime > latestEnteredTime) {
                latestEnteredTime = enteredTime;
                latest = l;
            }
        }

        if (latest == null) return;

        if (latest.getId() != mAutoCheckinLocationGps) {
            mAutoCheckinLocationGps = latest.getId();
            mLastAutoCheckinGps = 0;
        }

        int duration = 5 * 60 * 1000;
        try {
            String value = latest.getAttribute("autoCheckinFrequency");
            if (value != null && value.length() > 0) {
                int minutes = Integer.parseInt(value);
                duration = minutes * 60 * 1000;
            }
        } catch (Exception e) {
            // ignore
        }

        long now = System.currentTimeMillis();
        long nextCheckin = mLastAutoCheckinGps + duration;

        if (nextCheckin <= now) {
            LocationsService.checkin(latest, this, null);
            mLastAutoCheckinGps = now;
            nextCheckin = now + duration;
        }

        mAutoCheckinGpsRunnable = new Runnable() {
            @Override
            public void run() {
                autoCheckinGps();
            }
        };
        mHandler.postDelayed(mAutoCheckinGpsRunnable, nextCheckin - now);
    }

    private void startAutoCheckinBeacon(Location location) {
        if (!mBackgroundCheckinEnabled || !Boolean.parseBoolean(location.getAttribute("backgroundAutoCheckin")))
            return;
        autoCheckinBeacon();
    }

    /**
     * Same timer loop as autoCheckinGps, but the target is the entered beacon location with the
     * smallest stored distance, limited to entries within CHECKIN_TIMEOUT. An id with no entry
     * time is still eligible.
     */
    private void autoCheckinBeacon() {
        if (mAutoCheckinBeaconRunnable != null) {
            mHandler.removeCallbacks(mAutoCheckinBeaconRunnable);
        }

        Location closest = null;
        double minDistance = Double.MAX_VALUE;
        long entered = System.currentTimeMillis() - CHECKIN_TIMEOUT;
        for (Location l : mBeaconLocations.values()) {
            if (!Boolean.parseBoolean(l.getAttribute("backgroundAutoCheckin")))
                continue;
            if (!mEnteredLocations.contains(l.getId()))
                continue;

            if (mTimeEnteredLocations.containsKey(l.getId())
                    && mTimeEnteredLocations.get(l.getId()) < entered) continue;

            // The first eligible location is the fallback when none has a stored distance.
            if (closest == null) closest = l;

            if (mDistanceToLocations.containsKey(l.getId()) && mDistanceToLocations.get(l.getId()) < minDistance) {
                closest = l;
                minDistance = mDistanceToLocations.get(l.getId());
            }
        }

        if (closest == null) return;

        if (closest.getId() != mAutoCheckinLocationBeacon) {
            mAutoCheckinLocationBeacon = closest.getId();
            mLastAutoCheckinBeacon = 0;
        }

        int duration = 5 * 60 * 1000;
        try {
            String value = closest.getAttribute("autoCheckinFrequency");
            if (value != null && value.length() > 0) {
                int minutes = Integer.parseInt(value);
                duration = minutes * 60 * 1000;
            }
        } catch (Exception e) {
            // ignore
        }

        long now = System.currentTimeMillis();
        long nextCheckin = mLastAutoCheckinBeacon + duration;

        if (nextCheckin <= now) {
            LocationsService.checkin(closest, this, null);
            mLastAutoCheckinBeacon = now;
            nextCheckin = now + duration;
        }


        mAutoCheckinBeaconRunnable = new Runnable() {
            @Override
            public void run() {
                autoCheckinBeacon();
            }
        };
        mHandler.postDelayed(mAutoCheckinBeaconRunnable, nextCheckin - now);
    }

    /**
     * Skips the current auto check-in target, so one beacon enter does not check in twice.
     */
    private void manualCheckinBeacon(Location location) {
        if (location.getId() == mAutoCheckinLocationBeacon) return;
        if (mBackgroundCheckinEnabled && Boolean.parseBoolean(location.getAttribute("backgroundAutoCheckin")))
            LocationsService.checkin(location, this, null);
    }

    /**
     * The preference keys differ from the field names: "mEnteredLocations" holds the entry-time
     * map and "mAutoCheckinLocations" holds the ordered id list. readData must use the same keys.
     */
    private void writeData() {
        try {
            SharedPreferences sp = getSharedPreferences("GeoFence", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("mEnteredLocations", Drarivio.getGson().toJson(mTimeEnteredLocations));
            editor.putString("mMetricEnteredLocations", Drarivio.getGson().toJson(mMetricEnteredLocations));
            editor.putString("mAutoCheckinLocations", Drarivio.getGson().toJson(mEnteredLocations));
            editor.putString("mTimeMetricEnteredLocations", Drarivio.getGson().toJson(mTimeMetricEnteredLocations));
            editor.apply();
        } catch (Throwable e) {
            Log.w(TAG, "Problem writing data", e);
        }
    }

    /**
     * Adds to the in-memory collections without clearing them; any failure is logged and stops the
     * restore, which leaves the collections not yet read unfilled.
     */
    private void readData() {
        try {
            SharedPreferences sp = getSharedPreferences("GeoFence", MODE_PRIVATE);
            Type type = new TypeToken<List<Long>>() {
            }.getType();
            mEnteredLocations.addAll(Drarivio.getGson().fromJson(sp.getString("mAutoCheckinLocations", ""), type));
            mMetricEnteredLocations.addAll(Drarivio.getGson().fromJson(sp.getString("mMetricEnteredLocations", ""), type));

            type = new TypeToken<Map<Long, Long>>() {
            }.getType();
            mTimeEnteredLocations.putAll(Drarivio.getGson().fromJson(sp.getString("mEnteredLocations", ""), type));
            mTimeMetricEnteredLocations.putAll(Drarivio.getGson().fromJson(sp.getString("mTimeMetricEnteredLocations", ""), type));

        } catch (Throwable e) {
            Log.w(TAG, "Problem reading data", e);
        }
    }

    /**
     * Clears only the saved preferences, synchronously; a running service keeps its in-memory
     * state and writes it again on its next change.
     */
    public static void clearData(Context context) {
        SharedPreferences sp = context.getSharedPreferences("GeoFence", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.clear();
        editor.commit();
    }

    /**
     * Shown only when the "debugRegions" setting is on, using the same id counter as user
     * notifications.
     */
    private void debugNotification(String message, Location location) {
        if (!mDebugMessages) {
            return;
        }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(message)
                .setContentText("location " + location).setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL).build();

        nm.notify(notificationCount++, n);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // ignore this callback
    }

    @Override
    public void onProviderEnabled(String provider) {
        // ignore this callback
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // ignore this callback
    }

}
