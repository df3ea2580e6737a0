// Part of the platform server stand-in (see StubServer): groups and membership.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups, each with whether the signed-in user belongs to it; joining and leaving are kept in a group's "members"
 * (usernames).
 */
final class ProfileEndpoints {

    private ProfileEndpoints() {
    }

    static void register(StubServer server) {
        server.route("GET", "groups", true, ProfileEndpoints::groups);
        server.route("POST", "groups/{id}/members", true, r -> {
            JsonArray members = members(r.store.byId("groups", r.idParam("id")));
            JsonPrimitive username = new JsonPrimitive(r.user().get("username").getAsString());
            if (!members.contains(username))
                members.add(username);
            return null;
        });
        server.route("DELETE", "groups/{id}/members", true, r -> {
            members(r.store.byId("groups", r.idParam("id"))).remove(new JsonPrimitive(r.user().get("username").getAsString()));
            return null;
        });
    }

    private static Object groups(StubServer.Request r) throws StubServer.ApiError {
        JsonPrimitive username = new JsonPrimitive(r.user().get("username").getAsString());
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject group : r.store.all("groups")) {
            JsonObject copy = group.deepCopy();
            copy.remove("members");
            copy.addProperty("belongs", members(group).contains(username));
            result.add(copy);
        }
        return result;
    }

    private static JsonArray members(JsonObject group) {
        if (!group.has("members"))
            group.add("members", new JsonArray());
        return group.getAsJsonArray("members");
    }
}
