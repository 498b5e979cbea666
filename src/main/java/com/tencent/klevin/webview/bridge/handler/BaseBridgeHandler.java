package com.tencent.klevin.webview.bridge.handler;

import com.tencent.klevin.webview.bridge.message.BridgeMessage;
import com.tencent.klevin.webview.bridge.message.JsBridge;

/**
 * Handlers send through a BridgeSender that JsBridge.dispatchToHandler attaches. Until one is set,
 * both forward methods silently drop their input.
 */
public abstract class BaseBridgeHandler implements BridgeHandler {

    private BridgeSender listener;

    public void setListener(BridgeSender listener) {
        this.listener = listener;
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
        if (listener != null) {
            listener.send(message, callback);
        }
    }

    protected void forwardCall(String jsCallString) {
        if (listener != null) {
            listener.send(jsCallString);
        }
    }
}
