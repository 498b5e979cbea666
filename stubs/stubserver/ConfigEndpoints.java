package stubserver;

class ConfigEndpoints {
    static void register(StubServer server) {
    }
}
