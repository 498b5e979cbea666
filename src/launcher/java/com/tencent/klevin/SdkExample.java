/*
 * Drives the SDK's interstitial flow end to end under Robolectric against a local stub server. run
 * starts the server, inits the SDK with the server's base URL and calls InterstitialAd.load. The
 * load listener attaches an event listener, keeps the ad in loaded and calls show. The test then
 * polls the main looper for a started activity, builds that activity from its intent, draws its
 * window to a PNG and tears it down. Each step line goes through step into the shared log buffer,
 * which the finally block writes as sdk.log even when the run fails.
 */
package com.tencent.klevin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.tencent.klevin.ads.ad.InterstitialAd;
import com.tencent.klevin.ads.ad.InterstitialAdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * The README's SDK example, run: mvn -q test -Dtest=SdkExample [-Dstub.port=0] [-Dpos.id=30001]
 * Starts the stub server, inits the SDK with its URL, loads an interstitial, shows it, and writes
 * target/launch/sdk-screen.png and sdk.log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SdkExample {
    private final File dir = new File("target/launch");
    /**
     * Collects each step line; it is written out in the finally block, so a failed run still
     * leaves its log.
     */
    private final StringBuilder log = new StringBuilder();
    /**
     * Set only by onAdLoaded and read only by the failure message, to tell a load that never
     * completed from a loaded ad that opened no screen.
     */
    private InterstitialAd loaded;

    @Test
    public void run() throws Exception {
        dir.mkdirs();
        // The port comes from -Dstub.port, default 0; the server is stopped in the finally block
        // whatever happens below.
        StubServer server = StubServer.start(Integer.getInteger("stub.port", 0));
        try {
            step("stub server at " + server.baseUrl());
            // Pointing serverUrl at the stub's base URL sends the SDK's requests there; a second
            // init in the same process would be ignored, because init returns early once
            // initialized.
            KlevinSdk.getInstance().init(RuntimeEnvironment.getApplication(), new KlevinConfig.Builder()
                    .appId("10000").serverUrl(server.baseUrl()).build());
            step("init: " + KlevinSdk.getInstance().isInitialized());
            // load returns at once; the outcome arrives through the listener, which the polling
            // loop below waits on. The position id comes from -Dpos.id, default 30001.
            InterstitialAd.load(new InterstitialAdRequest.Builder().setPosId(Long.getLong("pos.id", 30001)).build(),
                    new InterstitialAd.InterstitialAdLoadListener() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            step("loaded: creative " + ad.getCreativeId() + ", eCPM " + ad.getECPM());
                            // The event listener is set before show so that events raised while
                            // showing are logged.
                            ad.setListener(new InterstitialAd.InterstitialAdListener() {
                                @Override
                                public void onAdShow() {
                                    step("onAdShow");
                                }

                                @Override
                                public void onAdClick() {
                                    step("onAdClick");
                                }

                                @Override
                                public void onAdClosed() {
                                    step("onAdClosed");
                                }

                                @Override
                                public void onAdError(int err, String msg) {
                                    step("onAdError " + err + " " + msg);
                                }
                            });
                            loaded = ad;
                            ad.show();
                        }

                        @Override
                        public void onAdLoadError(int err, String msg) {
                            step("onAdLoadError " + err + " " + msg);
                        }
                    });
            Intent intent = null;
            // Up to 500 rounds of a 20 ms sleep, about 10 seconds; each round runs everything
            // posted to the main looper, then takes the next activity intent the application
            // recorded.
            for (int i = 0; i < 500 && intent == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (intent == null) {
                throw new AssertionError("no ad screen started, loaded: " + (loaded != null));
            }
            // Robolectric records startActivity without launching anything, so the activity class
            // named in the intent is built here with that same intent, and setup runs create,
            // start and resume.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            Activity screen = controller.get();
            // Runs work the screen posted during setup before it is drawn.
            shadowOf(Looper.getMainLooper()).idle();
            step("screen: " + screen.getClass().getSimpleName());
            View decor = screen.getWindow().getDecorView();
            // The decor size follows the config qualifiers, 360x640 dp at xxhdpi (3 px per dp); a
            // zero width or height would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(new File(dir, "sdk-screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            step("screenshot " + new File(dir, "sdk-screen.png"));
            // Ends the screen's lifecycle; the idle after it lets work posted during teardown run
            // before the stub's recorded requests are listed.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            for (StubServer.Hit hit : server.hits) {
                step("stub server hit: " + hit);
            }
        } finally {
            server.stop();
            Files.write(new File(dir, "sdk.log").toPath(), log.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void step(String line) {
        System.out.println(line);
        log.append(line).append('\n');
    }
}
