/*
 * Wraps the JSON object of settings and reads typed values by key. A missing key and a JSON null
 * count alike, so each getter falls back to its default for both.
 */
package com.drarivio.sdk.services;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The application's settings as the server delivers them: a map of keys to values.
 */
public class Settings {
    private final JsonObject values;

    Settings(JsonObject values) {
        // A null object becomes an empty one, so lookups never hit null.
        this.values = values != null ? values : new JsonObject();
    }

    JsonObject getValues() {
        return values;
    }

    public boolean hasKey(String key) {
        return get(key) != null;
    }

    public String getString(String key, String defaultValue) {
        JsonElement value = get(key);
        return value != null ? value.getAsString() : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        JsonElement value = get(key);
        // parseBoolean gives true only for "true" in any case. "yes" or "1" give false, not the
        // default.
        return value != null ? Boolean.parseBoolean(value.getAsString().trim()) : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        try {
            JsonElement value = get(key);
            // The value is read as a string and trimmed, so JSON 5 and " 5 " both give 5. "12.5"
            // throws here and gives the default; only NumberFormatException is turned into the
            // default.
            return value != null ? Integer.parseInt(value.getAsString().trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            JsonElement value = get(key);
            return value != null ? Long.parseLong(value.getAsString().trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public float getFloat(String key, float defaultValue) {
        try {
            JsonElement value = get(key);
            return value != null ? Float.parseFloat(value.getAsString().trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private JsonElement get(String key) {
        JsonElement value = values.get(key);
        // A JSON null is treated as an absent key.
        return value == null || value.isJsonNull() ? null : value;
    }
}
