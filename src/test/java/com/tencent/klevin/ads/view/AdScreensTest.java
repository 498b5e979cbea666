/*
 * Runs each ad screen activity end to end under Robolectric. A test builds an ad with adFor, shows
 * it, retargets the intent that show started to the screen class, and drives the activity through
 * clicks, web bridge events or video time. The Recorder and an AppDownloadListener proxy append
 * callback names to one shared list, which the tests compare in order; awaitTracking and
 * downloadStarts check the stub server's tracking hits. Web screens get no real page load, so
 * render fires onPageFinished itself and decodes the data URL's HTML.
 */
package com.tencent.klevin.ads.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.tencent.klevin.R;
import com.tencent.klevin.SdkTestHelper;
import com.tencent.klevin.ad.impl.InterstitialAdImpl;
import com.tencent.klevin.ad.impl.RewardAdImpl;
import com.tencent.klevin.ads.ad.AdRequest;
import com.tencent.klevin.ads.ad.AppDownloadListener;
import com.tencent.klevin.ads.ad.InterstitialAd;
import com.tencent.klevin.ads.ad.InterstitialAdRequest;
import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.ad.RewardAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.download.apkdownloader.DownloadActionReceiver;
import com.tencent.klevin.download.manager.DownloadManager;
import com.tencent.klevin.loader.StubAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {
    private StubServer server;
    /**
     * Copy-on-write, so callbacks arriving on other threads can append while the test iterates or
     * searches the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * One recorder serves both listener types; each error entry carries its code.
     */
    private class Recorder implements InterstitialAd.InterstitialAdListener, RewardAd.RewardAdListener {
        public void onAdShow() { events.add("show"); }
        public void onAdClick() { events.add("click"); }
        public void onAdClosed() { events.add("closed"); }
        public void onAdError(int err, String msg) { events.add("error " + err); }
        public void onAdSkip() { events.add("skip"); }
        public void onReward() { events.add("reward"); }
        public void onVideoComplete() { events.add("complete"); }
    }

    @Before
    public void setUp() throws Exception {
        server = SdkTestHelper.init();
        // Clearing the shared server's hits means awaitTracking's exact count of one refers to one
        // hit from this test.
        server.hits.clear();
        // Sets the SDK's context field to this test's Application, the one whose started
        // activities start() reads.
        StubAds.setSdkField("context", RuntimeEnvironment.getApplication());
    }

    /**
     * Loads the ad's AdInfo, caches its material with a callback that overrides nothing, waits for
     * the creative file, and points its web template at the stub server's template page.
     */
    private AdInfo adFor(AdRequest request) throws Exception {
        AdInfo adInfo = StubAds.load(request);
        adInfo.cacheAd(new AdInfo.SimpleCacheMaterialCallback() { });
        StubAds.await(adInfo::isCreativeFileExists);
        adInfo.setWebTemplateUrl(server.baseUrl() + "files/template.html");
        return adInfo;
    }

    private <T extends Activity> ActivityController<T> start(Class<T> clazz) {
        Application app = RuntimeEnvironment.getApplication();
        // Takes the intent show() just started, which has to exist, and retargets it to clazz;
        // setup then drives the new activity from create to visible.
        Intent intent = shadowOf(app).getNextStartedActivity().setClass(app, clazz);
        return Robolectric.buildActivity(clazz, intent).setup();
    }

    private void close(ActivityController<? extends Activity> controller) throws Exception {
        controller.get().findViewById(R.id.klevin_ad_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        // Robolectric does not take a finishing activity through its later lifecycle, so the test
        // drives pause, stop and destroy itself.
        controller.pause().stop().destroy();
    }

    private void awaitTracking(String... types) throws Exception {
        for (String type : types) {
            // Exactly one hit per type is required, so a repeated report does not satisfy the
            // wait.
            StubAds.await(() -> server.hits("/track/" + type).size() == 1);
        }
    }

    private String render(InterstitialWebAdActivity activity) throws Exception {
        final WebView webView = (WebView) activity.adWebView.getWebView();
        // Robolectric's WebView loads nothing, so the test waits until the screen loads its HTML
        // as a data URL and then reports the page finished itself.
        StubAds.await(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith("data:text/html"));
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // Only the text after the first comma of the data URL is decoded, from Base64 to UTF-8
        // HTML.
        return new String(Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT), "UTF-8");
    }

    private void sendEvent(InterstitialWebAdActivity activity, String type) {
        // The message's data is itself a JSON string, so its quotes are escaped: type ad_click
        // becomes {"handlerName":"klevin_events","data":"{\"type\":\"ad_click\"}"}.
        activity.adWebView.getJsBridge().handleMessage("{\"handlerName\":\"klevin_events\",\"data\":"
                + "\"{\\\"type\\\":\\\"" + type + "\\\"}\"}");
        // Idles the main looper so that work the bridge posted runs before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void imageScreenReportsShowClickCloseAndTracks() throws Exception {
        InterstitialAdRequest request = new InterstitialAdRequest.Builder().setPosId(30001).build();
        InterstitialAdImpl ad = new InterstitialAdImpl(request, adFor(request));
        ad.setListener(new Recorder());
        ad.show();
        ActivityController<InterstitialAdActivity> controller = start(InterstitialAdActivity.class);
        controller.get().findViewById(R.id.klevin_ad_image).performClick();
        close(controller);
        assertEquals(Arrays.asList("show", "click", "closed"), events);
        // Closing clears the listener that show recorded.
        assertNull(InterstitialAdImpl.getLastShownListener());
        awaitTracking("show", "click", "close");
    }

    @Test
    public void webScreenRendersTemplateAndHandlesItsEvents() throws Exception {
        InterstitialAdRequest request = new InterstitialAdRequest.Builder().setPosId(30001).build();
        InterstitialAdImpl ad = new InterstitialAdImpl(request, adFor(request));
        ad.setListener(new Recorder());
        ad.show();
        ActivityController<InterstitialWebAdActivity> controller = start(InterstitialWebAdActivity.class);
        InterstitialWebAdActivity activity = controller.get();
        // The rendered HTML has to carry a head script that sets window.templateParams.
        assertTrue(render(activity).contains("<head><script>window.templateParams = {"));
        sendEvent(activity, "ad_click");
        sendEvent(activity, "ad_close");
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("show", "click", "closed"), events);
        assertNull(InterstitialAdImpl.getLastShownListener());
        awaitTracking("show", "click", "close");
    }

    @Test
    public void rewardScreenPlaysVideoRewardsAndCompletes() throws Exception {
        RewardAdRequest request = new RewardAdRequest.Builder().setPosId(30002).setRewardTime(1).build();
        AdInfo adInfo = adFor(request);
        // Robolectric's media player is told that the creative plays for 4000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(adInfo.getCreativeLocalFile()),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        RewardAdImpl ad = new RewardAdImpl(request, adInfo);
        ad.setListener(new Recorder());
        ad.show();
        ActivityController<RewardAdActivity> controller = start(RewardAdActivity.class);
        // At 2100 ms the reward has fired but completion has not, since 2100 is short of the 4000
        // ms video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(Arrays.asList("show", "reward"), events);
        // The total of 4600 ms passes the 4000 ms length, so the video completes before the click
        // on the container's first child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        controller.get().container.getChildAt(0).performClick();
        close(controller);
        assertEquals(Arrays.asList("show", "reward", "complete", "click", "closed"), events);
        assertNull(RewardAdImpl.getLastShownListener());
        awaitTracking("show", "click", "close");
        // At least two play tracking hits are required, not exactly one.
        StubAds.await(() -> server.hits("/track/play").size() >= 2);
    }

    @Test
    public void interactiveScreenSkipsBeforeReward() throws Exception {
        RewardAdRequest request = new RewardAdRequest.Builder().setPosId(30003).build();
        RewardAdImpl ad = new RewardAdImpl(request, adFor(request));
        ad.setListener(new Recorder());
        ad.show();
        ActivityController<InteractiveActivity> controller = start(InteractiveActivity.class);
        render(controller.get());
        close(controller);
        // The screen is closed before any reward, so a skip is reported between show and closed.
        assertEquals(Arrays.asList("show", "skip", "closed"), events);
        assertNull(RewardAdImpl.getLastShownListener());
        awaitTracking("show", "skip", "close");
    }

    /** Shows the app-download ad (30005), its APK not downloaded, with an AppDownloadListener that records too. */
    private Intent showDownloadAd() throws Exception {
        // Deletes any download record for game.apk and waits until it is gone, so the ad starts
        // with no APK.
        DownloadManager manager = ServiceRouter.getInstance().getService(DownloadManager.class);
        manager.delete("game.apk");
        StubAds.await(() -> manager.getDownloadInfo("game.apk") == null);
        InterstitialAdRequest request = new InterstitialAdRequest.Builder().setPosId(30005).build();
        InterstitialAdImpl ad = new InterstitialAdImpl(request, adFor(request));
        ad.setListener(new Recorder());
        // The proxy records the name of every AppDownloadListener method that is called.
        ad.setDownloadListener((AppDownloadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{AppDownloadListener.class}, (proxy, method, args) -> events.add(method.getName())));
        ad.show();
        // Returns the started intent; callers build the screen from it themselves, a second time
        // for a second page.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private long downloadStarts() {
        // Counts only the download tracking hits for the start of an APK download in the
        // ad_download scene.
        return server.hits("/track/download").stream()
                .filter(hit -> hit.query.contains("type=ad_apk_download_start&scene=ad_download")).count();
    }

    @Test
    public void webScreenTellsTheAppAndThePageOfTheDownloadItsClickStarts() throws Exception {
        Intent intent = showDownloadAd();
        InterstitialWebAdActivity first = Robolectric.buildActivity(InterstitialWebAdActivity.class, intent).setup().get();
        render(first);
        sendEvent(first, "ad_click");
        // The click starts the download; onDownloadStart has to come before onDownloadActive, and
        // exactly one start is tracked.
        StubAds.await(() -> events.contains("onDownloadFinished"));
        assertTrue(events.indexOf("onDownloadStart") < events.indexOf("onDownloadActive"));
        StubAds.await(() -> downloadStarts() == 1);

        // a page opened once the APK is there is told so when it has loaded
        InterstitialWebAdActivity second = Robolectric.buildActivity(InterstitialWebAdActivity.class, intent).setup().get();
        render(second);
        WebView page = (WebView) second.adWebView.getWebView();
        // The page learns of the finished download through evaluated JavaScript that mentions
        // download_complete.
        StubAds.await(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("download_complete"));

        // the SDK's receiver was registered on the Application of its first init
        new DownloadActionReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.demogame")));
        // The package-added broadcast sent just before, for the game's package, leads to
        // onInstalled.
        StubAds.await(() -> events.contains("onInstalled"));
    }

    @Test
    public void imageScreenClickTracksTheDownloadStartOnce() throws Exception {
        ActivityController<InterstitialAdActivity> controller =
                Robolectric.buildActivity(InterstitialAdActivity.class, showDownloadAd()).setup();
        controller.get().findViewById(R.id.klevin_ad_image).performClick();
        StubAds.await(() -> events.contains("onDownloadFinished"));
        close(controller);
        // Closing after the download has finished still leaves exactly one tracked start.
        assertEquals(1, downloadStarts());
    }
}
