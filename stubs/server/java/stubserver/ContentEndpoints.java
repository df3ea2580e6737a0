// Part of the platform server stand-in (see StubServer): events, products and media.
package stubserver;

final class ContentEndpoints {

    private ContentEndpoints() {
    }

    static void register(StubServer server) {
    }
}
