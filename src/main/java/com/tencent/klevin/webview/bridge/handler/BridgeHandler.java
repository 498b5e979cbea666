package com.tencent.klevin.webview.bridge.handler;

import com.tencent.klevin.base.webview.IWebView;
import com.tencent.klevin.webview.bridge.message.BridgeMessage;
import com.tencent.klevin.webview.bridge.message.JsBridge;

/**
 * Handles a page message registered under its handler name; a null callback means no reply is
 * wanted.
 */
public interface BridgeHandler {
    void handle(JsBridge bridge, BridgeMessage message, IWebView webView, JsBridge.ResponseCallback callback);
}
