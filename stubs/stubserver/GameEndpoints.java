package stubserver;

class GameEndpoints {
    static void register(StubServer server) {
    }
}
