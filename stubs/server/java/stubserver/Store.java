// Part of the platform server stand-in (see StubServer): its in-memory data, seeded from seed.json.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The server's data: the seed's collections (lists of JSON objects), the sessions of issued tokens, and the
 * records that requests add (metrics, receipts and the like) for as long as the server runs.
 */
public class Store {

    /** Who a token was issued to: a user, or the application alone (username null), under a client code. */
    public static class Session {
        public final String token;
        public final String username;
        public final String clientCode;

        Session(String token, String username, String clientCode) {
            this.token = token;
            this.username = username;
            this.clientCode = clientCode;
        }
    }

    private final JsonObject data;
    private final Map<String, Session> sessions = new HashMap<>();

    Store(JsonObject seed) {
        this.data = seed;
    }

    /** A collection of the seed (created empty when the seed has none), changed in place by the endpoints. */
    public JsonArray list(String name) {
        if (!data.has(name))
            data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    public JsonObject object(String name) {
        if (!data.has(name))
            data.add(name, new JsonObject());
        return data.getAsJsonObject(name);
    }

    /** The objects of a collection, for filtering. */
    public List<JsonObject> all(String name) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : list(name))
            result.add(e.getAsJsonObject());
        return result;
    }

    public JsonObject find(String name, String field, String value) {
        for (JsonObject o : all(name)) {
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equalsIgnoreCase(value))
                return o;
        }
        return null;
    }

    public JsonObject byId(String name, long id) throws StubServer.ApiError {
        JsonObject o = find(name, "id", Long.toString(id));
        if (o == null)
            throw new StubServer.ApiError(404, "NOT_FOUND", "No " + name + " with id " + id);
        return o;
    }

    public long nextId(String name) {
        long max = 0;
        for (JsonObject o : all(name))
            max = Math.max(max, o.has("id") ? o.get("id").getAsLong() : 0);
        return max + 1;
    }

    /** Append a record (a metric, a receipt, a check-in...) to a collection. */
    public void record(String name, JsonObject record) {
        list(name).add(record);
    }

    public JsonObject user(String username) {
        return username == null ? null : find("users", "username", username);
    }

    void checkApiKey(String environment, String apiKey) throws StubServer.ApiError {
        for (JsonObject app : all("apps")) {
            if (app.get("apiKey").getAsString().equals(apiKey) && app.get("environment").getAsString().equals(environment))
                return;
        }
        throw new StubServer.ApiError(401, "INVALID_API_KEY", "Unknown API key for the " + environment + " environment");
    }

    public JsonObject app(String environment) {
        return find("apps", "environment", environment);
    }

    public JsonObject client(String clientCode) {
        return clientCode == null || clientCode.isEmpty() ? null : find("clients", "clientCode", clientCode);
    }

    Session session(String token) {
        return token == null ? null : sessions.get(token);
    }

    public Session newSession(String username, String clientCode) {
        Session session = new Session(UUID.randomUUID().toString(), username, clientCode);
        sessions.put(session.token, session);
        return session;
    }

    public void endSessions(String username) {
        sessions.values().removeIf(s -> username.equals(s.username));
    }
}
