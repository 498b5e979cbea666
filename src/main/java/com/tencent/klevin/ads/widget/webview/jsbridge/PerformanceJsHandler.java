/*
 * Receives page performance metrics over the bridge as a "data" array of {key, value} objects. It
 * passes them to a PerformanceCallback both as an ordered map and as the raw JSON text, replies to
 * the page with code 0, and then logs a "web_performance" event through reportEvent.
 */
package com.tencent.klevin.ads.widget.webview.jsbridge;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.base.webview.IWebView;
import com.tencent.klevin.webview.bridge.message.JsBridge;
import com.tencent.klevin.webview.bridge.message.BridgeMessage;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PerformanceJsHandler extends AdJsHandler {
    private final PerformanceCallback callback;

    public PerformanceJsHandler(AdInfo adInfo, PerformanceCallback callback) {
        super(adInfo);
        this.callback = callback;
    }

    @Override
    public void handle(JsBridge jsBridge, BridgeMessage message, IWebView innerWebView, JsBridge.ResponseCallback responseCallback) {
        if (message == null || message.data == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(message.data.toString());
            JSONArray dataArray = json.optJSONArray("data");

            // A LinkedHashMap keeps array order; a repeated key keeps its first position but takes
            // the last value, e.g. fp 120 then fp 90 gives {fp=90}. A missing key becomes "", and
            // a missing or non-numeric value becomes 0.
            Map<String, Integer> data = new LinkedHashMap<>();
            if (dataArray != null && dataArray.length() > 0) {
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject item = dataArray.getJSONObject(i);
                    if (item != null) {
                        data.put(item.optString("key"), item.optInt("value"));
                    }
                }
            }

            JSONObject result = new JSONObject();
            if (callback != null) {
                // The callback runs before the reply; if it throws, the catch block logs the error
                // and the page gets no response.
                callback.onReport(data, message.data.toString());
            }
            result.put("code", 0);
            result.put("msg", "report performance success");
            if (responseCallback != null) {
                responseCallback.respond(result);
            }

            // The log report is sent after the reply, so a failure here does not stop the page
            // from being answered.
            reportEvent(adInfo, "web_performance", 0, "", message.data.toString());
        } catch (JSONException je) {
            je.printStackTrace();
            KlevinLogger.error("KLEVINSDK_web",
                    "handle web performance failed, JSONException: " + je.getMessage(), je);
        } catch (Exception e) {
            e.printStackTrace();
            KlevinLogger.error("KLEVINSDK_web",
                    "handle web performance failed, Exception: " + e.getMessage(), e);
        }
    }

    public interface PerformanceCallback {
        /**
         * 上报performance
         */
        void onReport(Map<String, Integer> data, String rawData);
    }
}
