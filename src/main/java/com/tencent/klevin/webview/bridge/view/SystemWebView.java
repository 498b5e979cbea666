/*
 * Wraps android.webkit.WebView as a BaseWebView. The constructor enables JavaScript and DOM
 * storage and installs the JsInterface under the bridge name. It also sets a WebViewClient that
 * hands URL overriding, resource interception, page start and finish, and errors to the base
 * hooks. The other methods delegate straight to the WebView.
 */
package com.tencent.klevin.webview.bridge.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.klevin.webview.bridge.message.BaseWebView;

/**
 * The bridge over the system web view.
 */
public class SystemWebView extends BaseWebView {

    private final WebView webView;

    public SystemWebView(Context context) {
        // A WebView must be created and used on the main thread.
        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The interface is added before any page loads, so it exists from the first page on.
        webView.addJavascriptInterface(new JsInterface(jsBridge), JS_INTERFACE_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onOverrideUrl(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The WebView calls this off the main thread, so the interceptor runs there too.
                return onInterceptRequest(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                SystemWebView.this.onPageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                SystemWebView.this.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                SystemWebView.this.onReceivedError(errorCode, description, failingUrl);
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
        // Passing a null callback discards the script's result.
        webView.evaluateJavascript(script, null);
    }

    @Override
    public void destroy() {
        // After destroy this WebView can't be used again.
        webView.destroy();
    }
}
