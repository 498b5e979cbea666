package stubserver;

class LogEndpoints {
    static void register(StubServer server) {
    }
}
