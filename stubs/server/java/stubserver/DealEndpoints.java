// Part of the platform server stand-in (see StubServer): deals, rewards, points and affinities.
package stubserver;

final class DealEndpoints {

    private DealEndpoints() {
    }

    static void register(StubServer server) {
    }
}
