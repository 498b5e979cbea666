/*
 * Robolectric tests that run a JsDownloadNotifier against real downloads served by a local stub
 * server and check what it reports. Each notifier is built for one ad whose downloadFileName ties
 * it to one download task. Its JsBridge records every script sent to the page, and a dynamic proxy
 * records the name of each AppDownloadListener method called on it. Tests start tasks through the
 * DownloadManager service, then poll with awaitTrue while idling the main looper until the
 * asynchronous status updates arrive. statusGoesToPageAndListener covers the registered-listener
 * path, and check covers the one-shot checkDownloadStatus path.
 */
package com.tencent.klevin.ads.widget.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.tencent.klevin.SdkTestHelper;
import com.tencent.klevin.ads.ad.AppDownloadListener;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.download.engine.DownloadInfo;
import com.tencent.klevin.download.engine.DownloadInfoSnapshot;
import com.tencent.klevin.download.engine.TaskStatus;
import com.tencent.klevin.download.manager.DownloadManager;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;
import com.tencent.klevin.webview.bridge.message.JsBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JsDownloadNotifierTest {
    private StubServer server;
    private Application app;
    private DownloadManager manager;
    /**
     * Copy-on-write lists let the test thread read and iterate while download callbacks append,
     * without a ConcurrentModificationException.
     */
    private final List<String> scripts = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = SdkTestHelper.init();
        app = RuntimeEnvironment.getApplication();
        manager = ServiceRouter.getInstance().getService(DownloadManager.class);
    }

    private JsDownloadNotifier notifier(String fileName) {
        Sspservice.Ad ad = new Sspservice.Ad();
        ad.appName = "Demo Game";
        ad.appPackageName = "com.example.demogame";
        ad.downloadFileName = fileName;
        Sspservice.Tracking tracking = new Sspservice.Tracking();
        tracking.event = 3;
        // The first test expects the placeholder to be filled with the event type, so the first
        // hit arrives with the query type=ad_apk_download_start.
        tracking.urls = new String[]{server.baseUrl() + "track/download?type={DOWNLOAD_EVENT_TYPE}"};
        ad.tracking = new Sspservice.Tracking[]{tracking};
        JsBridge bridge = new JsBridge(script -> scripts.add(script));
        bridge.flushPendingMessages();
        // Only method names are recorded and arguments are ignored, so the list order is the order
        // in which the listener calls arrived.
        AppDownloadListener listener = (AppDownloadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{AppDownloadListener.class}, (proxy, method, args) -> events.add(method.getName()));
        return new JsDownloadNotifier(new AdInfo("req", 30005, ad), listener, bridge);
    }

    private void start(String fileName, String path) {
        // The file name is passed twice, and the tests later look the task up by that same name,
        // which matches the ad's downloadFileName from notifier.
        manager.start(new DownloadInfo(server.baseUrl() + path, fileName, fileName, null, null));
    }

    private void awaitTrue(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round. A round idles the main looper so posted
        // callbacks run, fails once 10000 ms have passed, then sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    private void awaitStatus(String id, TaskStatus status) throws Exception {
        awaitTrue(() -> {
            DownloadInfoSnapshot info = manager.getDownloadInfo(id);
            // The snapshot is null until the manager knows the task, so that case counts as not
            // yet reached.
            return info != null && info.status == status;
        });
    }

    /** checkDownloadStatus: the listener call it made and the page action it sent ("" for none) */
    private String check(JsDownloadNotifier notifier) throws Exception {
        scripts.clear();
        events.clear();
        notifier.checkDownloadStatus();
        // The script list is read only after the listener has fired, so the page message must be
        // sent no later than the listener call for its action to show up.
        awaitTrue(() -> !events.isEmpty());
        // For a first script such as {"action":"download_complete",...} this yields
        // download_complete. With no script the result ends in a bare space, as in "onIdle ".
        String action = scripts.isEmpty() ? "" : scripts.get(0).replaceAll(".*\"action\":\"(\\w+)\".*", "$1");
        return events.get(0) + " " + action;
    }

    @Test
    public void statusGoesToPageAndListener() throws Exception {
        JsDownloadNotifier notifier = notifier("page.apk");
        notifier.registerListener();
        start("page.apk", "apk/game.apk");
        awaitTrue(() -> events.contains("onDownloadFinished"));
        // The start callback must come before the finish callback, not merely both arrive.
        assertTrue(events.indexOf("onDownloadStart") < events.indexOf("onDownloadFinished"));
        assertTrue(scripts.get(0).contains("\"handlerName\":\"klevin_app_downloads_status\""));
        assertTrue(scripts.get(0).contains("download_start"));
        assertTrue(scripts.get(scripts.size() - 1).contains("download_complete"));
        // Tracking requests reach the server asynchronously, so they are awaited rather than read
        // at once.
        awaitTrue(() -> !server.hits("/track/download").isEmpty());
        assertEquals("type=ad_apk_download_start", server.hits("/track/download").get(0).query);

        // another ad's task is not this page's
        events.clear();
        // other.apk does not match this ad's downloadFileName, so its whole run to COMPLETE must
        // leave the events empty.
        start("other.apk", "apk/other.apk");
        awaitStatus("other.apk", TaskStatus.COMPLETE);
        assertTrue(events.isEmpty());

        // Deleting the task sends both the listener and the page back to idle.
        manager.delete("page.apk");
        awaitTrue(() -> events.contains("onIdle"));
        assertTrue(scripts.get(scripts.size() - 1).contains("download_idle"));
        notifier.unregisterListener();
    }

    @Test
    public void checkDownloadStatusForEachState() throws Exception {
        JsDownloadNotifier check = notifier("check.apk");
        // With no task for the file, the notifier reports idle to the listener and sends no page
        // action.
        assertEquals("onIdle ", check(check));
        start("check.apk", "apk/game.apk");
        awaitStatus("check.apk", TaskStatus.COMPLETE);
        assertEquals("onDownloadFinished download_complete", check(check));

        // the file is gone: installed if the app is there, else idle
        assertTrue(new File(manager.getDownloadInfo("check.apk").filePath).delete());
        assertEquals("onIdle ", check(check));
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "com.example.demogame";
        // Once the ad's package is installed, the same missing file reads as installed instead of
        // idle.
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        assertEquals("onInstalled download_installed", check(check));

        JsDownloadNotifier missing = notifier("missing.apk");
        // This path ends the task in FAILED, which awaitStatus waits for before checking.
        start("missing.apk", "apk/missing.txt");
        awaitStatus("missing.apk", TaskStatus.FAILED);
        assertEquals("onDownloadFailed download_failed", check(missing));
        // Pausing the failed task moves it to PAUSE, and the next check reports paused.
        manager.pause("missing.apk");
        awaitStatus("missing.apk", TaskStatus.PAUSE);
        assertEquals("onDownloadPaused download_paused", check(missing));
    }
}
