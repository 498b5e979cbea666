/*
 * Handles bridge messages of the form {type, para} by building an AdEvent and passing it to the
 * AdEventHandler on the ThreadUtils thread. The handler fills in a result object, and any missing
 * "code" or "msg" is derived from its boolean return before the result is sent back. If there is
 * no handler, the page gets code 1 and "handler not found". A message without a type is logged and
 * dropped with no reply.
 */
package com.tencent.klevin.ads.widget.webview.jsbridge;

import android.text.TextUtils;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.widget.webview.AdEvent;
import com.tencent.klevin.ads.widget.webview.AdEventHandler;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.base.webview.IWebView;
import com.tencent.klevin.webview.bridge.handler.BridgeHandler;
import com.tencent.klevin.webview.bridge.message.JsBridge;
import com.tencent.klevin.webview.bridge.message.BridgeMessage;
import com.tencent.klevin.utils.ThreadUtils;

import org.json.JSONObject;

public class EventsJsHandler implements BridgeHandler {
    private AdEventHandler adHandler;

    public EventsJsHandler(AdEventHandler adHandler) {
        this.adHandler = adHandler;
    }

    @Override
    public void handle(JsBridge jsBridge, BridgeMessage message, IWebView innerWebView, JsBridge.ResponseCallback callback) {
        // A null message or null data gets no reply at all.
        if (message == null || message.data == null) {
            return;
        }
        try {
            // Malformed JSON goes to the catch block, where it is only logged; the page receives
            // no response.
            JSONObject json = new JSONObject(message.data.toString());
            String type = json.optString("type");
            if (TextUtils.isEmpty(type)) {
                KlevinLogger.warn("KLEVIN_JsWebViewEventsHandler", "events type is empty.");
                return;
            }
            JSONObject param = json.optJSONObject("para");
            AdEvent adEvent = AdEvent.create(type, param);

            if (adHandler != null) {
                dispatchEvent(adEvent, callback);
            } else {
                JSONObject result = new JSONObject();
                result.put("code", 1);
                result.put("msg", "handler not found");
                if (callback != null) {
                    callback.respond(result);
                }
            }

        } catch (Exception e) {
            KlevinLogger.error("KLEVIN_JsWebViewEventsHandler", "handle events failed, message: "
                    + e.getMessage(), e);
        }
    }

    public static String getName() {
        return "klevin_events";
    }

    private void dispatchEvent(final AdEvent adEvent, final JsBridge.ResponseCallback callback) {
        if (adHandler == null) {
            return;
        }
        // The reply is sent later from the posted runnable, not within handle().
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = new JSONObject();
                    try {
                        boolean isSuccess = adHandler.handleEvent(adEvent, result);
                        // Values set by the handler take precedence, e.g. handleEvent returning
                        // false for type "click" with an empty result gives {"code":1,"msg":"click
                        // failed"}.
                        if (!result.has("code")) {
                            result.put("code", isSuccess ? 0 : 1);
                        }
                        if (!result.has("msg")) {
                            result.put("msg", "" + adEvent.getType() + " " + (isSuccess ? "success" : "failed"));
                        }
                        if (callback != null) {
                            // This path replies with the JSON text, while the no-handler path
                            // passes the JSONObject itself.
                            callback.respond(result.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        KlevinLogger.error("KLEVIN_JsWebViewEventsHandler", "process ad event failed");
                    }
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }

            }
        });
    }
}
