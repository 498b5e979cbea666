package stubserver;

class AdEndpoints {
    static void register(StubServer server) {
    }
}
