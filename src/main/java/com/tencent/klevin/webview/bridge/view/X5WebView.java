/*
 * Adapts a WebView from com.tencent.smtt.sdk to the BaseWebView contract. The constructor builds
 * the view with JavaScript and DOM storage on, and exposes the inherited jsBridge to page scripts
 * under JS_INTERFACE_NAME. It also installs a client that passes navigation, request interception,
 * page start, page finish and errors on to BaseWebView's hooks. The other methods pass getView,
 * loadUrl, evaluateJavascript and destroy straight to that one view.
 */
package com.tencent.klevin.webview.bridge.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.tencent.klevin.base.webview.interceptor.WebResourceResponse;
import com.tencent.klevin.webview.bridge.message.BaseWebView;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * The bridge over the X5 core's web view.
 */
public class X5WebView extends BaseWebView {

    private final WebView webView;

    public X5WebView(Context context) {
        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // jsBridge is inherited, so it is read here only after BaseWebView's construction has
        // finished.
        webView.addJavascriptInterface(new JsInterface(jsBridge), JS_INTERFACE_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onOverrideUrl(url);
            }

            @Override
            public com.tencent.smtt.export.external.interfaces.WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Converts the SDK's own response type to the library's type; a null from
                // onInterceptRequest is returned as null rather than wrapped.
                WebResourceResponse response = onInterceptRequest(url);
                return response == null ? null : new com.tencent.smtt.export.external.interfaces.WebResourceResponse(
                        response.getMimeType(), response.getEncoding(), response.getData());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Qualified with X5WebView.this because an unqualified call would look only at
                // this client's own onPageStarted, whose parameters differ, and would not compile;
                // the same holds for onReceivedError below.
                X5WebView.this.onPageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                X5WebView.this.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                X5WebView.this.onReceivedError(errorCode, description, failingUrl);
            }
        });
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void evaluateJavascript(String script) {
        // The null callback means whatever the script returns is discarded.
        webView.evaluateJavascript(script, null);
    }

    @Override
    public void destroy() {
        webView.destroy();
    }
}
