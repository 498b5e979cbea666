/*
 * Wraps a BaseWebView and passes each call straight through to it: the view for layout, its JS and
 * scheme bridges, page callbacks, resource interception and URL loading. destroySafely ends its
 * life without letting a failure escape to the caller.
 */
package com.tencent.klevin.ads.widget.webview;

import android.view.View;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.base.webview.IWebView;
import com.tencent.klevin.base.webview.interceptor.IResourceInterceptor;
import com.tencent.klevin.webview.bridge.message.BaseWebView;
import com.tencent.klevin.webview.bridge.message.JsBridge;
import com.tencent.klevin.webview.bridge.scheme.SchemeBridge;

/**
 * An ad's web view, as the pool and the web ad screens hold it.
 */
public class AdWebView {

    /**
     * The single wrapped view; every method below delegates to it.
     */
    private final BaseWebView webView;

    public AdWebView(BaseWebView webView) {
        this.webView = webView;
    }

    public View getWebView() {
        return webView.getView();
    }

    public JsBridge getJsBridge() {
        return webView.getJsBridge();
    }

    public SchemeBridge getSchemeBridge() {
        return webView.getSchemeBridge();
    }

    public void setViewCallback(IWebView.ViewCallback viewCallback) {
        webView.setViewCallback(viewCallback);
    }

    public void setResourceInterceptor(IResourceInterceptor resourceInterceptor) {
        webView.setResourceInterceptor(resourceInterceptor);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Catches Throwable, not just Exception, so even an Error from destroy is reported through
     * KlevinManager rather than thrown to the caller.
     */
    public void destroySafely() {
        try {
            webView.destroy();
        } catch (Throwable e) {
            KlevinManager.reportException(e);
        }
    }
}
