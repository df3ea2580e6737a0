/*
 * Fetches events asynchronously through ServiceClient, as lists filtered by type or by location,
 * or one event by id.
 */
package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Event;
import com.drarivio.sdk.entities.Location;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Events: by type, at a location, details.
 */
public class EventsService {

    private static final java.lang.reflect.Type LIST = new TypeToken<List<Event>>() {
    }.getType();

    public static void getEvents(String eventType, Callback<List<Event>> callback) {
        ServiceClient.get("events", LIST, callback, "type", eventType);
    }

    /**
     * Shares its name with the type filter, so a literal null first argument is ambiguous between
     * the overloads and needs a cast.
     */
    public static void getEvents(Location location, Callback<List<Event>> callback) {
        ServiceClient.get("events", LIST, callback, "locationId", Long.toString(location.getId()));
    }

    public static void getEvent(long id, Callback<Event> callback) {
        ServiceClient.get("events/" + id, Event.class, callback);
    }
}
