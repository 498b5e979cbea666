/*
 * Tests a native image ad for position 30004, which setUp loads fresh and waits for until its
 * image file is cached. Tests attach the ad view to a Robolectric activity and move the main
 * looper's clock to run the ad's delayed work. They then count listener calls and stub server hits
 * for exposure, click and skip tracking, loading from the URL when no file exists, and a file that
 * is not an image.
 */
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

import com.tencent.klevin.SdkTestHelper;
import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.ads.ad.NativeAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.core.db.ReportRecord;
import com.tencent.klevin.e.report.LogQueue;
import com.tencent.klevin.loader.StubAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Native graphics mode lets Bitmap decoding work on the real bytes of the cached file.
 */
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
        server = SdkTestHelper.init();
        StubAds.useCurrentApplication();
        final List<NativeAd> loaded = new ArrayList<>();
        NativeAd.load(new NativeAdRequest.Builder().setPosId(30004).build(), new NativeAd.NativeAdLoadListener() {
            @Override
            public void onAdLoaded(List<NativeAd> ads) {
                loaded.addAll(ads);
            }

            @Override
            public void onAdLoadError(int err, String msg) {
            }
        });
        await(() -> !loaded.isEmpty());
        ad = (NativeImageAd) loaded.get(0);
        adInfo = ad.adInfo;
        // the loader caches the image, then hands its file to the ad
        await(() -> new File(adInfo.getCreativeLocalFile()).exists());
        // Clears the hits made while loading, so the tests count only their own requests.
        server.hits.clear();
    }

    @After
    public void tearDown() {
        ad.destroy();
    }

    /** The ad's view, 100 x 100, in a window that shows visibleHeight of it; gives the window's content. */
    private View attach(View adView, int visibleHeight) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        root.addView(adView, 100, 100);
        // With visibleHeight 16 the window shows 16 of the view's 100 rows, a 16% share; the root
        // is returned so a test can resize it.
        activity.setContentView(root, new ViewGroup.LayoutParams(100, visibleHeight));
        return root;
    }

    /**
     * Checks once, then runs up to 500 rounds of a 10 ms sleep, giving other threads time, and a
     * main-looper idle, which runs posted work without moving the clock; that is about 5 s before
     * the assertion fails.
     */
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
        // The image is expected to be the ad view's second child.
        return (ImageView) ((ViewGroup) adView).getChildAt(1);
    }

    /**
     * Runs all due work first; after that, a non-zero next scheduled time means a delayed task is
     * still queued.
     */
    private static boolean pollerPending() {
        shadowOf(Looper.getMainLooper()).idle();
        return !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
    }

    private void advance(long ms) {
        // idleFor moves the looper clock forward by ms and runs the delayed tasks that fall due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void showsCachedImageReportsExposureOnceClicksSkipsAndDestroys() throws Exception {
        final View adView = ad.getAdView();
        attach(adView, 100);
        ad.registerAdInteractionViews(adView, Collections.singletonList(adView), listener);
        await(() -> imageOf(adView).getDrawable() != null);
        // No file request was made, because the image came from the cached file.
        assertTrue(server.hits("/files/").isEmpty());

        // Two seconds of clock time is enough for the exposure check: show fires once and adInfo
        // reports itself present.
        advance(2000);
        assertEquals(1, shows[0]);
        assertTrue(adInfo.isPresent());
        await(() -> server.hits("/track/show").size() == 1);

        adView.performClick();
        assertEquals(1, clicks[0]);
        await(() -> server.hits("/track/click").size() == 1);
        ad.trackSkipEvent();
        await(() -> server.hits("/track/skip").size() == 1);
        // Skip tracking carries position 30004 and type 1 in its query.
        assertEquals("pos=30004&type=1", server.hits("/track/skip").get(0).query);

        assertTrue(pollerPending());
        ad.destroy();
        // destroy removes the queued delayed work, and no second show was reported while that work
        // ran.
        assertTrue(!pollerPending());
        assertEquals(1, server.hits("/track/show").size());
    }

    @Test
    public void exposureWaitsForTheConfiguredShareOnScreen() throws Exception {
        View adView = ad.getAdView();
        // At 16% visible there is no exposure after 2 s; after resizing to 50% one follows, so the
        // required share is above 16% and at most 50%.
        View root = attach(adView, 16);
        ad.registerAdInteractionViews(adView, Collections.singletonList(adView), listener);
        advance(2000);
        assertEquals(0, shows[0]);
        root.setLayoutParams(new FrameLayout.LayoutParams(100, 50));
        advance(2000);
        assertEquals(1, shows[0]);
    }

    /** Another ad of the loaded AdInfo: the loader hands nothing to it. */
    private NativeImageAd unloaded() {
        // Same AdInfo, but nothing hands this ad its file path, so the tests set it themselves.
        return new NativeImageAd(new NativeAdRequest.Builder().setPosId(30004).build(), adInfo);
    }

    @Test
    public void waitsForPathThenLoadsFromUrlWhenFileIsAbsent() throws Exception {
        assertTrue(new File(adInfo.getCreativeLocalFile()).delete());
        ad = unloaded();
        ad.setLocalFilePath(null);
        final View adView = ad.getAdView();
        attach(adView, 100);
        // With no path set, half a second passes with no image and no request to the URL.
        advance(500);
        assertNull(imageOf(adView).getDrawable());
        assertEquals(0, server.hits("/files/native.png").size());

        // Setting the path, whose file was deleted, makes the ad fetch the image from its URL
        // exactly once.
        ad.setLocalFilePath(adInfo.getCreativeLocalFile());
        await(() -> imageOf(adView).getDrawable() != null);
        assertEquals(1, server.hits("/files/native.png").size());
    }

    @Test
    public void failedImageStopsPollingAndLogsShowPicError() throws Exception {
        ad = unloaded();
        File file = new File(adInfo.getCreativeLocalFile());
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write("not an image".getBytes("UTF-8"));
        }
        // Drains earlier log records so the wait below sees only this test's records.
        LogQueue.drain();
        ad.setLocalFilePath(null);
        View adView = ad.getAdView();
        attach(adView, 100);
        ad.registerAdInteractionViews(adView, Collections.singletonList(adView), listener);
        ad.setLocalFilePath(file.getPath());
        await(() -> {
            for (ReportRecord record : LogQueue.drain()) {
                if ("show_pic_error".equals(record.getMsgItem().cmd)) {
                    return true;
                }
            }
            return false;
        });
        // After the decode failure, a further second of clock brings no exposure.
        advance(1000);
        assertEquals(0, shows[0]);
    }
}
