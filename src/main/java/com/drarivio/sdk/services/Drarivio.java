/*
 * Holds the SDK's configuration and session in static fields that every service reads: API key,
 * testing and logging switches, credentials, client code, token, cached profile and settings.
 * setApiKey must run first, since it stores the application context, opens the SharedPreferences
 * the session setters write through, and restores the saved session from them. Changing the user
 * or client code drops the token, and authenticateNow keeps a new token only if neither changed
 * while it waited.
 */
package com.drarivio.sdk.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.drarivio.sdk.R;
import com.drarivio.sdk.entities.AuthenticationToken;
import com.drarivio.sdk.entities.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The SDK's configuration and session: API key, environment, the signed-in user, client code, token and settings.
 * The session and the last settings persist in SharedPreferences.
 */
public class Drarivio {

    public enum SocialType {
        NONE,
        FACEBOOK
    }

    private static final String TAG = "Drarivio";
    private static final String PREFS = "DRARIVIO_SDK";

    /**
     * Null until setApiKey runs, so that call must precede getBaseUrl and any setter that writes
     * through sPrefs.
     */
    private static Context sContext;
    private static SharedPreferences sPrefs;
    private static String sApiKey;
    private static boolean sTesting = false;
    private static boolean sLogging = false;

    private static String sUsername;
    private static String sPassword;
    private static SocialType sSocialType = SocialType.NONE;
    private static String sClientCode;
    private static AuthenticationToken sToken;
    private static User sUser;
    private static Settings sSettings = new Settings(null);

    /**
     * Dates are written as UTC text in the pattern below; on reading, a value that does not fit
     * the pattern is taken as milliseconds since the epoch.
     */
    private static final Gson sGson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(dateFormat().format(date)))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> {
                try {
                    return dateFormat().parse(json.getAsString());
                } catch (ParseException e) {
                    // For example a JSON value of 1500 gives a Date 1500 ms after the epoch; a
                    // value that neither fits the pattern nor is a number makes getAsLong throw.
                    return new Date(json.getAsLong());
                }
            })
            .create();

    /**
     * SimpleDateFormat keeps mutable state while formatting and parsing, so a fresh one per call
     * keeps concurrent Gson calls from sharing it; the literal Z matches the UTC zone set next.
     */
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Set the API key and restore the session and settings saved on this device.
     */
    public static void setApiKey(String apiKey, Context context) {
        sApiKey = apiKey;
        sContext = context.getApplicationContext();
        sPrefs = sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sUsername = sPrefs.getString("username", null);
        sPassword = sPrefs.getString("password", null);
        sSocialType = SocialType.valueOf(sPrefs.getString("socialType", SocialType.NONE.name()));
        sClientCode = sPrefs.getString("clientCode", null);
        // Gson's fromJson returns null for a null string, so on a first start the token and user
        // stay null.
        sToken = sGson.fromJson(sPrefs.getString("token", null), AuthenticationToken.class);
        sUser = sGson.fromJson(sPrefs.getString("user", null), User.class);
        sSettings = new Settings(sGson.fromJson(sPrefs.getString("settings", null), JsonObject.class));
    }

    public static String getApiKey() {
        return sApiKey;
    }

    public static void setTesting(boolean testing) {
        sTesting = testing;
    }

    public static boolean isTesting() {
        return sTesting;
    }

    public static void setLogging(boolean logging) {
        sLogging = logging;
    }

    static void log(String message) {
        if (sLogging)
            Log.d(TAG, message);
    }

    static Context getContext() {
        return sContext;
    }

    /**
     * The server's base URL: the testing or the production one, from the app's resources.
     */
    static String getBaseUrl() {
        return sContext.getString(sTesting ? R.string.drarivio_testing_server_url : R.string.drarivio_server_url);
    }

    /**
     * Sign in as this user: the token of the previous user is dropped.
     *
     * @param storePassword whether the password is kept on the device for the next start
     */
    public static void setUser(String username, String password, SocialType socialType, boolean storePassword) {
        // Only a different username clears the cached profile; this one-argument setUser(null)
        // resolves to the overload that takes a User.
        if (sUsername == null || !sUsername.equals(username))
            setUser(null);
        sUsername = username;
        sPassword = password;
        sSocialType = socialType != null ? socialType : SocialType.NONE;
        // The token is dropped even when the username is unchanged, so the next authentication
        // signs in with the new password or social type.
        setToken(null);
        // With storePassword false the password is written as null, which SharedPreferences treats
        // as removing the key, so the next setApiKey restores the username without a password.
        sPrefs.edit().putString("username", username).putString("password", storePassword ? password : null)
                .putString("socialType", sSocialType.name()).apply();
    }

    public static void clearUser() {
        sUsername = null;
        sPassword = null;
        sSocialType = SocialType.NONE;
        setUser(null);
        setToken(null);
        sPrefs.edit().remove("username").remove("password").remove("socialType").apply();
    }

    public static String getUsername() {
        return sUsername;
    }

    static String getPassword() {
        return sPassword;
    }

    public static SocialType getSocialType() {
        return sSocialType;
    }

    /**
     * The signed-in user's profile, as last read from the server.
     */
    public static User getUser() {
        return sUser;
    }

    static void setUser(User user) {
        sUser = user;
        sPrefs.edit().putString("user", user != null ? sGson.toJson(user) : null).apply();
    }

    public static String getClientCode() {
        return sClientCode;
    }

    public static void setClientCode(String clientCode) {
        sClientCode = clientCode;
        // A token belongs to the client code it was issued for, so any change discards it.
        setToken(null);
        sPrefs.edit().putString("clientCode", clientCode).apply();
    }

    public static AuthenticationToken getToken() {
        return sToken;
    }

    static void setToken(AuthenticationToken token) {
        sToken = token;
        // The null check lets setToken run before setApiKey, the token then living only in memory.
        if (sPrefs != null)
            sPrefs.edit().putString("token", token != null ? sGson.toJson(token) : null).apply();
    }

    public static Settings getSettings() {
        return sSettings;
    }

    static void setSettings(JsonObject values) {
        sSettings = new Settings(values);
        // Persists the raw values so that setApiKey can rebuild the same Settings on the next
        // start.
        sPrefs.edit().putString("settings", sGson.toJson(values)).apply();
    }

    public static Gson getGson() {
        return sGson;
    }
}
