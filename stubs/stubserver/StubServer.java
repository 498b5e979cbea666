/*
 * Stand-in: one local HTTP server for everything the app and its SDK reach over the network
 * (ad server, config, log report, creatives and templates, APK files, tracking and bidding notices,
 * the game's report server, the IP echo). Not the real services: each endpoint does the plain work
 * its caller needs and records what it was sent.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {
    /** One request as the server saw it. */
    public static class Hit {
        public final String method;
        public final String path;
        public final String query;
        public final byte[] body;

        Hit(String method, String path, String query, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query == null ? "" : query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query);
        }
    }

    private final HttpServer server;
    public final List<Hit> hits = new CopyOnWriteArrayList<>();

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ConfigEndpoints.register(this);
        LogEndpoints.register(this);
        AdEndpoints.register(this);
        FileEndpoints.register(this);
        GameEndpoints.register(this);
        ApkEndpoints.register(this);
        server.start();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base URL ending in '/', e.g. http://127.0.0.1:8080/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Hits whose path starts with the prefix. */
    public List<Hit> hits(String pathPrefix) {
        List<Hit> result = new CopyOnWriteArrayList<>();
        for (Hit hit : hits) {
            if (hit.path.startsWith(pathPrefix)) {
                result.add(hit);
            }
        }
        return result;
    }

    /** Serves the path prefix; each request is recorded as a Hit before the handler sees it. */
    public interface Endpoint {
        void handle(HttpExchange exchange, Hit hit) throws IOException;
    }

    public void handle(String pathPrefix, final Endpoint endpoint) {
        server.createContext(pathPrefix, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    Hit hit = new Hit(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                            exchange.getRequestURI().getRawQuery(), readAll(exchange.getRequestBody()));
                    hits.add(hit);
                    endpoint.handle(exchange, hit);
                } catch (RuntimeException e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub server at " + stub.baseUrl());
    }
}
