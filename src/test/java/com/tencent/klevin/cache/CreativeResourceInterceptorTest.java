/*
 * Checks that a CreativeResourceInterceptor built for an ad answers a WebView request with the
 * ad's cached creative file, and only for the exact creative URL. The ad is loaded through StubAds
 * and its local file deleted, so the interceptor has nothing to serve at first. cacheAd then
 * downloads the file, and the same interceptor is queried again.
 */
package com.tencent.klevin.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.WebResourceResponse;

import com.tencent.klevin.SdkTestHelper;
import com.tencent.klevin.ads.ad.InterstitialAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.loader.StubAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CreativeResourceInterceptorTest {

    @Test
    public void servesTheCachedCreativeFileForItsUrlOnly() throws Exception {
        SdkTestHelper.init();
        AdInfo adInfo = StubAds.load(new InterstitialAdRequest.Builder().setPosId(30001).build());
        // Deleting first keeps the null check below from depending on a file left by an earlier
        // test.
        new File(adInfo.getCreativeLocalFile()).delete();
        CreativeResourceInterceptor interceptor = new CreativeResourceInterceptor(adInfo);
        assertNull(interceptor.shouldInterceptRequest(adInfo.getCreativeUrl()));

        // A one-element array lets the anonymous callback set a flag that the waiting lambda can
        // read, because captured locals must be effectively final.
        final boolean[] cached = new boolean[1];
        adInfo.cacheAd(new AdInfo.SimpleCacheMaterialCallback() {
            @Override
            public void onCached(AdInfo ad) {
                cached[0] = true;
            }
        });
        StubAds.await(() -> cached[0]);
        WebResourceResponse response = interceptor.shouldInterceptRequest(adInfo.getCreativeUrl());
        assertEquals("image/png", response.getMimeType());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/creative.png")), StubServer.readAll(response.getData()));
        // The added query string makes the URL differ from the creative URL, so no response is
        // expected.
        assertNull(interceptor.shouldInterceptRequest(adInfo.getCreativeUrl() + "?other"));
    }
}
