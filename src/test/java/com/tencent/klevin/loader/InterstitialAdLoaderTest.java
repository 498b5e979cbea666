/*
 * Loads InterstitialAd against the stub server and checks what reaches the load listener. On
 * success that is the loaded ad with its creative id and eCPM. Otherwise it is the error code for
 * each failure path: not initialized, no network, a server error, an unknown position, an
 * unparsable body, the wait time running out, or a stalled read. Tests that change a KlevinSdk
 * field use StubAds.setSdkField and put the old value back in finally, so the shared SDK is left
 * as it was. Listener results land in the loaded and errorCode fields, which the tests poll
 * through StubAds.await.
 */
package com.tencent.klevin.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.SdkTestHelper;
import com.tencent.klevin.ads.ad.InterstitialAd;
import com.tencent.klevin.ads.ad.InterstitialAdRequest;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdLoaderTest {
    private StubServer server;
    /**
     * Set by onAdLoaded and null until then; await conditions test for that change.
     */
    private InterstitialAd loaded;
    /**
     * Boxed so that null means no error callback yet. loadError unboxes it only after the await
     * has seen a value.
     */
    private Integer errorCode;
    private final InterstitialAd.InterstitialAdLoadListener listener = new InterstitialAd.InterstitialAdLoadListener() {
        @Override
        public void onAdLoaded(InterstitialAd ad) {
            loaded = ad;
        }

        @Override
        public void onAdLoadError(int err, String msg) {
            errorCode = err;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = SdkTestHelper.init();
    }

    private static InterstitialAdRequest request(long posId) {
        return new InterstitialAdRequest.Builder().setPosId(posId).build();
    }

    /**
     * Loads the position and waits for onAdLoadError. If onAdLoaded comes instead, errorCode stays
     * null and the wait ends in an AssertionError.
     */
    private int loadError(long posId) throws Exception {
        InterstitialAd.load(request(posId), listener);
        StubAds.await(() -> errorCode != null);
        return errorCode;
    }

    /** Loads with another server URL or app id in the SDK's config. */
    private int loadError(String serverUrl, String appId) throws Exception {
        // The config is swapped only for this one load, so the changed URL or app id cannot leak
        // into later tests.
        Object config = StubAds.setSdkField("config", StubAds.config(serverUrl, appId));
        try {
            return loadError(30001);
        } finally {
            StubAds.setSdkField("config", config);
        }
    }

    @Test
    public void loadsTheAdAndCachesItsCreative() throws Exception {
        // Counting the hits recorded before this load lets the test pick out its own request below
        // by index.
        int requests = server.hits("/v2/ssp/").size();
        InterstitialAd.load(request(30001), listener);
        StubAds.await(() -> loaded != null);
        assertEquals("cr-30001", loaded.getCreativeId());
        assertEquals(300, loaded.getECPM());
        // The request body is a protobuf. Decoding it shows the position id and the app id 10000
        // that the SDK sent.
        Sspservice.SspRequestComp sent = Sspservice.SspRequestComp.parseFrom(server.hits("/v2/ssp/").get(requests).body);
        assertEquals(30001, sent.position[0].posId);
        assertEquals(10000, sent.app.appId);
        // A non-empty material directory under the SDK data dir shows that the creative was saved
        // locally.
        File material = new File(KlevinSdk.getInstance().getDataDir(), "material");
        assertTrue(material.listFiles().length > 0);
    }

    @Test
    public void refusesToLoadBeforeInit() throws Exception {
        int requests = server.hits("/v2/ssp/").size();
        StubAds.setSdkField("initialized", false);
        try {
            assertEquals(1000, loadError(30001));
        } finally {
            StubAds.setSdkField("initialized", true);
        }
        // An unchanged hit count shows that the refusal happened before any request was sent.
        assertEquals(requests, server.hits("/v2/ssp/").size());
    }

    @Test
    public void refusesToLoadWithoutNetwork() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) KlevinSdk.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        try {
            assertEquals(1002, loadError(30001));
        } finally {
            shadowOf(manager).setActiveNetworkInfo(network);
        }
    }

    @Test
    public void reportsTheServerErrorCode() throws Exception {
        // Keeps the real server URL but uses app id 0, and expects the listener to receive 4001.
        assertEquals(4001, loadError(server.baseUrl(), "0"));
    }

    @Test
    public void reportsNoAdForAnUnknownPosition() throws Exception {
        // 99999 is a position the stub server has no ad for, so the listener must get 2008.
        assertEquals(2008, loadError(99999));
    }

    @Test
    public void reportsAResponseThatDoesNotParse() throws Exception {
        // The /bad/ path answers 200 with bytes that are not a protobuf, so the response cannot be
        // parsed and the listener gets 2007.
        server.handle("/bad/", (HttpExchange exchange, StubServer.Hit hit) ->
                StubServer.send(exchange, 200, "application/x-protobuf", "not a protobuf".getBytes("UTF-8")));
        assertEquals(2007, loadError(server.baseUrl() + "bad/", "10000"));
    }

    @Test
    public void cancelsTheRequestAfterTheWaitTime() throws Exception {
        server.handle("/slow/", (HttpExchange exchange, StubServer.Hit hit) -> {
            try {
                Thread.sleep(800); // the server's one thread: keep it short for the next tests
            } catch (InterruptedException ignored) {
            }
            StubServer.send(exchange, 200, "application/x-protobuf", new byte[0]);
        });
        Object config = StubAds.setSdkField("config", StubAds.config(server.baseUrl() + "slow/", "10000"));
        try {
            InterstitialAdLoader loader = new InterstitialAdLoader(request(30001), listener);
            // A 200 ms wait time against a server that answers after 800 ms means the loader gives
            // up first.
            loader.setWaitTime(200);
            AdLoadDispatcher.getInstance().load(loader);
            // Advancing the fake clock by the wait time lets the loader's timeout run on the main
            // looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            StubAds.await(() -> errorCode != null); // the late empty answer alone gives no callback
            assertEquals(2000, (int) errorCode);
        } finally {
            StubAds.setSdkField("config", config);
        }
    }

    @Test
    public void aBodyThatStallsPastTheReadTimeoutGivesALoadError() throws Exception {
        // A backlog of 1 on loopback is enough because the SDK makes a single connection. The
        // socket is closed when the try block ends.
        try (ServerSocket stalling = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread stall = new Thread(() -> {
                try (Socket socket = stalling.accept()) {
                    // The headers promise 100 body bytes but only 3 follow. The client therefore
                    // blocks reading the body until its read timeout.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/x-protobuf\r\n"
                            + "Content-Length: 100\r\n\r\nabc").getBytes("UTF-8"));
                    Thread.sleep(15000);
                } catch (Exception ignored) {
                }
            });
            // A daemon thread, so its 15 s sleep cannot keep the JVM alive after the test.
            stall.setDaemon(true);
            stall.start();
            Object config = StubAds.setSdkField("config",
                    StubAds.config("http://127.0.0.1:" + stalling.getLocalPort() + "/", "10000"));
            try {
                InterstitialAd.load(request(30001), listener);
                // Polls for up to 75 × 200 ms = 15 s of real time. Each round idles the main
                // looper so that callbacks posted there can run.
                for (int i = 0; i < 75 && errorCode == null; i++) {
                    Thread.sleep(200);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                assertEquals(Integer.valueOf(2004), errorCode);
            } finally {
                StubAds.setSdkField("config", config);
            }
        }
    }
}
