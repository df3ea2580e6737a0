// Part of the platform server stand-in (see StubServer): deals, rewards, points and affinities.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * Deals and rewards (filtered by location), redemptions, unlocking rewards with points, and scanning codes that
 * add affinities. What requests change is kept in the records themselves: a deal's or reward's "redemptions", a
 * reward's "unlockedBy" (usernames), an affinity's "scannedBy" (usernames), and a user's points in the "points"
 * collection, one record per username.
 */
final class DealEndpoints {

    private DealEndpoints() {
    }

    static void register(StubServer server) {
        server.route("GET", "deals", true, r -> list(r, "deals"));
        server.route("GET", "deals/{id}", true, r -> view(r, "deals", r.store.byId("deals", r.idParam("id"))));
        server.route("GET", "deals/{id}/message", true, r -> message(r, "deals"));
        server.route("POST", "deals/{id}/redeem", true, r -> {
            redeem(r, r.store.byId("deals", r.idParam("id")));
            return null;
        });
        server.route("GET", "rewards", true, r -> list(r, "rewards"));
        server.route("GET", "rewards/{id}", true, r -> view(r, "rewards", r.store.byId("rewards", r.idParam("id"))));
        server.route("GET", "rewards/{id}/message", true, r -> message(r, "rewards"));
        server.route("POST", "rewards/{id}/purchase", true, r -> {
            purchase(r, r.store.byId("rewards", r.idParam("id")));
            return null;
        });
        server.route("POST", "rewards/{id}/redeem", true, DealEndpoints::redeemReward);
        server.route("GET", "points", true, r -> {
            JsonObject points = points(r).deepCopy();
            points.remove("username");
            return points;
        });
        server.route("GET", "affinities", true, r -> list(r, "affinities"));
        server.route("POST", "affinities/scan", true, DealEndpoints::scan);
    }

    /** A collection's records, those of one location when a locationId is given. */
    private static Object list(StubServer.Request r, String collection) throws StubServer.ApiError {
        String locationId = r.query.get("locationId");
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject o : r.store.all(collection)) {
            if (locationId == null || (o.has("locationIds") && o.getAsJsonArray("locationIds").contains(new JsonPrimitive(Long.parseLong(locationId)))))
                result.add(view(r, collection, o));
        }
        return result;
    }

    /** A record as the signed-in user sees it: whether a reward is unlocked, no one's records, no affinity's code. */
    private static JsonObject view(StubServer.Request r, String collection, JsonObject o) throws StubServer.ApiError {
        JsonObject copy = o.deepCopy();
        if (collection.equals("rewards"))
            copy.addProperty("redeemable", has(o, "unlockedBy", username(r)));
        if (collection.equals("affinities"))
            copy.remove("code");
        copy.remove("unlockedBy");
        copy.remove("redemptions");
        copy.remove("scannedBy");
        copy.remove("shareMessage");
        return copy;
    }

    /** A deal's or reward's share message, from its own record. */
    private static Object message(StubServer.Request r, String collection) throws StubServer.ApiError {
        String message = AccountEndpoints.string(r.store.byId(collection, r.idParam("id")), "shareMessage");
        if (message == null)
            throw new StubServer.ApiError(404, "NOT_FOUND", "This " + (collection.equals("deals") ? "deal" : "reward") + " has no message");
        return message;
    }

    private static void redeem(StubServer.Request r, JsonObject deal) throws StubServer.ApiError {
        JsonObject redemption = new JsonObject();
        redemption.addProperty("username", username(r));
        redemption.addProperty("time", System.currentTimeMillis());
        array(deal, "redemptions").add(redemption);
    }

    /** Unlock a reward by spending its points, refused without enough points. */
    private static void purchase(StubServer.Request r, JsonObject reward) throws StubServer.ApiError {
        String username = username(r);
        if (has(reward, "unlockedBy", username))
            throw new StubServer.ApiError(409, "ALREADY_REDEEMED", "This reward is already unlocked");
        JsonObject points = points(r);
        long cost = reward.get("points").getAsLong();
        if (points.get("total").getAsLong() < cost)
            throw new StubServer.ApiError(400, "INSUFFICIENT_POINTS", "You do not have enough points to unlock this reward.");
        points.addProperty("total", points.get("total").getAsLong() - cost);
        array(reward, "unlockedBy").add(username);
    }

    /** Redeem an unlocked reward (unlocking it first when asked): it is used up. */
    private static Object redeemReward(StubServer.Request r) throws StubServer.ApiError {
        JsonObject reward = r.store.byId("rewards", r.idParam("id"));
        if (Boolean.parseBoolean(r.query.get("purchase")))
            purchase(r, reward);
        if (!has(reward, "unlockedBy", username(r)))
            throw new StubServer.ApiError(400, "INVALID_REQUEST", "This reward is not unlocked");
        array(reward, "unlockedBy").remove(new JsonPrimitive(username(r)));
        redeem(r, reward);
        return null;
    }

    /** Add the affinity of a scanned code to the user, once, with its points. */
    private static Object scan(StubServer.Request r) throws StubServer.ApiError {
        String code = AccountEndpoints.string(r.bodyObject(), "code");
        JsonObject affinity = code == null ? null : r.store.find("affinities", "code", code);
        if (affinity == null)
            throw new StubServer.ApiError(404, "NOT_FOUND", "Unknown code");
        String username = username(r);
        if (has(affinity, "scannedBy", username))
            throw new StubServer.ApiError(409, "ALREADY_REDEEMED", "This code was already scanned");
        array(affinity, "scannedBy").add(username);
        JsonObject points = points(r);
        long earned = affinity.get("points").getAsLong();
        points.addProperty("total", points.get("total").getAsLong() + earned);
        points.addProperty("accumulatedTotal", points.get("accumulatedTotal").getAsLong() + earned);
        return null;
    }

    /** The signed-in user's points record, made empty at first need. */
    private static JsonObject points(StubServer.Request r) throws StubServer.ApiError {
        String username = username(r);
        JsonObject points = r.store.find("points", "username", username);
        if (points == null) {
            points = new JsonObject();
            points.addProperty("username", username);
            points.addProperty("type", "LOYALTY");
            points.addProperty("total", 0);
            points.addProperty("accumulatedTotal", 0);
            r.store.record("points", points);
        }
        return points;
    }

    private static String username(StubServer.Request r) throws StubServer.ApiError {
        return r.user().get("username").getAsString();
    }

    private static boolean has(JsonObject o, String field, String value) {
        return o.has(field) && o.getAsJsonArray(field).contains(new JsonPrimitive(value));
    }

    private static JsonArray array(JsonObject o, String field) {
        JsonElement e = o.get(field);
        if (e == null || !e.isJsonArray()) {
            o.add(field, new JsonArray());
            e = o.get(field);
        }
        return e.getAsJsonArray();
    }
}
