// Part of the platform server stand-in (see StubServer): inbox messages, notifications and message receipts.
package stubserver;

final class InboxEndpoints {

    private InboxEndpoints() {
    }

    static void register(StubServer server) {
    }
}
