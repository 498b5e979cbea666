package com.tencent.klevin.base.webview;

/**
 * A web view as the bridges see it: scripts go to the page through evaluateJavascript.
 */
public interface IWebView {

    void evaluateJavascript(String script);

    /**
     * Page load events, handed on by the web view's client.
     */
    interface ViewCallback {
        void onPageStarted(String url);

        void onPageFinished(String url);

        void onReceivedError(int errorCode, String description, String failingUrl);
    }
}
