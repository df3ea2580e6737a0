/*
 * Decides whether the device is at a given Location, either by ranging for a beacon region built
 * from that location's beacon identifier, or by waiting for an accurate enough GPS fix and
 * comparing its distance to the check-in radius. The GPS path is used when no region can be built
 * or Bluetooth scanning is unavailable. The constructor picks one mode, starts scanning at once
 * and arms a timeout, so exactly one of the beacon manager and location manager is non-null for
 * the object's life. The result reaches CheckinListener through onCheckIn, or through
 * onCheckInError when GPS times out, and cancel stops whichever mode is running.
 */
package com.drarivio.android.ui.location;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.services.Drarivio;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BleNotAvailableException;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class CheckinManager implements LocationListener, BeaconConsumer, RangeNotifier {

    private final Location mLocation;
    private final Context mContext;
    private final CheckinListener mCheckinListener;

    private final LocationManager mLocationManager;

    /**
     * Largest accepted GPS accuracy radius in metres, read from settings with a default of 20;
     * fixes at or above it are ignored while the wait continues.
     */
    private final float mMinAccuracy;
    /**
     * Fires only in GPS mode when no accurate fix arrived in time; the no-argument Handler posts
     * to the looper of the thread that constructed the manager.
     */
    private final Handler mGpsTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mCheckinListener.onCheckInError("Your current position cannot be determined accurately. Please try again later.");
            mLocationManager.removeUpdates(CheckinManager.this);
        }
    };

    private final Region mRegion;
    private final BeaconManager mBeaconManager;
    /**
     * If no beacon is ranged within five seconds, the check counts as not checked in: the listener
     * gets false and ranging is torn down.
     */
    private final Handler mBeaconTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mCheckinListener.onCheckIn(false);
            try {
                mBeaconManager.stopRangingBeaconsInRegion(mRegion);
            } catch (RemoteException ignored) {}
            mBeaconManager.unbind(CheckinManager.this);
        }
    };

    public CheckinManager(Location location, CheckinListener listener, Context context) {
        mLocation = location;
        mContext = context;
        mCheckinListener = listener;

        mMinAccuracy = Drarivio.getSettings().getFloat("minimumGeoCheckInAccuracy", 20);

        // Beacon mode needs an identifier longer than five characters, available Bluetooth, and a
        // non-null result from buildRegion, which needs exactly three comma-separated parts; "a,b"
        // therefore falls back to GPS.
        Region region = mLocation.getBeaconIdentifier() != null && mLocation.getBeaconIdentifier().length() > 5 && canScan(mContext)
                ? buildRegion("CheckinRegion", mLocation.getBeaconIdentifier()) : null;
        if (region != null) {
            // scan beacon
            mBeaconManager = BeaconManager.getInstanceForApplication(context);
            mRegion = region;
            // Binding leads to onBeaconServiceConnect, which is where ranging actually starts.
            mBeaconManager.bind(this);

            // set the beacon layout
            if (!mBeaconManager.isAnyConsumerBound()) {
                // The catch lets construction continue when the parser list refuses additions,
                // keeping whatever parsers it already holds.
                try {
                    mBeaconManager.getBeaconParsers().add(
                            new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
                } catch (UnsupportedOperationException ignored) {
                }
            }

            // Both managers are final, so each branch must set the unused one to null; cancel
            // tests mBeaconManager for null to choose its teardown.
            mLocationManager = null;

            // timeout
            mBeaconTimeoutHandler.sendEmptyMessageDelayed(0, 5000);
        } else {
            // scan GPS
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // A zero minimum time and zero minimum distance deliver every fix, and each one is
            // checked against the accuracy threshold in onLocationChanged.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);

            mBeaconManager = null;
            mRegion = null;

            // timeout
            mGpsTimeoutHandler.sendEmptyMessageDelayed(0,
                    Drarivio.getSettings().getLong("minimumGeoCheckInAccuracyWaitTimeInSeconds", 20) * 1000);
        }
    }

    /**
     * Removes both pending timeouts before tearing down, so no late onCheckIn or onCheckInError
     * follows a cancel.
     */
    public void cancel() {
        mGpsTimeoutHandler.removeMessages(0);
        mBeaconTimeoutHandler.removeMessages(0);
        if (mBeaconManager != null) {
            try {
                mBeaconManager.stopRangingBeaconsInRegion(mRegion);
            } catch (RemoteException ignored) {}
            mBeaconManager.unbind(this);
        } else {
            mLocationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // Example: a fix with 10 m accuracy passes the default 20 m threshold; with a 50 m radius
        // and a distance of 55 m, 55 <= 60 holds, because the accuracy is added to the radius as
        // tolerance.
        if (location.getAccuracy() < mMinAccuracy) {
            android.location.Location locationLoc = new android.location.Location("");
            locationLoc.setLatitude(mLocation.getLatitude());
            locationLoc.setLongitude(mLocation.getLongitude());
            float distance = locationLoc.distanceTo(location);
            boolean checkedIn = distance <= mLocation.getCheckinRadius() + location.getAccuracy();
            mCheckinListener.onCheckIn(checkedIn);
            // Updates and the timeout are both cleared so that the listener hears exactly one
            // result.
            mLocationManager.removeUpdates(this);
            mGpsTimeoutHandler.removeMessages(0);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Called once the beacon service is bound; ranging results then arrive in
     * didRangeBeaconsInRegion.
     */
    @Override
    public void onBeaconServiceConnect() {
        // set our range notifier to receive beacon detection updates
        mBeaconManager.setRangeNotifier(this);

        // start ranging beacons in the check-in region
        try {
            mBeaconManager.startRangingBeaconsInRegion(mRegion);
        } catch (RemoteException ignored) {}
    }

    /**
     * These three BeaconConsumer methods delegate to the wrapped context, so the beacon library
     * binds its service through it.
     */
    @Override
    public Context getApplicationContext() {
        return mContext.getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        mContext.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        return mContext.bindService(intent, serviceConnection, flags);
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
        // Empty ranging rounds are ignored; if no round ever contains a beacon, the five-second
        // timeout decides the result.
        if (collection.isEmpty()){
            return;
        }

        // success
        mCheckinListener.onCheckIn(true);

        // stop ranging
        try {
            mBeaconManager.stopRangingBeaconsInRegion(mRegion);
        } catch (RemoteException ignored) {}
        mBeaconManager.unbind(this);

        // cancel timeout
        mBeaconTimeoutHandler.removeMessages(0);
    }

    /**
     * Returns false both when Bluetooth is switched off and when BleNotAvailableException signals
     * missing Bluetooth LE hardware.
     */
    public static boolean canScan(Context context) {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(context);
        try {
            // Check to be sure bluetooth is turned on, and that hardware exists
            return beaconManager.checkAvailability();
        } catch (BleNotAvailableException e) {
            // Bluetooth is not present
            return false;
        }
    }

    public static Region buildRegion(String name, String identifiers) {
        // Example: "id1,id2,id3" yields a region matching all three identifiers; any other number
        // of parts returns null.
        String[] ids = identifiers.split(",");
        if (ids.length != 3) return null;
        return new Region(
                name,
                Identifier.parse(ids[0]),
                Identifier.parse(ids[1]),
                Identifier.parse(ids[2]));
    }

    /**
     * Implemented by the caller; onCheckIn gets true for a ranged beacon or a fix inside the
     * radius, and false on beacon timeout or for a fix outside it.
     */
    public interface CheckinListener {
        void onCheckIn(boolean checkedIn);
        void onCheckInError(String message);
    }
}
