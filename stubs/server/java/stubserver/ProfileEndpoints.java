// Part of the platform server stand-in (see StubServer): groups and membership.
package stubserver;

final class ProfileEndpoints {

    private ProfileEndpoints() {
    }

    static void register(StubServer server) {
    }
}
