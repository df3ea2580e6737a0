// Part of the platform server stand-in (see StubServer): promos.
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class PromoEndpoints {

    private PromoEndpoints() {
    }

    static void register(StubServer server) {
        server.route("GET", "promos", true, PromoEndpoints::promos);
    }

    /** The promos of the requested page context, in the seed's order. */
    private static Object promos(StubServer.Request r) {
        List<JsonObject> promos = new ArrayList<>();
        for (JsonObject promo : r.store.all("promos")) {
            if (promo.get("context").getAsString().equalsIgnoreCase(r.query.getOrDefault("context", "")))
                promos.add(promo);
        }
        return promos;
    }
}
