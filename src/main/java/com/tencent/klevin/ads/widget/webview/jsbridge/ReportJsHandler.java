/*
 * Relays log events from the page to LogReporter. It reads cmd, code, message and an optional
 * param object from the bridge message, forwards them through reportEvent, then replies with code
 * 0 and "report success".
 */
package com.tencent.klevin.ads.widget.webview.jsbridge;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.base.webview.IWebView;
import com.tencent.klevin.webview.bridge.message.JsBridge;
import com.tencent.klevin.webview.bridge.message.BridgeMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportJsHandler extends AdJsHandler {

    public ReportJsHandler(AdInfo adInfo) {
        super(adInfo);
    }

    @Override
    public void handle(JsBridge jsBridge, BridgeMessage message, IWebView innerWebView, JsBridge.ResponseCallback responseCallback) {
        if (message == null || message.data == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(message.data.toString());
            String cmd = json.optString("cmd");
            // Absent fields become "" or 0, and an absent or non-object param is sent as an empty
            // string.
            int code = json.optInt("code");
            String msg = json.optString("message");
            JSONObject param = json.optJSONObject("param");

            String paramStr = param != null ? param.toString() : "";
            // The report is sent before the reply; if it throws, the catch block logs the error
            // and the page gets no response.
            reportEvent(adInfo, cmd, code, msg, paramStr);


            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("msg", "report success");
            if (responseCallback != null) {
                responseCallback.respond(result);
            }
        } catch (JSONException je) {
            je.printStackTrace();
            KlevinLogger.error("KLEVINSDK_web",
                    "handle web report failed, JSONException: " + je.getMessage(), je);
        } catch (Exception e) {
            e.printStackTrace();
            KlevinLogger.error("KLEVINSDK_web",
                    "handle web report failed, Exception: " + e.getMessage(), e);
        }
    }
}
