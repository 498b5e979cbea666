/*
 * Tests RewardVideoPage's reward flow against a local stub server: showing an ad, posting the
 * reward report to the api path, and calling into the game through Cocos2dxJavascriptJavaBridge.
 * It also checks the isShowAd guard around showing. RewardVideoPage keeps its URLs, device id, IP,
 * channels and eCPM in static fields. setUp therefore points the URLs at a fresh server and resets
 * isShowAd, mECPM and the recorded scripts before each test. Some work runs off the test thread,
 * so tests poll with waitFor, while main-looper work runs through idle.
 */
package org.cocos2dx.javascript.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.GameEndpoints;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoPageTest {
    private StubServer server;
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and baseUrl carries it into the static URLs below.
        server = StubServer.start(0);
        RewardVideoPage.mServerUrl = server.baseUrl() + "api/";
        RewardVideoPage.mIPUrl = server.baseUrl() + "checkip";
        BaseAdPage.isShowAd = false;
        RewardVideoPage.mECPM = "0";
        // The scripts list is static, so it is cleared to make each test see only its own calls
        // into the game.
        Cocos2dxJavascriptJavaBridge.scripts.clear();
        // setup takes the activity through its lifecycle before any test uses it.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void rewardVideoEndToEnd() throws Exception {
        RewardVideoPage.getDeviceId("device-1");
        RewardVideoPage.mIP = "10.1.2.3";
        AppActivity.showRewardVideo();
        // Idling the main looper runs the callbacks posted during load and show. The asserts below
        // depend on that having happened.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(BaseAdPage.isShowAd);
        // The eCPM reported here must reappear unchanged in the posted form below.
        assertEquals("1250.00", RewardVideoPage.getCSJEcpm());
        waitFor(() -> !server.hits("/api/reward/video").isEmpty()
                && !Cocos2dxJavascriptJavaBridge.scripts.isEmpty());
        Map<String, String> form = GameEndpoints.form(server.hits("/api/reward/video").get(0));
        assertEquals("device-1", form.get("imei"));
        // The form sent after a verified reward carries status 1, while the sendPost test below
        // passes 0.
        assertEquals("1", form.get("status"));
        assertEquals("1250.00", form.get("ecpm"));
        assertEquals("10.1.2.3", form.get("ip"));
        // Exactly one script must reach the game, and it must be queued for the GL thread.
        assertEquals("[GLThread: sdk.watchVideoCallBack()]", Cocos2dxJavascriptJavaBridge.scripts.toString());
    }

    @Test
    public void aRewardThatFailedVerificationIsNeitherReportedNorGranted() throws Exception {
        BaseAdPage.isShowAd = true;
        // A failed verification must clear isShowAd and send nothing. The half-second sleep gives
        // any post time to show up before the emptiness checks.
        new RewardVideoPage().onRewardArrived(false, 0, new Bundle());
        assertFalse(BaseAdPage.isShowAd);
        Thread.sleep(500);
        assertTrue(server.hits("/api/").isEmpty());
        assertTrue(Cocos2dxJavascriptJavaBridge.scripts.isEmpty());
    }

    @Test
    public void loadErrorShowsToastAndResetsShowAd() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the load fails. The page must then show a toast with the error
        // code and message and clear isShowAd.
        shadowOf(cm).setActiveNetworkInfo(null);
        new RewardVideoPage().showAd(activity);
        // showAd sets isShowAd at once, but the failure only lands after the looper is idled.
        assertTrue(BaseAdPage.isShowAd);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(BaseAdPage.isShowAd);
        assertEquals("errCode: -2, errMsg: network unavailable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondShowAdWhileOneShowsDoesNothing() throws Exception {
        RewardVideoPage first = new RewardVideoPage();
        RewardVideoPage second = new RewardVideoPage();
        first.showAd(activity);
        second.showAd(activity);

        // The second call sees isShowAd already set and returns without creating a loader.
        assertNull(second.adLoader);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !server.hits("/api/").isEmpty());
        // Exactly one report reaches the server, the one from the first page.
        assertEquals(1, server.hits("/api/").size());
    }

    @Test
    public void getChannelInfoReadsPackageAndDefaults() throws Exception {
        // getChannelInfo reads the channel JSON from the comment of the zip at the application's
        // sourceDir.
        installApkWithComment("{\"channel\":\"store\",\"firstchannel\":\"10\",\"subchannel\":\"20\"}");
        RewardVideoPage.getChannelInfo();
        assertEquals("10", RewardVideoPage.mFirstchannel);
        assertEquals("20", RewardVideoPage.mSubchannel);

        installApkWithComment("{\"channel\":\"store\"}");
        RewardVideoPage.getChannelInfo();
        // Without firstchannel and subchannel in the JSON, the defaults 1 and 2 apply.
        assertEquals("1", RewardVideoPage.mFirstchannel);
        assertEquals("2", RewardVideoPage.mSubchannel);
    }

    @Test
    public void ipFetchKeepsTheEchoedAddress() throws Exception {
        RewardVideoPage.mIP = "";
        RewardVideoPage.getIPThred();
        waitFor(() -> !RewardVideoPage.mIP.isEmpty());
        // The stub checkip endpoint echoes the caller's address, which is loopback here.
        assertEquals("127.0.0.1", RewardVideoPage.mIP);
        assertEquals(1, server.hits("/checkip").size());
    }

    @Test
    public void sendPostPostsFormAndQuery() throws Exception {
        RewardVideoPage.getDeviceId("device-2");
        RewardVideoPage.mIP = "10.0.0.9";
        RewardVideoPage.mFirstchannel = "11";
        RewardVideoPage.mSubchannel = "22";
        RewardVideoPage.sendPost("0");
        waitFor(() -> !server.hits("/api/").isEmpty());

        StubServer.Hit hit = server.hits("/api/").get(0);
        assertEquals("POST /api/reward/video", hit.method + " " + hit.path);
        // The same fields appear in the query string. The form body carries them too and also adds
        // platform, adv_type and ecpm, where ecpm is the 0 set in setUp.
        assertEquals("imei=device-2&first_channel=11&sub_channel=22&first_app=Game&brand=" + android.os.Build.MANUFACTURER
                + "&model=" + android.os.Build.MODEL + "&status=0&ip=10.0.0.9", hit.query);
        assertEquals("{imei=device-2, first_channel=11, sub_channel=22, first_app=Game, brand=" + android.os.Build.MANUFACTURER
                + ", model=" + android.os.Build.MODEL + ", status=0, ip=10.0.0.9, platform=CSJ, adv_type=Reward, ecpm=0}",
                GameEndpoints.form(hit).toString());
    }

    /**
     * Writes a one-entry zip whose archive comment is the given JSON. It then points sourceDir at
     * that zip, so getChannelInfo reads it as the installed APK.
     */
    private void installApkWithComment(String comment) throws Exception {
        File apk = File.createTempFile("app", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            out.setComment(comment);
        }
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
    }

    /**
     * Checks the condition every 20 ms for up to 10 s of real time and fails with "timed out" once
     * the deadline passes.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
