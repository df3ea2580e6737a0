package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Affinity;
import com.drarivio.sdk.entities.Location;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.List;

/**
 * Affinities: the user's, those of a location, and scanning a code to add one.
 */
public class AffinitiesService {

    private static final java.lang.reflect.Type LIST = new TypeToken<List<Affinity>>() {
    }.getType();

    public static void getAffinities(Callback<List<Affinity>> callback) {
        ServiceClient.get("affinities", LIST, callback);
    }

    public static void getAffinitiesAtLocation(Location location, Callback<List<Affinity>> callback) {
        ServiceClient.get("affinities", LIST, callback, "locationId", Long.toString(location.getId()));
    }

    /**
     * Add the affinity that a scanned code stands for to the user.
     */
    public static void scanCode(String code, Callback<Void> callback) {
        ServiceClient.post("affinities/scan", Collections.singletonMap("code", code), Void.class, callback);
    }
}
