package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Media;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Media: by category and type, those targeted at a location, and the children of a parent.
 */
public class MediaService {

    private static final java.lang.reflect.Type LIST = new TypeToken<List<Media>>() {
    }.getType();

    /**
     * Find media; each argument may be null to match any.
     */
    public static void findAll(String category, String type, String typeCategory, Callback<List<Media>> callback) {
        ServiceClient.get("media", LIST, callback, "category", category, "type", type, "typeCategory", typeCategory);
    }

    public static void findAllForLocation(String category, String type, String typeCategory, Location location,
                                          Callback<List<Media>> callback) {
        ServiceClient.get("media", LIST, callback, "category", category, "type", type, "typeCategory", typeCategory,
                "locationId", Long.toString(location.getId()));
    }

    public static void getFromParent(long parentId, Callback<List<Media>> callback) {
        ServiceClient.get("media", LIST, callback, "parentId", Long.toString(parentId));
    }
}
