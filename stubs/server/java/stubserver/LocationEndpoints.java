// Part of the platform server stand-in (see StubServer): locations and check-ins.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class LocationEndpoints {

    /** How far, in kilometres, a search from the device's position reaches. */
    private static final double NEARBY_KM = 80;

    private LocationEndpoints() {
    }

    static void register(StubServer server) {
        server.route("GET", "locations", true, LocationEndpoints::find);
        server.route("GET", "locations/{id}", true, r -> r.store.byId("locations", r.idParam("id")));
        server.route("POST", "locations/{id}/checkin", true, LocationEndpoints::checkin);
    }

    /** The locations matching every parameter sent; from a position, those nearby, nearest first. */
    private static Object find(StubServer.Request r) throws StubServer.ApiError {
        String type = r.query.get("type");
        String zipCode = r.query.get("zipCode");
        String merchantId = r.query.get("merchantId");
        String eventId = r.query.get("eventId");
        boolean notifying = "true".equalsIgnoreCase(r.query.get("notificationEnabled"));
        boolean fromPosition = r.query.containsKey("latitude") && r.query.containsKey("longitude");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject location : r.store.all("locations")) {
            if (type != null && !type.equalsIgnoreCase(AccountEndpoints.string(location, "type"))
                    || zipCode != null && !zipCode.trim().equals(AccountEndpoints.string(location, "postalCode"))
                    || merchantId != null && !merchantId.equals(AccountEndpoints.string(location, "merchantId"))
                    || eventId != null && !hasEvent(r.store, location, eventId)
                    || notifying && !flag(location, "geoNotificationEnabled") && !flag(location, "beaconNotificationEnabled"))
                continue;
            JsonObject copy = location.deepCopy();
            if (fromPosition) {
                double km = distanceKm(Double.parseDouble(r.query.get("latitude")), Double.parseDouble(r.query.get("longitude")),
                        location.get("latitude").getAsDouble(), location.get("longitude").getAsDouble());
                if (km > NEARBY_KM)
                    continue;
                copy.addProperty("distance", km);
            }
            found.add(copy);
        }
        if (found.isEmpty())
            throw new StubServer.ApiError(404, "NO_LOCATION_FOUND", "No locations found");
        if (fromPosition)
            found.sort(Comparator.comparingDouble(l -> l.get("distance").getAsDouble()));
        return found;
    }

    /** Whether the event takes place at the location (one of the event's "locationIds"). */
    private static boolean hasEvent(Store store, JsonObject location, String eventId) {
        JsonObject event = store.find("events", "id", eventId);
        if (event != null && event.has("locationIds")) {
            for (JsonElement id : event.getAsJsonArray("locationIds")) {
                if (id.getAsLong() == location.get("id").getAsLong())
                    return true;
            }
        }
        return false;
    }

    private static boolean flag(JsonObject o, String field) {
        return o.has(field) && o.get(field).getAsBoolean();
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Record the user's check-in and add the location's points to the user's total. */
    private static Object checkin(StubServer.Request r) throws StubServer.ApiError {
        JsonObject location = r.store.byId("locations", r.idParam("id"));
        String username = r.user().get("username").getAsString();
        String pointsText = location.has("attributes") ? AccountEndpoints.string(location.getAsJsonObject("attributes"), "points") : null;
        int points = pointsText != null ? Integer.parseInt(pointsText) : 0;

        JsonObject checkin = r.bodyObject().deepCopy();
        checkin.addProperty("username", username);
        checkin.addProperty("locationId", location.get("id").getAsLong());
        checkin.addProperty("points", points);
        r.store.record("checkins", checkin);

        JsonObject total = r.store.find("points", "username", username);
        if (total == null) {
            total = new JsonObject();
            total.addProperty("username", username);
            total.addProperty("total", 0);
            r.store.record("points", total);
        }
        total.addProperty("total", total.get("total").getAsInt() + points);
        return null;
    }
}
