/*
 * Handles one parsed scheme request for the web view it came from.
 */
package com.tencent.klevin.webview.bridge.scheme;

import com.tencent.klevin.base.webview.IWebView;

public interface SchemeHandler {
    void handle(IWebView webView, SchemeRequest request);
}
