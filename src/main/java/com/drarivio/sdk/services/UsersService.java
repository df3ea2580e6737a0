/*
 * Wraps the server's user endpoints around ServiceClient, URL-encoding the username into each
 * path. It also keeps a per-device anonymous id in shared preferences. Reading the signed-in user
 * stores the profile in the session. A successful update of that same user starts a getUser with
 * no callback, which stores the refreshed profile.
 */
package com.drarivio.sdk.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.drarivio.sdk.entities.User;

import java.util.UUID;

/**
 * Users: read, register, update, delete, reset a password; the device's anonymous user.
 */
public class UsersService {

    /**
     * Marks generated ids, followed by a random UUID.
     */
    private static final String ANONYMOUS_PREFIX = "ANONYMOUS.";

    /**
     * Read a user; reading the signed-in user also keeps the profile as {@link Drarivio#getUser()}.
     */
    public static void getUser(final String username, final Callback<User> callback) {
        ServiceClient.get(path(username), User.class, new Callback<User>() {
            @Override
            public void onSuccess(User user) {
                // The profile is stored only when the name read is the signed-in one; the null
                // check keeps equals off a null name.
                if (username != null && username.equals(Drarivio.getUsername()))
                    Drarivio.setUser(user);
                if (callback != null)
                    callback.onSuccess(user);
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onFailure(t);
            }
        });
    }

    public static void registerUser(User user, Callback<Void> callback) {
        // Registration runs unauthenticated, so no token or sign-in is needed.
        ServiceClient.call("POST", "users", user, Void.class, false, callback);
    }

    /**
     * Update a user; updating the signed-in user under the same name reads the profile again for {@link Drarivio#getUser()}.
     */
    public static void updateUser(final String username, final User user, final Callback<Void> callback) {
        ServiceClient.put(path(username), user, Void.class, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Both names must match, so a rename of the signed-in user does not re-read the
                // profile. The re-read runs in the background, so the caller's onSuccess fires
                // before the refreshed profile arrives. username and user must not be null here.
                if (username.equals(Drarivio.getUsername()) && username.equals(user.getUsername()))
                    getUser(username, null);
                if (callback != null)
                    callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable t) {
                if (callback != null)
                    callback.onFailure(t);
            }
        });
    }

    public static void userExists(String username, Callback<Boolean> callback) {
        // Unauthenticated; the server's JSON boolean is parsed to Boolean.
        ServiceClient.call("GET", path(username) + "/exists", null, Boolean.class, false, callback);
    }

    public static void resetPassword(String username, Callback<Void> callback) {
        ServiceClient.call("POST", path(username) + "/resetPassword", null, Void.class, false, callback);
    }

    /**
     * Delete a user with that user's own token.
     */
    public static void deleteUser(String username, String token, Callback<Void> callback) {
        // The session token is not used here: the given token travels as a query parameter, and a
        // null token leaves the parameter out.
        ServiceClient.call("DELETE", path(username), null, Void.class, false, callback, "token", token);
    }

    /**
     * The id of this device's anonymous user, made once and kept.
     */
    public static String getAnonymousUserId(Context context) {
        // The id is kept in a private preferences file. apply writes it asynchronously, but later
        // reads already see the new value.
        SharedPreferences prefs = context.getSharedPreferences("DRARIVIO_SDK_DEVICE", Context.MODE_PRIVATE);
        String id = prefs.getString("anonymousUserId", null);
        if (id == null) {
            id = ANONYMOUS_PREFIX + UUID.randomUUID();
            prefs.edit().putString("anonymousUserId", id).apply();
        }
        return id;
    }

    public static boolean isUserAnonymous(Context context) {
        // With no signed-in name the user counts as anonymous. This call also creates and stores
        // the anonymous id if none exists yet.
        return Drarivio.getUsername() == null || Drarivio.getUsername().equals(getAnonymousUserId(context));
    }

    private static String path(String username) {
        // Uri.encode escapes characters such as '/', so any name stays a single path segment.
        return "users/" + Uri.encode(username);
    }
}
