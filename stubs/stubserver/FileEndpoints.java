package stubserver;

class FileEndpoints {
    static void register(StubServer server) {
    }
}
