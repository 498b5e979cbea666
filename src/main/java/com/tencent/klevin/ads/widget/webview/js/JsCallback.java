/*
 * Turns a page's raw reply into success or failure. A JSONObject, or anything whose string form
 * parses as one, goes to onSuccess; any other reply goes to onFailure as its string form.
 */
package com.tencent.klevin.ads.widget.webview.js;

import com.tencent.klevin.webview.bridge.message.JsBridge;

import org.json.JSONObject;

/**
 * 页面对一条消息的回复: JSON 对象为成功, 其它为失败
 */
public abstract class JsCallback implements JsBridge.ResponseCallback {

    public abstract void onSuccess(JSONObject result);

    public abstract void onFailure(String errInfo);

    @Override
    public void respond(Object responseData) {
        if (responseData instanceof JSONObject) {
            onSuccess((JSONObject) responseData);
            return;
        }
        // Example: the reply string {"a":1} parses and reaches onSuccess; "ok" or null fails to
        // parse and reaches onFailure as "ok" or "null".
        try {
            onSuccess(new JSONObject(String.valueOf(responseData)));
        } catch (Exception e) {
            onFailure(String.valueOf(responseData));
        }
    }
}
