/*
 * Tests SystemWebView's JavaScript bridge in both directions. Messages posted from the page
 * through the JavascriptInterface are routed by handlerName to registered Java handlers, and their
 * callback answers are evaluated back in the page. Messages sent from Java wait until
 * onPageFinished and then go out. ShadowWebView records the last evaluated script, and each
 * assertion compares it with an expected call to KlevinJavascriptBridge._handleMessageFromJava.
 */
package com.tencent.klevin.webview.bridge.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.tencent.klevin.webview.bridge.view.SystemWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    /**
     * Expected shape of the scripts the bridge evaluates; %s is the JSON message.
     */
    private static final String TO_PAGE = "KlevinJavascriptBridge._handleMessageFromJava(%s)";
    private SystemWebView view;
    private ShadowWebView web;

    @Before
    public void setUp() {
        view = new SystemWebView(RuntimeEnvironment.getApplication());
        web = shadowOf((WebView) view.getView());
    }

    /**
     * Calls the registered JsInterface directly, as the page's own postMessage call would.
     */
    private void fromPage(String json) {
        ((BaseWebView.JsInterface) web.getJavascriptInterface(BaseWebView.JS_INTERFACE_NAME)).postMessage(json);
    }

    @Test
    public void registeredHandlerAnswersThroughCallback_unknownHandlerDrops() {
        final Object[] got = new Object[1];
        view.getJsBridge().registerHandler("echo", (bridge, message, webView, callback) -> {
            got[0] = message.data;
            callback.respond("pong");
        });
        fromPage("{\"handlerName\":\"nope\",\"data\":\"x\",\"callbackId\":\"js_cb_1\"}");
        // A message for an unknown handler name is dropped, and no script is evaluated at all, not
        // even an empty response.
        assertNull(web.getLastEvaluatedJavascript());

        fromPage("{\"handlerName\":\"echo\",\"data\":\"ping\",\"callbackId\":\"js_cb_2\"}");
        assertEquals("ping", got[0]);
        // The handler's respond value comes back with the page's callbackId as its responseId.
        assertEquals(String.format(TO_PAGE, "{\"responseId\":\"js_cb_2\",\"responseData\":\"pong\"}"),
                web.getLastEvaluatedJavascript());
    }

    @Test
    public void javaMessagesQueueUntilPageFinishedThenGoAtOnce() {
        final Object[] reply = new Object[1];
        view.getJsBridge().sendMessage("status", "a", data -> reply[0] = data);
        // Before onPageFinished the message is held, so nothing has been evaluated yet.
        assertNull(web.getLastEvaluatedJavascript());

        web.getWebViewClient().onPageFinished((WebView) view.getView(), "http://127.0.0.1/ad.html");
        // The first Java callback id is java_cb_1, which the page uses as responseId when it
        // answers.
        assertEquals(String.format(TO_PAGE, "{\"callbackId\":\"java_cb_1\",\"data\":\"a\",\"handlerName\":\"status\"}"),
                web.getLastEvaluatedJavascript());

        view.getJsBridge().sendEvent("later");
        // After the page has finished loading, sendEvent goes out at once and carries only the
        // handler name.
        assertEquals(String.format(TO_PAGE, "{\"handlerName\":\"later\"}"), web.getLastEvaluatedJavascript());

        // The page's answer with responseId java_cb_1 is matched to the callback that was given to
        // sendMessage.
        fromPage("{\"responseId\":\"java_cb_1\",\"responseData\":\"ok\"}");
        assertEquals("ok", reply[0]);
    }
}
