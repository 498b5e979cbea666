/*
 * Loads reward ads by position from the stub server and checks which activity show starts and with
 * which extras. It also checks the error that a position with no ad gets. Each load puts either
 * the ad or its Integer error code into one list and returns the first entry.
 */
package com.tencent.klevin.ad.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.klevin.SdkTestHelper;
import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.ad.RewardAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.view.InteractiveActivity;
import com.tencent.klevin.ads.view.RewardAdActivity;
import com.tencent.klevin.loader.StubAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RewardAdImplTest {
    private StubServer server;
    /**
     * JUnit makes a new instance for each test, so this list starts empty and each test's single
     * load reads its own first result.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = SdkTestHelper.init();
        StubAds.useCurrentApplication();
    }

    /** RewardAd.load: the ad it gives, or its error code */
    private Object load(long posId) throws Exception {
        RewardAd.load(new RewardAdRequest.Builder().setPosId(posId).setRewardTime(15).setAutoMute(true).build(),
                new RewardAd.RewardAdLoadListener() {
                    @Override
                    public void onAdLoaded(RewardAd ad) {
                        results.add(ad);
                    }

                    @Override
                    public void onAdLoadError(int err, String msg) {
                        results.add(err);
                    }
                });
        StubAds.await(() -> !results.isEmpty());
        return results.get(0);
    }

    private Intent show(long posId) throws Exception {
        ((RewardAd) load(posId)).show();
        // This is read straight after show with no waiting, so the activity has to be started
        // within show.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void loadsAndShowsTheVideoScreen() throws Exception {
        Intent intent = show(30002);
        assertEquals(RewardAdActivity.class.getName(), intent.getComponent().getClassName());
        // Both extras come from the request built in load: reward time 15 and auto-mute on.
        assertEquals(15, intent.getIntExtra("adRewardDuration", 0));
        assertEquals(true, intent.getBooleanExtra("autoMute", false));
    }

    @Test
    public void showsTheInteractiveScreenWithItsTemplateForCode10005() throws Exception {
        Intent intent = show(30003);
        assertEquals(InteractiveActivity.class.getName(), intent.getComponent().getClassName());
        // The template URL is the stub server's template page, as the remote config's template_url
        // gives it.
        assertEquals(server.baseUrl() + "files/template.html",
                ((AdInfo) intent.getParcelableExtra("adInfo")).getWebTemplateUrl());
    }

    @Test
    public void unknownPositionGivesLoadError() throws Exception {
        // load returns an Integer here, so this compares boxed values through assertEquals(Object,
        // Object).
        assertEquals(ErrorCode.AD_REQUEST_NOADRESPONSE.code, load(39999));
    }
}
