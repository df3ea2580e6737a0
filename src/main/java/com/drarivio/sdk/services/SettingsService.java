package com.drarivio.sdk.services;

import com.google.gson.JsonObject;

/**
 * Loads the application's settings (for the client code, where one is set) and keeps them as the last settings.
 */
public class SettingsService {

    public static void loadSettings(final Callback<Void> callback) {
        ServiceClient.call("GET", "settings", null, JsonObject.class, false, new Callback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                Drarivio.setSettings(result);
                if (callback != null)
                    callback.onSuccess(null);
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onFailure(t);
            }
        });
    }
}
