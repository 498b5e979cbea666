/*
 * Drives InterstitialAd for position 30001 against the shared stub server. Each test loads the ad,
 * then reads either the activity that show asked the Application to start or the error code the
 * listener received. The tests cover the image and web screens, refusals for an expired, already
 * shown or uncached ad, and win and loss notices, whose price is decoded back. SDK config flags
 * are reset to an empty object before and after each test.
 */
package com.tencent.klevin.ad.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.SdkTestHelper;
import com.tencent.klevin.ads.ad.InterstitialAd;
import com.tencent.klevin.ads.ad.InterstitialAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.view.InterstitialAdActivity;
import com.tencent.klevin.ads.view.InterstitialWebAdActivity;
import com.tencent.klevin.loader.StubAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdImplTest {
    private StubServer server;
    private InterstitialAd ad;
    /**
     * Null means no error has arrived yet; showError clears it before each show.
     */
    private Integer errorCode;
    private final InterstitialAd.InterstitialAdListener listener = new InterstitialAd.InterstitialAdListener() {
        public void onAdShow() {
        }

        public void onAdClick() {
        }

        public void onAdClosed() {
        }

        public void onAdError(int err, String msg) {
            errorCode = err;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = SdkTestHelper.init();
        StubAds.sdkConfig("{}");
        StubAds.useCurrentApplication();
    }

    @After
    public void tearDown() {
        StubAds.sdkConfig("{}");
    }

    /**
     * A one-element array carries the ad out of the listener, since the anonymous class can only
     * capture effectively final locals; a load error is ignored here.
     */
    private InterstitialAd load(long posId) throws Exception {
        final InterstitialAd[] loaded = new InterstitialAd[1];
        InterstitialAd.load(new InterstitialAdRequest.Builder().setPosId(posId).build(),
                new InterstitialAd.InterstitialAdLoadListener() {
                    public void onAdLoaded(InterstitialAd ad) {
                        loaded[0] = ad;
                    }

                    public void onAdLoadError(int err, String msg) {
                    }
                });
        StubAds.await(() -> loaded[0] != null);
        loaded[0].setListener(listener);
        return loaded[0];
    }

    private Intent show() throws Exception {
        ad.show();
        StubAds.await(() -> true);
        // Robolectric's getNextStartedActivity removes the intent it returns and gives null when
        // nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private int showError() throws Exception {
        errorCode = null;
        ad.show();
        StubAds.await(() -> errorCode != null);
        return errorCode;
    }

    @Test
    public void showsTheCachedImageScreen() throws Exception {
        ad = load(30001);
        Intent intent = show();
        assertEquals(InterstitialAdActivity.class.getName(), intent.getComponent().getClassName());
        AdInfo adInfo = intent.getParcelableExtra("adInfo");
        assertEquals("cr-30001", adInfo.getCreativeId());
        // show records the listener set in load as the last shown one.
        assertSame(listener, InterstitialAdImpl.getLastShownListener());
    }

    @Test
    public void showsTheWebScreenWhenEnabled() throws Exception {
        StubAds.sdkConfig("{\"interstitial_web_enable\":1}");
        ad = load(30001);
        assertEquals(InterstitialWebAdActivity.class.getName(), show().getComponent().getClassName());
    }

    @Test
    public void refusesExpiredShownOrMissingCreative() throws Exception {
        ad = load(30001);
        // This is set after load, so the ad that is already loaded is judged expired when it is
        // shown.
        StubAds.sdkConfig("{\"ad_expire_time\":-1}");
        assertEquals(ErrorCode.AD_EXPIRE_ERROR.code, showError());
        StubAds.sdkConfig("{}");
        assertNotNull(show());
        // A second show of the same ad is refused.
        assertEquals(ErrorCode.AD_IMP_REPEAT.code, showError());

        ad = load(30001);
        // Empties the material cache under the data directory so the fresh ad's creative file is
        // gone; listFiles returns null if that directory does not exist.
        for (File file : new File(KlevinSdk.getInstance().getDataDir(), "material").listFiles()) {
            file.delete();
        }
        assertEquals(ErrorCode.AD_FILE_NOT_EXIST.code, showError());
        // The successful show's intent was already taken, so null means the refused shows started
        // no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Waits until the path has more hits than before, then prefixes the last hit's query with "?"
     * so Uri can read its parameters; for example, code=1&price=X becomes ?code=1&price=X.
     */
    private Uri notice(String path, int before) throws Exception {
        StubAds.await(() -> server.hits(path).size() > before);
        List<StubServer.Hit> hits = server.hits(path);
        return Uri.parse("?" + hits.get(hits.size() - 1).query);
    }

    private String price(Uri notice) {
        // The price arrives URL-safe Base64 encoded and XORed with the request id's UTF-8 bytes,
        // with the key repeating; with a 3-byte key, data byte 4 uses key byte 1 because 4 % 3 =
        // 1.
        byte[] data = Base64.decode(notice.getQueryParameter("price"), Base64.URL_SAFE);
        byte[] key = ad.getRequestId().getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    @Test
    public void sendsWinAndLossNoticesWithTheirMacros() throws Exception {
        ad = load(30001);
        // Hits accumulate on the shared server across tests, so the count taken first lets notice
        // wait for this test's new hit.
        int wins = server.hits("/bid/win").size();
        ad.sendWinNotificationWithPrice(250);
        Uri win = notice("/bid/win", wins);
        assertEquals("1", win.getQueryParameter("code"));
        assertEquals("250", price(win));

        int losses = server.hits("/bid/loss").size();
        // Winner price 400, loss reason 2 and winner name other should come back as the price,
        // code and adn parameters.
        ad.sendLossNotificationWithWinnerPrice(400, 2, "other");
        Uri loss = notice("/bid/loss", losses);
        assertEquals("2", loss.getQueryParameter("code"));
        assertEquals("other", loss.getQueryParameter("adn"));
        assertEquals("400", price(loss));
    }
}
