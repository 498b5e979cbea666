/*
 * Checks that JsBridgeResourceInterceptor answers the configured bridge script URL with the copy
 * JsBridgePreloader fetched the first time, and with the script bundled in the app's assets after
 * that. setUp starts a StubServer and starts the SDK against it. It then registers a ConfigService
 * whose jsbridge_url points at the server's script. tearDown puts a plain AdConfigService back and
 * stops the server.
 */
package com.tencent.klevin.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.config.AdConfigService;
import com.tencent.klevin.config.ConfigService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeResourceInterceptorTest {
    private StubServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port; the actual address comes from baseUrl().
        server = StubServer.start(0);
        KlevinSdk.getInstance().init(RuntimeEnvironment.getApplication(),
                new KlevinConfig.Builder().appId("10000").serverUrl(server.baseUrl()).build());
        url = server.baseUrl() + "files/js-bridge-h5.umd.js";
        // The override answers only jsbridge_url; every other key gets null.
        ServiceRouter.getInstance().register(ConfigService.class, new AdConfigService() {
            @Override
            public String getString(String key) {
                return "jsbridge_url".equals(key) ? url : null;
            }
        });
    }

    @After
    public void tearDown() {
        // A fresh AdConfigService keeps the overridden one from leaking into later tests.
        ServiceRouter.getInstance().register(ConfigService.class, new AdConfigService());
        server.stop();
    }

    /**
     * Also checks that each intercepted script is served as text/javascript, then decodes the body
     * as UTF-8.
     */
    private static String body(WebResourceResponse response) throws Exception {
        assertEquals("text/javascript", response.getMimeType());
        return new String(StubServer.readAll(response.getData()), "UTF-8");
    }

    @Test
    public void servesThePreloadedCopyOnce_thenTheBundledAsset() throws Exception {
        JsBridgePreloader.getInstance().preload();
        // Polls for up to 100 × 50 ms = 5 s until the preloader reports the script loaded.
        for (int i = 0; i < 100 && !JsBridgePreloader.getInstance().getJsBridgeInfo().isLoaded(); i++) {
            Thread.sleep(50);
        }
        JsBridgeResourceInterceptor interceptor = new JsBridgeResourceInterceptor();
        assertNull(interceptor.shouldInterceptRequest(server.baseUrl() + "files/other.js"));
        assertEquals(new String(Files.readAllBytes(new File("stubs/data/files/js-bridge-h5.umd.js").toPath()), "UTF-8"),
                body(interceptor.shouldInterceptRequest(url)));
        // One hit shows the preloaded copy was served without fetching the file again.
        assertEquals(1, server.hits("/files/js-bridge-h5.umd.js").size());

        // The second request is expected to get the bundled asset, not the preloaded copy.
        String bundled = body(interceptor.shouldInterceptRequest(url));
        assertEquals(new String(Files.readAllBytes(new File("src/main/assets/klevin/js/ad-interact-bridge.umd.js").toPath()), "UTF-8"),
                bundled);
        assertTrue(bundled.contains("_handleMessageFromJava"));
    }
}
