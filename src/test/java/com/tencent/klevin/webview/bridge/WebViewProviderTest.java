/*
 * Checks that WebViewProvider builds a SystemWebView at once but gives null for an X5WebView until
 * QbSdk.initX5Environment has run, after which it builds one.
 */
package com.tencent.klevin.webview.bridge;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.klevin.webview.bridge.view.SystemWebView;
import com.tencent.klevin.webview.bridge.view.X5WebView;
import com.tencent.smtt.sdk.QbSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewProviderTest {

    @Test
    public void createsSystemView_andX5OnlyOnceItsCoreIsReady() {
        Context context = RuntimeEnvironment.getApplication();
        WebViewProvider provider = new WebViewProvider(context);
        assertTrue(provider.createSystemWebView() instanceof SystemWebView);
        assertNull(provider.createX5WebView());
        // Order matters: the null check above must run before this call prepares the X5 core.
        QbSdk.initX5Environment(context, null);
        assertTrue(provider.createX5WebView() instanceof X5WebView);
    }
}
