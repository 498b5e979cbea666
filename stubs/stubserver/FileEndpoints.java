/*
 * Stand-in for the creative and template hosting: serves the files of stubs/data/files/ under files/
 * (creative image, small video, icons, the web template HTML); an unknown file gets 404.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

class FileEndpoints {
    static void register(StubServer server) {
        server.handle("/files/", new StubServer.Endpoint() {
            @Override
            public void handle(HttpExchange exchange, StubServer.Hit hit) throws IOException {
                File file = new File("stubs/data/files", new File(hit.path).getName());
                if (!file.isFile()) {
                    StubServer.send(exchange, 404, "text/plain", new byte[0]);
                    return;
                }
                StubServer.send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
            }
        });
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".js")) {
            return "application/javascript; charset=utf-8";
        }
        return "application/octet-stream";
    }
}
