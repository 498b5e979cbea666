/*
 * Builds a web view of one of two kinds, the platform SystemWebView or an X5WebView, applying the
 * optional view callback and resource interceptor held in the protected fields. Both factory
 * methods turn any construction exception into null, so callers must check the result and choose a
 * fallback themselves.
 */
package com.tencent.klevin.webview.bridge;

import android.content.Context;

import com.tencent.klevin.base.webview.IWebView;
import com.tencent.klevin.base.webview.X5Util;
import com.tencent.klevin.base.webview.interceptor.IResourceInterceptor;
import com.tencent.klevin.webview.bridge.message.BaseWebView;
import com.tencent.klevin.webview.bridge.view.SystemWebView;
import com.tencent.klevin.webview.bridge.view.X5WebView;

public class WebViewProvider {

    protected Context context;
    protected IWebView.ViewCallback viewCallback;
    protected IResourceInterceptor resourceInterceptor;

    public WebViewProvider(Context context) {
        this.context = context;
    }

    /**
     * The callback and interceptor are applied only when non-null, leaving the view's own defaults
     * otherwise.
     */
    protected BaseWebView createSystemWebView() {
        try {
            SystemWebView webView = new SystemWebView(context);
            if (viewCallback != null) {
                webView.setViewCallback(viewCallback);
            }
            if (resourceInterceptor != null) {
                webView.setResourceInterceptor(resourceInterceptor);
            }
            return webView;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null in two cases: X5Util.isTbsCoreInited reports false for the context, or
     * constructing or configuring the view throws.
     */
    public BaseWebView createX5WebView() {
        try {
            if (X5Util.isTbsCoreInited(context)) {
                X5WebView webView = new X5WebView(context);
                if (viewCallback != null) {
                    webView.setViewCallback(viewCallback);
                }
                if (resourceInterceptor != null) {
                    webView.setResourceInterceptor(resourceInterceptor);
                }
                return webView;
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }
}
