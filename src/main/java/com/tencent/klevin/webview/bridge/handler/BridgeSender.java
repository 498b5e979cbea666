/*
 * Sends to the page either a message with an optional reply callback or a raw JavaScript call
 * string.
 */
package com.tencent.klevin.webview.bridge.handler;

import com.tencent.klevin.webview.bridge.message.BridgeMessage;
import com.tencent.klevin.webview.bridge.message.JsBridge;

public interface BridgeSender {
    void send(BridgeMessage message, JsBridge.ResponseCallback callback);

    void send(String jsCallString);
}
