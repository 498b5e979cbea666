/*
 * Stand-in endpoints of the game: its report server under /api/ (answers "ok"; each posted form and
 * query is in the server's hits, form() reads the multipart fields back) and an IP echo under
 * /checkip that answers the caller's address as text, as a public IP service does.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameEndpoints {
    private static final Pattern PART = Pattern.compile(
            "Content-Disposition: form-data; name=\"([^\"]*)\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL);

    static void register(StubServer server) {
        server.handle("/api/", (exchange, hit) ->
                StubServer.send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8)));
        server.handle("/checkip", (exchange, hit) ->
                StubServer.send(exchange, 200, "text/plain",
                        (exchange.getRemoteAddress().getAddress().getHostAddress() + "\n").getBytes(StandardCharsets.UTF_8)));
    }

    /** The fields of a multipart form posted to the report server. */
    public static Map<String, String> form(StubServer.Hit hit) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher m = PART.matcher(new String(hit.body, StandardCharsets.UTF_8));
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        return fields;
    }
}
