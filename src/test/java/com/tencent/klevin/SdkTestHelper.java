package com.tencent.klevin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.klevin.config.adsettings.AdConfigManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * KlevinSdk is a singleton that keeps its first init: every test class inits it through here, once per
 * JVM, with one stub server on 127.0.0.1 (port 0), and waits for the remote config the init fetches.
 * The SDK keeps the Application of the first test that called this: use KlevinSdk.getInstance().getContext()
 * for its files, preferences and database.
 */
public final class SdkTestHelper {
    private static StubServer server;

    public static synchronized StubServer init() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            KlevinSdk.getInstance().init(RuntimeEnvironment.getApplication(),
                    new KlevinConfig.Builder().appId("10000").serverUrl(server.baseUrl()).build());
            await(() -> (server.baseUrl() + "files/template.html")
                    .equals(AdConfigManager.getInstance().getStrategyString("template_url", 104)));
        }
        return server;
    }

    /** Stops the stub server and starts it again on the same port, so the SDK's URL stays valid. */
    public static synchronized void restartServer() throws IOException {
        int port = server.port();
        server.stop();
        server = StubServer.start(port);
    }

    public static synchronized void stopServer() {
        server.stop();
    }

    /** Waits up to 10 s for the condition, running the main looper's due work (fake clock unchanged). */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.call();
    }
}
