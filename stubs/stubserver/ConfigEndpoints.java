/*
 * Stand-in for the SDK's config server: api/ad_conf/read answers the JSON AdConfigLoader reads
 * (code, data.match_rule, data.confName, data.conf = the config of stubs/data/ad_conf.json in base64,
 * "{base}" in it becoming this server's base URL); a request without media_app_id gets a non-zero code.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

class ConfigEndpoints {
    static final int CODE_MISSING_APP_ID = 1001;

    static void register(final StubServer server) {
        server.handle("/api/ad_conf/read", new StubServer.Endpoint() {
            @Override
            public void handle(HttpExchange exchange, StubServer.Hit hit) throws IOException {
                String appId = queryParam(hit.query, "media_app_id");
                JSONObject answer = new JSONObject();
                try {
                    if (appId == null || appId.isEmpty()) {
                        answer.put("code", CODE_MISSING_APP_ID);
                        answer.put("msg", "media_app_id missing");
                    } else {
                        String conf = new String(Files.readAllBytes(new File("stubs/data/ad_conf.json").toPath()), "UTF-8")
                                .replace("{base}", server.baseUrl());
                        JSONObject data = new JSONObject();
                        data.put("match_rule", "media_app_id=" + appId);
                        data.put("confName", "AdConfig");
                        data.put("conf", Base64.getEncoder().encodeToString(conf.getBytes("UTF-8")));
                        answer.put("code", 0);
                        answer.put("data", data);
                    }
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                StubServer.send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
            }
        });
    }

    static String queryParam(String query, String name) {
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }
}
