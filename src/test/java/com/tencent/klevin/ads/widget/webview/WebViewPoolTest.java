/*
 * Tests WebViewProvider with the pool switched on and off through a ConfigService registered in
 * the shared ServiceRouter, whose isEnabled returns true only for "webview_pool" when pooling is
 * wanted. With pooling on, the handed-out view's context is a MutableContextWrapper around the
 * caller's context, and release loads about:blank before destroying it. With pooling off, the view
 * uses the caller's context directly and is destroyed without loading anything.
 */
package com.tencent.klevin.ads.widget.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.MutableContextWrapper;
import android.os.Looper;
import android.webkit.WebView;

import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.config.AdConfigService;
import com.tencent.klevin.config.ConfigService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewPoolTest {
    /**
     * assertSame checks the obtained view's context against this exact instance.
     */
    private final Context activity = new ContextWrapper(RuntimeEnvironment.getApplication());

    private static void configure(final boolean pool) {
        ServiceRouter.getInstance().register(ConfigService.class, new AdConfigService() {
            @Override
            public boolean isEnabled(String key) {
                return pool && "webview_pool".equals(key);
            }

            @Override
            public String getString(String key) {
                return null;
            }
        });
        // The provider is configured again after the service is registered, so it reads the new
        // setting. Reversing the order would keep the old one.
        WebViewProvider.getInstance().configure(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // ServiceRouter is a shared singleton, so the default AdConfigService is put back to keep
        // the override from leaking into other tests.
        ServiceRouter.getInstance().register(ConfigService.class, new AdConfigService());
    }

    @Test
    public void poolOn_precreatedViewIsHandedOverAndClearedOnRelease_poolOff_plainView() {
        configure(true);
        // Idling runs any work configure posted to the main looper, so a precreated view is ready
        // before obtainWebView.
        shadowOf(Looper.getMainLooper()).idle();
        AdWebView pooled = WebViewProvider.getInstance().obtainWebView(activity);
        Context context = pooled.getWebView().getContext();
        assertTrue(context instanceof MutableContextWrapper);
        assertSame(activity, ((MutableContextWrapper) context).getBaseContext());
        WebViewProvider.getInstance().releaseWebView(pooled);
        ShadowWebView shadow = shadowOf((WebView) pooled.getWebView());
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        assertTrue(shadow.wasDestroyCalled());

        configure(false);
        AdWebView plain = WebViewProvider.getInstance().obtainWebView(activity);
        assertSame(activity, plain.getWebView().getContext());
        WebViewProvider.getInstance().releaseWebView(plain);
        // A null last URL shows the plain view was destroyed without being blanked first.
        assertNull(shadowOf((WebView) plain.getWebView()).getLastLoadedUrl());
        assertTrue(shadowOf((WebView) plain.getWebView()).wasDestroyCalled());
    }
}
