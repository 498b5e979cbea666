package com.tencent.klevin.webview.bridge.handler;

import com.tencent.klevin.webview.bridge.message.BridgeMessage;
import com.tencent.klevin.webview.bridge.message.JsBridge;

/**
 * Handlers send through a BridgeSender that JsBridge.setHandlerSender attaches. Until one is set,
 * both forward methods silently drop their input.
 */
public abstract class BaseBridgeHandler implements BridgeHandler {

    private BridgeSender sender;

    public void setSender(BridgeSender sender) {
        this.sender = sender;
    }

    /**
     * A null callback means the caller wants no reply, so this is a no-op.
     */
    protected void invokeCallback(JsBridge.ResponseCallback callback, Object responseData) {
        if (callback != null) {
            callback.respond(responseData);
        }
    }

    protected void forwardMessage(BridgeMessage message, JsBridge.ResponseCallback callback) {
        if (sender != null) {
            sender.send(message, callback);
        }
    }

    protected void forwardCall(String jsCallString) {
        if (sender != null) {
            sender.send(jsCallString);
        }
    }
}
