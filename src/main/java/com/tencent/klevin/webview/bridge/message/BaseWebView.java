/*
 * Serves as the base for bridge web views. The constructor creates a JsBridge and a SchemeBridge
 * bound to this view, and a subclass forwards its engine's client callbacks to the protected on*
 * hooks. URLs in the bridge scheme go to the SchemeBridge instead of loading, and resource
 * requests go to the optional interceptor. When a page finishes, the JsBridge's pending messages
 * are flushed before the view callback hears of it.
 */
package com.tencent.klevin.webview.bridge.message;

import android.view.View;
import android.webkit.JavascriptInterface;

import com.tencent.klevin.base.webview.IWebView;
import com.tencent.klevin.base.webview.interceptor.IResourceInterceptor;
import com.tencent.klevin.base.webview.interceptor.WebResourceResponse;
import com.tencent.klevin.webview.bridge.scheme.SchemeBridge;

/**
 * A bridge web view: the page reaches Java through the JavaScript interface named
 * JS_INTERFACE_NAME (message bridge) and through URLs of BRIDGE_SCHEME (scheme bridge). Subclasses
 * wrap one web view implementation and call the on* hooks from its client.
 */
public abstract class BaseWebView implements IWebView {

    public static final String JS_INTERFACE_NAME = "KlevinJavaBridge";
    public static final String BRIDGE_SCHEME = "klevinbridge";

    /**
     * Both bridges are set in the base constructor, which runs before any subclass constructor
     * body, so subclasses can use them at once.
     */
    protected final JsBridge jsBridge;
    protected final SchemeBridge schemeBridge;
    protected IWebView.ViewCallback viewCallback;
    protected IResourceInterceptor resourceInterceptor;

    protected BaseWebView() {
        this.jsBridge = new JsBridge(this);
        this.schemeBridge = new SchemeBridge(this);
    }

    public abstract View getView();

    public abstract void loadUrl(String url);

    public abstract void destroy();

    public void setViewCallback(IWebView.ViewCallback viewCallback) {
        this.viewCallback = viewCallback;
    }

    public void setResourceInterceptor(IResourceInterceptor resourceInterceptor) {
        this.resourceInterceptor = resourceInterceptor;
    }

    public JsBridge getJsBridge() {
        return jsBridge;
    }

    public SchemeBridge getSchemeBridge() {
        return schemeBridge;
    }

    protected boolean onOverrideUrl(String url) {
        if (url != null && url.startsWith(BRIDGE_SCHEME + ":")) {
            schemeBridge.handleRequest(url);
            return true;
        }
        return false;
    }

    protected WebResourceResponse onInterceptRequest(String url) {
        // Null lets the web view load the resource normally.
        return resourceInterceptor != null ? resourceInterceptor.shouldInterceptRequest(url) : null;
    }

    protected void onPageStarted(String url) {
        if (viewCallback != null) {
            viewCallback.onPageStarted(url);
        }
    }

    protected void onPageFinished(String url) {
        // Flushed first, so queued messages reach the new page before the view callback runs.
        jsBridge.flushPendingMessages();
        if (viewCallback != null) {
            viewCallback.onPageFinished(url);
        }
    }

    protected void onReceivedError(int errorCode, String description, String failingUrl) {
        if (viewCallback != null) {
            viewCallback.onReceivedError(errorCode, description, failingUrl);
        }
    }

    /**
     * Added to the web view under JS_INTERFACE_NAME: the page script posts each message here.
     */
    public static class JsInterface {
        private final JsBridge bridge;

        public JsInterface(JsBridge bridge) {
            this.bridge = bridge;
        }

        @JavascriptInterface
        public void postMessage(String message) {
            bridge.handleMessage(message);
        }
    }
}
