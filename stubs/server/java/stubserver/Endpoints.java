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
    }
}
