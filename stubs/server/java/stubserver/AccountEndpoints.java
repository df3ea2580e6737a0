// Part of the platform server stand-in (see StubServer): sign-in, settings, users, metrics, ads and devices.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class AccountEndpoints {

    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000;

    private AccountEndpoints() {
    }

    static void register(StubServer server) {
        server.route("POST", "authenticate", false, AccountEndpoints::authenticate);
        server.route("GET", "settings", false, AccountEndpoints::settings);
        server.route("POST", "users", false, AccountEndpoints::registerUser);
        server.route("GET", "users/{username}", true, r -> withoutPassword(self(r)));
        server.route("PUT", "users/{username}", true, AccountEndpoints::updateUser);
        server.route("DELETE", "users/{username}", true, AccountEndpoints::deleteUser);
        server.route("GET", "users/{username}/exists", false, r -> r.store.user(r.params.get("username")) != null);
        server.route("POST", "users/{username}/resetPassword", false, AccountEndpoints::resetPassword);
        server.route("POST", "metrics", false, r -> {
            r.store.record("metrics", r.bodyObject());
            return null;
        });
        server.route("GET", "ads", true, AccountEndpoints::ad);
        server.route("POST", "devices", true, AccountEndpoints::registerDevice);
        server.route("DELETE", "devices/{token}", false, r -> {
            r.store.list("devices").remove(r.store.find("devices", "token", r.params.get("token")));
            return null;
        });
    }

    private static void checkClientCode(StubServer.Request r) throws StubServer.ApiError {
        if (r.clientCode != null && r.store.client(r.clientCode) == null)
            throw new StubServer.ApiError(401, "INVALID_USER", "Invalid client code");
    }

    private static Object authenticate(StubServer.Request r) throws StubServer.ApiError {
        checkClientCode(r);
        JsonObject credentials = r.bodyObject();
        String username = string(credentials, "username");
        if (username != null) {
            JsonObject user = r.store.user(username);
            boolean social = !"NONE".equals(string(credentials, "socialType"));
            boolean valid = user != null && (social ? string(credentials, "socialToken") != null
                    : string(credentials, "password") != null && credentials.get("password").getAsString().equals(string(user, "password")));
            if (!valid)
                throw new StubServer.ApiError(401, "INVALID_USER", "Invalid username or password");
            username = user.get("username").getAsString();
        }
        Store.Session session = r.store.newSession(username, r.clientCode);
        JsonObject token = new JsonObject();
        token.addProperty("token", session.token);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        token.addProperty("tokenExpiry", format.format(new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS)));
        return token;
    }

    /** The seed's settings, overlaid by the environment's and then by the client's. */
    private static Object settings(StubServer.Request r) throws StubServer.ApiError {
        checkClientCode(r);
        JsonObject settings = r.store.object("settings").deepCopy();
        overlay(settings, r.store.app(r.environment));
        overlay(settings, r.store.client(r.clientCode));
        return settings;
    }

    private static void overlay(JsonObject settings, JsonObject owner) {
        if (owner != null && owner.has("settings")) {
            for (Map.Entry<String, JsonElement> e : owner.getAsJsonObject("settings").entrySet())
                settings.add(e.getKey(), e.getValue());
        }
    }

    /** The signed-in user, who may only reach their own record. */
    private static JsonObject self(StubServer.Request r) throws StubServer.ApiError {
        JsonObject user = r.user();
        if (!user.get("username").getAsString().equalsIgnoreCase(r.params.get("username")))
            throw new StubServer.ApiError(403, "INVALID_USER", "Not this user's record");
        return user;
    }

    static JsonObject withoutPassword(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private static Object registerUser(StubServer.Request r) throws StubServer.ApiError {
        JsonObject user = r.bodyObject();
        String username = string(user, "username");
        if (username == null || username.trim().isEmpty())
            throw new StubServer.ApiError(400, "INVALID_REQUEST", "A username is required");
        if (r.store.user(username) != null)
            throw new StubServer.ApiError(409, "USER_ALREADY_EXISTS", "The user " + username + " already exists");
        if (!user.has("password") || user.get("password").isJsonNull())
            user.addProperty("password", "");
        r.store.list("users").add(user);
        return null;
    }

    private static Object updateUser(StubServer.Request r) throws StubServer.ApiError {
        JsonObject user = self(r);
        JsonObject changes = r.bodyObject();
        String newName = string(changes, "username");
        if (newName != null && !newName.equalsIgnoreCase(user.get("username").getAsString()) && r.store.user(newName) != null)
            throw new StubServer.ApiError(409, "USER_ALREADY_EXISTS", "The user " + newName + " already exists");
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
            boolean emptyPassword = e.getKey().equals("password") && (e.getValue().isJsonNull() || e.getValue().getAsString().isEmpty());
            if (!e.getValue().isJsonNull() && !emptyPassword && !e.getKey().equals("merchantId"))
                user.add(e.getKey(), e.getValue());
        }
        return null;
    }

    private static Object deleteUser(StubServer.Request r) throws StubServer.ApiError {
        JsonObject user = self(r);
        r.store.list("users").remove(user);
        r.store.endSessions(user.get("username").getAsString());
        return null;
    }

    private static Object resetPassword(StubServer.Request r) throws StubServer.ApiError {
        JsonObject user = r.store.user(r.params.get("username"));
        if (user == null)
            throw new StubServer.ApiError(404, "NOT_FOUND", "No user " + r.params.get("username"));
        JsonObject reset = new JsonObject();
        reset.addProperty("username", user.get("username").getAsString());
        r.store.record("passwordResets", reset);
        return null;
    }

    /** The ad of the requested type for the page context. */
    private static Object ad(StubServer.Request r) throws StubServer.ApiError {
        for (JsonObject ad : r.store.all("ads")) {
            if (ad.get("context").getAsString().equalsIgnoreCase(r.query.getOrDefault("context", ""))
                    && ad.get("type").getAsString().equals(r.query.get("type")))
                return ad;
        }
        throw new StubServer.ApiError(404, "NOT_FOUND", "No ad for this context");
    }

    private static Object registerDevice(StubServer.Request r) throws StubServer.ApiError {
        String token = string(r.bodyObject(), "token");
        if (token == null)
            throw new StubServer.ApiError(400, "INVALID_REQUEST", "A device token is required");
        r.store.list("devices").remove(r.store.find("devices", "token", token));
        JsonObject device = new JsonObject();
        device.addProperty("token", token);
        device.addProperty("username", r.user().get("username").getAsString());
        r.store.record("devices", device);
        return null;
    }

    static String string(JsonObject o, String field) {
        return o != null && o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
    }
}
