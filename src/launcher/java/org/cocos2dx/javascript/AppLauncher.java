/*
 * Runs the game app's Java side under Robolectric, with a local stub server in place of its report
 * and IP services. launch points RewardVideoPage's static URLs at the stub and repackages the app
 * resources into an APK whose zip comment carries the channel JSON. It makes that APK the
 * application's source path, then launches AppActivity and calls the channel, device id, IP and
 * reward video entry points. Static fields of RewardVideoPage, BaseAdPage and the engine bridge
 * carry results between steps; waitFor polls them. The finally block stops the server and writes
 * run.log with the steps plus app log lines whose tags are in APP_TAGS.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.cocos2dx.javascript.page.BaseAdPage;
import org.cocos2dx.javascript.page.RewardVideoPage;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import stubserver.GameEndpoints;
import stubserver.StubServer;

/**
 * The start command: mvn -q test -Dtest=AppLauncher [-Dstub.port=0] [-Ddevice.id=..] [-Dchannel='{json}']
 * Starts the stub server, launches AppActivity under Robolectric, does the game script's part
 * (channel info, device id, IP fetch, a reward video) and writes target/launch/screen.png and run.log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppLauncher {
    /**
     * Exact-match filter for the Robolectric log tags copied into run.log; lines under any other
     * tag are left out.
     */
    private static final String[] APP_TAGS = {"AppActivity", "BaseAd", "RewardVideoPage", "getChannelInfo",
            "TTAdSdkStub", "ChannelUtil", "Cocos2dxJavascriptJavaBridge"};

    private final File dir = new File("target/launch");
    private final StringBuilder log = new StringBuilder();

    @Test
    public void launch() throws Exception {
        dir.mkdirs();
        StubServer server = StubServer.start(Integer.getInteger("stub.port", 0));
        try {
            step("stub server at " + server.baseUrl());
            // Static fields, set before the activity launches; api/ is appended to the base URL,
            // and the wait below looks for a hit whose path starts with /api/.
            RewardVideoPage.mServerUrl = server.baseUrl() + "api/";
            RewardVideoPage.mIPUrl = server.baseUrl() + "checkip";
            step("report server " + RewardVideoPage.mServerUrl + ", IP service " + RewardVideoPage.mIPUrl);

            Application app = RuntimeEnvironment.getApplication();
            // Without -Dchannel, the default JSON names channel local, first channel 101 and sub
            // channel 202.
            File apk = packageApk(System.getProperty("channel", "{\"channel\":\"local\",\"firstchannel\":\"101\",\"subchannel\":\"202\"}"));
            // Swapping sourceDir makes the application's APK path name the repackaged file; this
            // has to happen before getChannelInfo runs.
            app.getApplicationInfo().sourceDir = apk.getPath();
            step("installed APK " + apk + " with channel info in its zip comment");

            AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
            step("launched " + activity.getClass().getName() + ", m_activity set: " + (AppActivity.m_activity == activity));

            // Its results are read back from the static fields mFirstchannel and mSubchannel.
            RewardVideoPage.getChannelInfo();
            step("getChannelInfo: first channel " + RewardVideoPage.mFirstchannel + ", sub channel " + RewardVideoPage.mSubchannel);
            // The same property and default are read again for the log line, so the logged id
            // matches the one passed.
            RewardVideoPage.getDeviceId(System.getProperty("device.id", "launcher-device-0001"));
            step("getDeviceId: " + System.getProperty("device.id", "launcher-device-0001"));
            RewardVideoPage.getIPThred();
            // This wait does not idle the main looper, so it only ends if mIP is filled off the
            // main thread; after 10 seconds it throws.
            waitFor(() -> !RewardVideoPage.mIP.isEmpty());
            step("getIPThred: IP " + RewardVideoPage.mIP);

            AppActivity.showRewardVideo();
            step("showRewardVideo called");
            // Idles the main looper on every poll so posted ad work runs, and ends only when all
            // three hold: the ad is no longer showing, the stub saw a request under /api/, and the
            // engine bridge received at least one script.
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idle();
                return !BaseAdPage.isShowAd && !server.hits("/api/").isEmpty()
                        && !Cocos2dxJavascriptJavaBridge.scripts.isEmpty();
            });
            step("reward video closed, isShowAd " + BaseAdPage.isShowAd + ", getCSJEcpm " + RewardVideoPage.getCSJEcpm());
            for (StubServer.Hit hit : server.hits) {
                // For report hits, the form decoded by GameEndpoints.form is appended.
                step("stub server hit: " + hit + (hit.path.startsWith("/api/") ? " form " + GameEndpoints.form(hit) : ""));
            }
            step("scripts given to the engine: " + Cocos2dxJavascriptJavaBridge.scripts);
            shadowOf(Looper.getMainLooper()).idle();

            // The screenshot is of the game activity itself, taken after the looper has drained.
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            step("screenshot " + new File(dir, "screen.png") + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
        } finally {
            // Runs whether or not the steps above threw, so a timeout still leaves run.log with
            // its app log section.
            server.stop();
            log.append("\n--- app log ---\n");
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                // The tags in APP_TAGS are distinct, so each log item is appended at most once.
                for (String tag : APP_TAGS) {
                    if (tag.equals(item.tag)) {
                        log.append(item.tag).append(": ").append(item.msg).append('\n');
                    }
                }
            }
            Files.write(new File(dir, "run.log").toPath(), log.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void step(String line) {
        System.out.println(line);
        log.append(line).append('\n');
    }

    /** What packaging does: the app's APK with the channel info as a JSON zip comment. */
    private File packageApk(String channelJson) throws Exception {
        // Fixed output path; an existing app.apk is overwritten. ZipFile throws if the resources
        // archive is missing.
        File apk = new File(dir, "app.apk");
        try (ZipFile in = new ZipFile("target/klevin-resources.ap_");
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                // A fresh entry holding only the name is used because copying the source entry
                // would carry its compressed size and CRC, which may not match the recompressed
                // data and would make the write fail.
                out.putNextEntry(new ZipEntry(entry.getName()));
                try (InputStream data = in.getInputStream(entry)) {
                    data.transferTo(out);
                }
            }
            // The comment goes into the zip's end record when the stream closes; ZipOutputStream
            // rejects a comment longer than 65535 bytes.
            out.setComment(channelJson);
        }
        return apk;
    }

    /**
     * Like a boolean supplier, but allowed to throw checked exceptions, so a condition may call
     * code that declares them.
     */
    private interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Checks first, so a condition that already holds returns with no sleep; otherwise it sleeps
     * 20 ms between checks and throws AssertionError once more than 10 seconds have passed since
     * the call.
     */
    private static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
