// Part of the platform server stand-in (see StubServer): hands each area's endpoints to the server.
package stubserver;

/**
 * Registers every area's routes.
 */
final class Endpoints {

    private Endpoints() {
    }

    static void register(StubServer server) {
        AccountEndpoints.register(server);

        PromoEndpoints.register(server);

        DealEndpoints.register(server);

        ProfileEndpoints.register(server);

        LocationEndpoints.register(server);

        InboxEndpoints.register(server);

        ContentEndpoints.register(server);
    }
}
