// Part of the platform server stand-in (see StubServer): locations and check-ins.
package stubserver;

final class LocationEndpoints {

    private LocationEndpoints() {
    }

    static void register(StubServer server) {
    }
}
