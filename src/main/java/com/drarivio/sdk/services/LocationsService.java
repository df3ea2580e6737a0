/*
 * Searches locations on the server, optionally near the device, and checks the user in at one.
 * Filters arrive as a map from Parameter to value and are flattened into alternating name and
 * value strings for ServiceClient.get. When the device's position is used, it comes from the
 * newest last known fix among the enabled providers and is appended as latitude and longitude
 * pairs. Without permission or any fix, a position-based search fails through the callback, while
 * a check-in is still sent without coordinates.
 */
package com.drarivio.sdk.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.services.exceptions.NoLocationException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Locations: found near the device or by parameters, for an event, details, and check-in.
 */
public class LocationsService {

    /**
     * The filters a location search takes.
     */
    public enum Parameter {
        TYPE("type"),
        ZIPCODE("zipCode"),
        MERCHANT_ID("merchantId"),
        NOTIFICATION_ENABLED("notificationEnabled");

        /**
         * The name the server expects in the query, distinct from the constant's Java name.
         */
        private final String queryName;

        Parameter(String queryName) {
            this.queryName = queryName;
        }
    }

    private static final java.lang.reflect.Type LIST = new TypeToken<List<Location>>() {
    }.getType();

    /**
     * Find the locations nearest the device.
     */
    public static void findLocations(Context context, Callback<List<Location>> callback) {
        // An empty filter map leaves latitude and longitude as the only query pairs.
        findLocations(context, true, new HashMap<Parameter, String>(), callback);
    }

    /**
     * Find locations by the parameters, nearest the device first when the device's position is used.
     *
     * @param useDevicePosition send the device's last known position; without one the callback fails with a
     *                          {@link NoLocationException}
     */
    public static void findLocations(Context context, boolean useDevicePosition, Map<Parameter, String> params,
                                     Callback<List<Location>> callback) {
        List<String> query = query(params);
        if (useDevicePosition) {
            android.location.Location position = getDevicePosition(context);
            if (position == null) {
                // No request is made; the failure goes through ServiceClient.deliver like a
                // request error, so the caller learns of it only in onFailure.
                ServiceClient.deliver(callback, null, new NoLocationException("The device's position is not available"));
                return;
            }
            // Example: {ZIPCODE: "12345"} at latitude 1.5, longitude 2.5 becomes "zipCode",
            // "12345", "latitude", "1.5", "longitude", "2.5".
            query.add("latitude");
            query.add(Double.toString(position.getLatitude()));
            query.add("longitude");
            query.add(Double.toString(position.getLongitude()));
        }
        ServiceClient.get("locations", LIST, callback, query.toArray(new String[0]));
    }

    /**
     * Never reads the device's position, so it needs neither a Context nor location permission.
     */
    public static void findLocations(Map<Parameter, String> params, Callback<List<Location>> callback) {
        ServiceClient.get("locations", LIST, callback, query(params).toArray(new String[0]));
    }

    public static void findLocationsForEvent(long eventId, Callback<List<Location>> callback) {
        ServiceClient.get("locations", LIST, callback, "eventId", Long.toString(eventId));
    }

    public static void getLocation(long id, Callback<Location> callback) {
        ServiceClient.get("locations/" + id, Location.class, callback);
    }

    /**
     * Check the user in at a location, from the device's last known position.
     */
    public static void checkin(Location location, Context context, Callback<Void> callback) {
        Map<String, Object> checkin = new HashMap<>();
        android.location.Location position = getDevicePosition(context);
        // Without a position the body is an empty map and the check-in is still posted.
        if (position != null) {
            checkin.put("latitude", position.getLatitude());
            checkin.put("longitude", position.getLongitude());
        }
        ServiceClient.post("locations/" + location.getId() + "/checkin", checkin, Void.class, callback);
    }

    public static boolean haveLocationPermission(Context context) {
        // Either fine or coarse permission is enough to read a last known position.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The newest last known position of the device's providers, or null.
     */
    @SuppressWarnings("MissingPermission")
    static android.location.Location getDevicePosition(Context context) {
        if (!haveLocationPermission(context))
            return null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location best = null;
        // getProviders(true) lists only enabled providers, and one without a fix is skipped; for
        // example a gps fix at time 1000 and a network fix at time 2000 yield the network fix.
        for (String provider : manager.getProviders(true)) {
            android.location.Location position = manager.getLastKnownLocation(provider);
            if (position != null && (best == null || position.getTime() > best.getTime()))
                best = position;
        }
        return best;
    }

    private static List<String> query(Map<Parameter, String> params) {
        List<String> query = new ArrayList<>();
        // Pairs follow the map's iteration order, which for a HashMap is unspecified; each entry
        // adds one name and one value.
        for (Map.Entry<Parameter, String> e : params.entrySet()) {
            query.add(e.getKey().queryName);
            query.add(e.getValue());
        }
        return query;
    }
}
