package com.tencent.klevin.webview.bridge.scheme;

import com.tencent.klevin.base.webview.IWebView;
import com.tencent.klevin.base.log.KlevinLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes each SchemeRequest to the handler registered under its handler name, passing the shared
 * web view; the namespace and action play no part in the lookup.
 */
public class SchemeHandlerManager {

    private IWebView webView;
    private ConcurrentHashMap<String, SchemeHandler> handlers;

    public SchemeHandlerManager(IWebView webView) {
        this.webView = webView;
        this.handlers = new ConcurrentHashMap<String, SchemeHandler>();
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a null name or handler throws; reusing a
     * name replaces the earlier handler.
     */
    public void registerHandler(String handlerName, SchemeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public SchemeHandler getHandler(String handlerName) {
        return handlers.get(handlerName);
    }

    /**
     * A request whose handler name has no registration is only logged at debug level.
     */
    public void handleRequest(SchemeRequest request) {
        SchemeHandler handler = getHandler(request.getHandlerName());
        if (handler != null) {
            handler.handle(webView, request);
        } else {
            KlevinLogger.d("KLEVIN_JsWebViewSchemeHandlerManager", "handler not found.");
        }
    }
}
