/*
 * Sends one usage event to the server: the metric type's name, an optional value, the current
 * username and, when LocationsService can read a position, the device's coordinates.
 */
package com.drarivio.sdk.services;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports usage metrics to the server.
 */
public class MetricsService {

    public enum Type {
        APPLICATION_START,
        ENTER_PAGE,
        EXIT_PAGE,
        VIEW_DEAL,
        VIEW_REWARD,
        VIEW_EVENT,
        VIEW_LOCATION,
        VIEW_PROMO,
        AD_CLICK,
        SHARE_APP,
        SHARE_DEAL,
        SHARE_LOCATION,
        ENTER_GEO_REGION,
        EXIT_GEO_REGION,
        ENTER_BEACON_REGION,
        EXIT_BEACON_REGION,
        GPS_CHANGED
    }

    /**
     * Send a metric.
     *
     * @param value what the metric is about (an id, a page name), or null
     */
    public static void send(Type type, String value, Context context, Callback<Void> callback) {
        Map<String, Object> metric = new HashMap<>();
        metric.put("type", type.name());
        metric.put("value", value);
        // Read at send time, so a metric sent after clearUser carries a null username.
        metric.put("username", Drarivio.getUsername());
        android.location.Location position = LocationsService.getDevicePosition(context);
        // Without permission or a fix the metric is still sent, only without latitude and
        // longitude.
        if (position != null) {
            metric.put("latitude", position.getLatitude());
            metric.put("longitude", position.getLongitude());
        }
        ServiceClient.call("POST", "metrics", metric, Void.class, false, callback);
    }
}
