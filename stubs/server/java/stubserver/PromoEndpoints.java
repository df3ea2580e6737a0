// Part of the platform server stand-in (see StubServer): promos.
package stubserver;

final class PromoEndpoints {

    private PromoEndpoints() {
    }

    static void register(StubServer server) {
    }
}
