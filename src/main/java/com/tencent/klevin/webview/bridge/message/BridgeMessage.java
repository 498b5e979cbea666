package com.tencent.klevin.webview.bridge.message;

/**
 * One message between Java and the page; unset fields stay null.
 */
public class BridgeMessage {
    public String callbackId;
    public Object data;
    public String handlerName;
    public String responseId;
    public Object responseData;
}
