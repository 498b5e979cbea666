package com.tencent.klevin.ads.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.protobuf.nano.MessageNano;
import com.tencent.klevin.KlevinConfig;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.ads.ad.NativeAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.core.db.ReportRecord;
import com.tencent.klevin.e.report.LogQueue;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeImageAdTest {
    private StubServer server;
    private AdInfo adInfo;
    private NativeImageAd ad;
    private final int[] shows = new int[1];
    private final int[] clicks = new int[1];
    private final NativeAd.AdInteractionListener listener = new NativeAd.AdInteractionListener() {
        @Override
        public void onAdShow(NativeAd nativeAd) {
            shows[0]++;
        }

        @Override
        public void onAdClick(NativeAd nativeAd, View view) {
            clicks[0]++;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        KlevinSdk.getInstance().init(RuntimeEnvironment.getApplication(),
                new KlevinConfig.Builder().appId("10000").serverUrl(server.baseUrl()).build());
        Sspservice.Position position = new Sspservice.Position();
        position.posId = 30004;
        position.adCount = 1;
        Sspservice.SspRequestComp request = new Sspservice.SspRequestComp();
        request.requestId = "req-native";
        request.app = new Sspservice.App();
        request.app.appId = 10000;
        request.position = new Sspservice.Position[]{position};
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "v2/ssp/get_ads_comp").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(MessageNano.toByteArray(request));
        Sspservice.SspResponseComp response = Sspservice.SspResponseComp.parseFrom(StubServer.readAll(connection.getInputStream()));
        adInfo = new AdInfo(response.requestId, 30004, response.posAd[0].ad[0]);
        assertTrue(adInfo.parse());
        new File(adInfo.getCreativeLocalFile()).delete();
        ad = new NativeImageAd(new NativeAdRequest.Builder().setPosId(30004).build(), adInfo);
    }

    @After
    public void tearDown() {
        ad.destroy();
        server.stop();
    }

    private View attach(View adView) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        root.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        activity.setContentView(root);
        return root;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        boolean met = condition.call();
        for (int i = 0; i < 500 && !met; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.call();
        }
        assertTrue(met);
    }

    private static ImageView imageOf(View adView) {
        return (ImageView) ((ViewGroup) adView).getChildAt(1);
    }

    private static boolean pollerPending() {
        shadowOf(Looper.getMainLooper()).idle();
        return !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
    }

    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void showsLocalImageReportsExposureOnceClicksSkipsAndDestroys() throws Exception {
        final boolean[] cached = new boolean[1];
        adInfo.cacheAd(new AdInfo.SimpleCacheMaterialCallback() {
            @Override
            public void onCached(AdInfo info) {
                cached[0] = true;
            }
        });
        await(() -> cached[0]);
        int fileHits = server.hits("/files/").size();
        final View adView = ad.getAdView();
        View root = attach(adView);
        ad.registerAdInteractionViews(root, Collections.singletonList(adView), listener);
        await(() -> imageOf(adView).getDrawable() != null);
        assertEquals(fileHits, server.hits("/files/").size());

        advance(2000);
        assertEquals(1, shows[0]);
        assertTrue(adInfo.isPresent());
        await(() -> server.hits("/track/show").size() == 1);

        adView.performClick();
        assertEquals(1, clicks[0]);
        await(() -> server.hits("/track/click").size() == 1);
        ad.trackSkipEvent();
        await(() -> server.hits("/track/skip").size() == 1);
        assertEquals("pos=30004&type=1", server.hits("/track/skip").get(0).query);

        assertTrue(pollerPending());
        ad.destroy();
        assertTrue(!pollerPending());
        assertEquals(1, server.hits("/track/show").size());
    }

    @Test
    public void waitsForPathThenLoadsFromUrlWhenFileIsAbsent() throws Exception {
        ad.setLocalFilePath(null);
        final View adView = ad.getAdView();
        attach(adView);
        advance(500);
        assertNull(imageOf(adView).getDrawable());
        assertEquals(0, server.hits("/files/native.png").size());

        ad.setLocalFilePath(adInfo.getCreativeLocalFile());
        await(() -> imageOf(adView).getDrawable() != null);
        assertEquals(1, server.hits("/files/native.png").size());
    }

    @Test
    public void failedImageStopsPollingAndLogsShowPicError() throws Exception {
        File file = new File(adInfo.getCreativeLocalFile());
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write("not an image".getBytes("UTF-8"));
        }
        LogQueue.drain();
        ad.setLocalFilePath(null);
        View adView = ad.getAdView();
        ad.registerAdInteractionViews(attach(adView), Collections.singletonList(adView), listener);
        ad.setLocalFilePath(file.getPath());
        await(() -> {
            for (ReportRecord record : LogQueue.drain()) {
                if ("show_pic_error".equals(record.getMsgItem().cmd)) {
                    return true;
                }
            }
            return false;
        });
        advance(1000);
        assertEquals(0, shows[0]);
    }
}
