/*
 * Carries JSON messages in both directions between Java and a page's JavaScript. Outgoing messages
 * from sendMessage or sendEvent pass through buildAndQueue, which may register a reply callback
 * under a generated id, then through queueOrDispatch, which holds them in pendingMessages until
 * flushPendingMessages is called. From then on they are serialized and run as a call to
 * KlevinJavascriptBridge._handleMessageFromJava through evaluateScript. Incoming text goes through
 * handleMessage: a responseId completes a stored Java callback, and anything else is routed by
 * handlerName to a registered handler, which can answer through a callback that sends a response
 * message back.
 */
package com.tencent.klevin.webview.bridge.message;

import android.text.TextUtils;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.base.webview.IWebView;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.webview.bridge.handler.BaseBridgeHandler;
import com.tencent.klevin.webview.bridge.handler.BridgeHandler;
import com.tencent.klevin.webview.bridge.handler.BridgeSender;
import com.tencent.klevin.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {

    private final IWebView webView;
    /**
     * Name-to-handler registry; every read and write holds this object's monitor.
     */
    private Map<String, BridgeHandler> handlers = null;
    /**
     * A ConcurrentHashMap because handleMessage removes entries without holding the monitor;
     * removal on the first reply makes each callback fire at most once.
     */
    private Map<String, ResponseCallback> callbacks = null;
    /**
     * Non-null means the page is not ready yet and outgoing messages wait here;
     * flushPendingMessages sets it to null for good.
     */
    private ArrayList<BridgeMessage> pendingMessages = null;
    /**
     * Incremented only inside the synchronized buildAndQueue, giving ids java_cb_1, java_cb_2 and
     * so on, unique within one bridge.
     */
    private long callbackCounter = 0;

    public JsBridge(IWebView webView) {
        this.webView = webView;
        this.handlers = new HashMap<String, BridgeHandler>(8);
        this.callbacks = new ConcurrentHashMap<String, ResponseCallback>();
        this.pendingMessages = new ArrayList<BridgeMessage>();
    }

    public void sendEvent(String eventName) {
        sendMessage(eventName, null, null);
    }

    /**
     * Null or empty names and null handlers are ignored; reusing a name replaces the earlier
     * handler.
     */
    public synchronized void registerHandler(String handlerName, BridgeHandler handler) {
        if (handlerName == null || handlerName.length() == 0 || handler == null) return;
        this.handlers.put(handlerName, handler);
    }

    /**
     * Takes effect only for handlers extending BaseBridgeHandler; an unknown name or any other
     * handler type is ignored.
     */
    public synchronized void setHandlerSender(String handlerName, BridgeSender sender) {
        BridgeHandler handler = handlers.get(handlerName);
        if (handler instanceof BaseBridgeHandler) {
            ((BaseBridgeHandler) handler).setSender(sender);
        }
    }

    public <T> void sendMessage(String handlerName, Object sendData, ResponseCallback sendCallback) {
        buildAndQueue(sendData, sendCallback, handlerName);
    }

    public synchronized void clearHandlers() {
        this.handlers.clear();
    }

    public synchronized void unregisterHandler(String handlerName) {
        if (!TextUtils.isEmpty(handlerName)) {
            if (handlers.containsKey(handlerName)) {
                handlers.remove(handlerName);
            }
        }
    }

    /**
     * Empty scripts are skipped. Evaluation runs on the main thread and never throws to the
     * caller: failures are logged, and a failure while logging is reported instead.
     */
    public void evaluateScript(final String script) {

        if (!TextUtils.isEmpty(script)) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        KlevinLogger.d("KLEVIN_JsWebViewJsBridge", "sendJsResponse fireJSEvent js =" + script);
                        webView.evaluateJavascript(script);
                    } catch (Throwable e) {
                        try {
                            KlevinLogger.e("KLEVIN_JsWebViewJsBridge", "Exception while fire JSEvent", e);
                        } catch (Throwable logError) {
                            KlevinManager.reportException(logError);
                        }
                    }
                }
            });
        }

    }

    /**
     * json-Format BridgeMessage Parse & Dispatch
     */
    public void handleMessage(String bridgeMessage) {
        try {
            BridgeMessage message = parseMessage(new JSONObject(bridgeMessage));
            // A responseId marks JavaScript's reply to a message Java sent; removing the entry
            // means a second reply with the same id finds nothing and is dropped.
            if (message.responseId != null) {
                ResponseCallback callback = callbacks.remove(message.responseId);
                if (callback != null) {
                    callback.respond(message.responseData);
                }
            } else {
                ResponseCallback callback = null;
                // JavaScript expects an answer only when it supplied a callbackId; the reply goes
                // straight to dispatchMessage, not through the pending queue.
                if (message.callbackId != null) {
                    final String callbackId = message.callbackId;
                    callback = new ResponseCallback() {
                        @Override
                        public void respond(Object responseData) {
                            BridgeMessage msg = new BridgeMessage();
                            msg.responseId = callbackId;
                            msg.responseData = responseData;
                            dispatchMessage(msg);
                        }
                    };
                }
                BridgeHandler handler = null;
                // The monitor is held only for the lookup, so a slow handler does not block
                // registration or sending from other threads.
                synchronized (this) {
                    handler = handlers.get(message.handlerName);
                }
                // Unknown handler names are dropped without logging, and any JavaScript callback
                // for them is never answered.
                if (handler != null) {
                    handler.handle(this, message, webView, callback);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Keys that are absent leave their fields null; a JSONException stops parsing and returns the
     * fields read up to that point.
     */
    private BridgeMessage parseMessage(JSONObject json) {
        BridgeMessage message = new BridgeMessage();
        try {
            if (json.has("callbackId")) {
                message.callbackId = json.getString("callbackId");
            }
            if (json.has("data")) {
                message.data = json.getString("data");
            }
            if (json.has("handlerName")) {
                message.handlerName = json.getString("handlerName");
            }
            if (json.has("responseId")) {
                message.responseId = json.getString("responseId");
            }

            if (json.has("responseData")) {
                message.responseData = json.getString("responseData");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return message;
    }

    private void dispatchMessage(BridgeMessage message) {
        String messageJSON = toJson(message).toString();
        // The JSON is inserted as an object literal, e.g.
        // {"callbackId":"java_cb_1","handlerName":"close"} becomes
        // KlevinJavascriptBridge._handleMessageFromJava({"callbackId":"java_cb_1","handlerName":"close"}).
        String javascriptCommand = String.format("KlevinJavascriptBridge._handleMessageFromJava(%s)", messageJSON);
        evaluateScript(javascriptCommand);
    }

    private synchronized void buildAndQueue(Object data, ResponseCallback callback, String handlerName) {
        // A message with neither data nor a handler name is discarded before any callback id is
        // assigned, so its callback is never stored.
        if (data == null && (handlerName == null || handlerName.length() == 0)) return;

        BridgeMessage message = new BridgeMessage();
        if (data != null) {
            message.data = data;
        }
        if (callback != null) {
            // The callback is stored before the message can be dispatched, so a reply cannot
            // arrive ahead of its map entry.
            String callbackId = "java_cb_" + (++callbackCounter);
            callbacks.put(callbackId, callback);
            message.callbackId = callbackId;
        }
        if (handlerName != null) {
            message.handlerName = handlerName;
        }

        queueOrDispatch(message);
    }

    /**
     * Null fields are left out of the JSON rather than written as null.
     */
    private JSONObject toJson(BridgeMessage message) {
        JSONObject json = new JSONObject();
        try {
            if (message.callbackId != null) {
                json.put("callbackId", message.callbackId);
            }
            if (message.data != null) {
                json.put("data", message.data);
            }
            if (message.handlerName != null) {
                json.put("handlerName", message.handlerName);
            }
            if (message.responseId != null) {
                json.put("responseId", message.responseId);
            }
            if (message.responseData != null) {
                json.put("responseData", message.responseData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Shares the monitor with flushPendingMessages, so a message sent during a flush either joins
     * the queue before it is drained or is dispatched after it, keeping the order.
     */
    private synchronized void queueOrDispatch(BridgeMessage message) {
        if (pendingMessages != null) {
            pendingMessages.add(message);
        } else {
            dispatchMessage(message);
        }
    }

    /**
     * Dispatches queued messages in the order they were added; calling it again afterwards does
     * nothing.
     */
    public void flushPendingMessages() {
        synchronized (this) {
            if (pendingMessages != null) {
                for (int i = 0; i < pendingMessages.size(); ++i) {
                    dispatchMessage(pendingMessages.get(i));
                }
                pendingMessages = null;
            }
        }
    }

    public interface ResponseCallback {
        void respond(Object responseData);
    }
}
