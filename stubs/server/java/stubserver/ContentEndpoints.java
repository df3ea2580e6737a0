// Part of the platform server stand-in (see StubServer): events, products and media.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ContentEndpoints {

    private ContentEndpoints() {
    }

    static void register(StubServer server) {
        server.route("GET", "events", true, ContentEndpoints::events);
        server.route("GET", "events/{id}", true, r -> r.store.byId("events", r.idParam("id")));
        server.route("GET", "products", true, ContentEndpoints::products);
        server.route("GET", "media", true, ContentEndpoints::media);
    }

    /** Events of a type, or taking place at a location (the event's "locationIds"). */
    private static Object events(StubServer.Request r) {
        String type = r.query.get("type");
        String locationId = r.query.get("locationId");
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject event : r.store.all("events")) {
            if ((type == null || type.equalsIgnoreCase(AccountEndpoints.string(event, "type")))
                    && (locationId == null || contains(event.getAsJsonArray("locationIds"), locationId)))
                result.add(event);
        }
        return result;
    }

    /** Products of the listed types ("productType") that carry any of the listed filters ("filters"). */
    private static Object products(StubServer.Request r) {
        List<String> filters = split(r.query.get("filters"));
        List<String> types = split(r.query.get("productTypes"));
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject product : r.store.all("products")) {
            boolean filtered = filters == null;
            for (int i = 0; !filtered && i < filters.size(); i++)
                filtered = contains(product.getAsJsonArray("filters"), filters.get(i));
            if (filtered && (types == null || types.contains(AccountEndpoints.string(product, "productType").toLowerCase())))
                result.add(product);
        }
        return result;
    }

    /**
     * Media by category, type and type category (any case); the children of "parentId", else the top level; with
     * "locationId", those targeted at that location ("locationIds") or at none.
     */
    private static Object media(StubServer.Request r) {
        String parentId = r.query.getOrDefault("parentId", "0");
        String locationId = r.query.get("locationId");
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject media : r.store.all("media")) {
            JsonArray locations = media.getAsJsonArray("locationIds");
            if (matches(r, media, "category") && matches(r, media, "type") && matches(r, media, "typeCategory")
                    && parentId.equals(media.has("parentId") ? media.get("parentId").getAsString() : "0")
                    && (locationId == null || locations == null || locations.size() == 0 || contains(locations, locationId)))
                result.add(media);
        }
        return result;
    }

    private static boolean matches(StubServer.Request r, JsonObject o, String field) {
        String wanted = r.query.get(field);
        return wanted == null || wanted.equalsIgnoreCase(AccountEndpoints.string(o, field));
    }

    private static boolean contains(JsonArray values, String value) {
        if (values != null) {
            for (JsonElement e : values) {
                if (e.getAsString().equalsIgnoreCase(value))
                    return true;
            }
        }
        return false;
    }

    /** A comma separated list in lower case, or null for none. */
    private static List<String> split(String list) {
        return list == null || list.trim().isEmpty() ? null : Arrays.asList(list.trim().toLowerCase().split("\\s*,\\s*"));
    }
}
