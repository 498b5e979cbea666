package com.tencent.klevin.ad.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.klevin.SdkTestHelper;
import com.tencent.klevin.ads.ad.RewardAdRequest;
import com.tencent.klevin.ads.view.InteractiveActivity;
import com.tencent.klevin.ads.view.RewardAdActivity;
import com.tencent.klevin.loader.StubAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RewardAdImplTest {

    @Before
    public void setUp() throws Exception {
        SdkTestHelper.init();
        StubAds.sdkConfig("{}");
        StubAds.useCurrentApplication();
    }

    private Intent show(long posId) throws Exception {
        RewardAdRequest request = new RewardAdRequest.Builder().setPosId(posId).setRewardTime(15).setAutoMute(true).build();
        new RewardAdImpl(request, StubAds.load(request)).show();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showsTheVideoScreen() throws Exception {
        Intent intent = show(30002);
        assertEquals(RewardAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(15, intent.getIntExtra("adRewardDuration", 0));
        assertEquals(true, intent.getBooleanExtra("autoMute", false));
    }

    @Test
    public void showsTheInteractiveScreenForCode10005() throws Exception {
        assertEquals(InteractiveActivity.class.getName(), show(30003).getComponent().getClassName());
    }
}
