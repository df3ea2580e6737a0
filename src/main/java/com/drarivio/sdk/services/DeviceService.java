package com.drarivio.sdk.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Collections;

/**
 * Push devices: registration of this device's push token, message receipts and notification bodies.
 */
public class DeviceService {

    public enum MessageStatus {
        RECEIVED,
        OPENED
    }

    private static final String PREFS = "DRARIVIO_SDK_DEVICE";

    /**
     * Register this device's push token for the signed-in user.
     */
    public static void registerDevice(final String token, Callback<Void> callback) {
        prefs(Drarivio.getContext()).edit().putString("pushToken", token).apply();
        ServiceClient.post("devices", Collections.singletonMap("token", token), Void.class, callback);
    }

    /**
     * Remove the registered push token from the server.
     */
    public static void unregisterDevice(Context context) {
        String token = prefs(context).getString("pushToken", null);
        if (token == null)
            return;
        prefs(context).edit().remove("pushToken").apply();
        ServiceClient.call("DELETE", "devices/" + Uri.encode(token), null, Void.class, false, null);
    }

    public static void receivedMessage(long messageId, MessageStatus status, Callback<Void> callback) {
        ServiceClient.call("POST", "messages/" + messageId + "/receipts", Collections.singletonMap("status", status.name()),
                Void.class, false, callback);
    }

    /**
     * Get the HTML body of a notification.
     */
    public static void getNotification(long id, Callback<String> callback) {
        ServiceClient.get("notifications/" + id, String.class, callback);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
