/*
 * Checks how SystemWebView's scheme bridge intercepts URLs. A klevinbridge URL is split into
 * namespace, handler, action and JSON params taken from the q query, and passed to the handler
 * registered under that name. URLs with other schemes are not intercepted.
 */
package com.tencent.klevin.webview.bridge.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.klevin.webview.bridge.view.SystemWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SchemeBridgeTest {

    @Test
    public void requestUrlReachesItsHandlerWithParams_malformedQIsRejected() {
        SystemWebView view = new SystemWebView(RuntimeEnvironment.getApplication());
        final List<SchemeRequest> requests = new ArrayList<>();
        view.getSchemeBridge().registerHandler("share", (webView, request) -> requests.add(request));
        WebView web = (WebView) view.getView();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The path ad/share/open gives namespace ad, handler share and action open. The q
        // parameter holds URL-encoded JSON whose id 7 the handler must see.
        assertTrue(client.shouldOverrideUrlLoading(web, "klevinbridge://bridge/ad/share/open?q=" + Uri.encode("{\"id\":7}")));
        assertEquals(1, requests.size());
        assertEquals("ad", requests.get(0).getNamespace());
        assertEquals("open", requests.get(0).getActionName());
        assertEquals(7, requests.get(0).getParams().optInt("id"));

        // Malformed JSON in q is still consumed (true), but the handler is not called, so the
        // count stays at 1.
        assertTrue(client.shouldOverrideUrlLoading(web, "klevinbridge://bridge/ad/share/open?q=" + Uri.encode("{bad")));
        assertEquals(1, requests.size());
        // An http URL returns false, so the WebView loads it normally.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/ad/share/open"));
    }
}
