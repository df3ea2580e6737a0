// Part of the platform server stand-in (see StubServer): inbox messages, notifications and message receipts.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class InboxEndpoints {

    private InboxEndpoints() {
    }

    static void register(StubServer server) {
        server.route("GET", "inbox", true, InboxEndpoints::inbox);
        server.route("POST", "inbox/{id}/read", true, r -> {
            message(r).addProperty("opened", true);
            return null;
        });
        server.route("DELETE", "inbox/{id}", true, r -> {
            r.store.list("inboxMessages").remove(message(r));
            return null;
        });
        server.route("GET", "notifications/{id}", true,
                r -> r.store.byId("notifications", r.idParam("id")).get("body").getAsString());
        server.route("POST", "messages/{id}/receipts", false, InboxEndpoints::receipt);
    }

    private static Object inbox(StubServer.Request r) throws StubServer.ApiError {
        String username = r.user().get("username").getAsString();
        List<JsonObject> messages = new ArrayList<>();
        for (JsonObject message : r.store.all("inboxMessages")) {
            if (username.equalsIgnoreCase(AccountEndpoints.string(message, "username")))
                messages.add(message);
        }
        return messages;
    }

    /** The signed-in user's message of the path's id. */
    private static JsonObject message(StubServer.Request r) throws StubServer.ApiError {
        JsonObject message = r.store.byId("inboxMessages", r.idParam("id"));
        if (!r.user().get("username").getAsString().equalsIgnoreCase(AccountEndpoints.string(message, "username")))
            throw new StubServer.ApiError(404, "NOT_FOUND", "No inboxMessages with id " + r.params.get("id"));
        return message;
    }

    private static Object receipt(StubServer.Request r) throws StubServer.ApiError {
        JsonObject message = r.store.byId("inboxMessages", r.idParam("id"));
        String status = AccountEndpoints.string(r.bodyObject(), "status");
        if (!"RECEIVED".equals(status) && !"OPENED".equals(status))
            throw new StubServer.ApiError(400, "INVALID_REQUEST", "Unknown receipt status " + status);
        JsonObject receipt = new JsonObject();
        receipt.add("messageId", message.get("id"));
        receipt.addProperty("status", status);
        r.store.record("receipts", receipt);
        return null;
    }
}
