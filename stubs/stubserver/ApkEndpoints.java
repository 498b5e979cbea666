/*
 * Stand-in for the APK hosting: serves under apk/ a small APK-like file (a zip with a manifest and a
 * generated classes.dex) for any name ending in .apk, whole or from the byte range a Range header asks
 * for (206 with Content-Range), as a download server does when a download resumes. Other names get 404.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApkEndpoints {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static byte[] apk;

    static void register(StubServer server) {
        server.handle("/apk/", (exchange, hit) -> {
            if (!hit.path.endsWith(".apk")) {
                StubServer.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            sendRange(exchange, apkBytes());
        });
    }

    /** The served file: a zip of about 256 KB, the same on each call. */
    public static synchronized byte[] apkBytes() throws IOException {
        if (apk == null) {
            byte[] dex = new byte[256 * 1024];
            new Random(42).nextBytes(dex);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.write("<manifest package=\"com.example.demogame\"/>".getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("classes.dex"));
                zip.write(dex);
            }
            apk = bytes.toByteArray();
        }
        return apk;
    }

    private static void sendRange(HttpExchange exchange, byte[] data) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (m == null || !m.matches()) {
            StubServer.send(exchange, 200, "application/vnd.android.package-archive", data);
            return;
        }
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
        if (from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            StubServer.send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(206, to - from + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(Arrays.copyOfRange(data, from, to + 1));
        }
    }
}
