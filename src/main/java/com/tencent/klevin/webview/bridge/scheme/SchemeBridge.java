/*
 * Turns request URLs into SchemeRequest objects and passes them to a SchemeHandlerManager bound to
 * the same web view. The URI path supplies namespace, handler name and action, and the query
 * parameter "q", when present, is parsed as a JSON object of parameters. For example, a URL with
 * path /ns/share/open and q={"id":1} gives namespace ns, handler share, action open and params
 * {"id":1}. handleRequest catches and logs every failure, so callers never see an exception.
 */
package com.tencent.klevin.webview.bridge.scheme;

import android.net.Uri;
import android.text.TextUtils;

import com.tencent.klevin.base.webview.IWebView;
import com.tencent.klevin.base.log.KlevinLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SchemeBridge {

    /**
     * Three word segments, slashes between them and any number around them, e.g. "/ns/share/open" gives
     * namespace ns, handler share, action open.
     */
    private static final Pattern PATH_PATTERN = Pattern.compile("/*(\\w+)/+(\\w+)/+(\\w+)/*");
    /**
     * All routing by handler name is delegated to this manager.
     */
    private SchemeHandlerManager handlerManager;

    public SchemeBridge(IWebView webView) {
        this.handlerManager = new SchemeHandlerManager(webView);
    }

    /* Public Interface Methods */
    public void handleRequest(String reqUrl) {
        try {
            SchemeRequest request = parseRequest(Uri.parse(reqUrl));
            if (request != null) {
                handlerManager.handleRequest(request);
            } else {
                KlevinLogger.e("KLEVIN_JsWebViewSchemeBridge", String.format("ParseJSRequestReturn Null,reqUrl=%s", reqUrl));
            }
        } catch (Throwable e) {
            KlevinLogger.e("KLEVIN_JsWebViewSchemeBridge", String.format("ExceptionWhileHandleJSRequest,reqUrl=%s", reqUrl), e);
        }
    }

    public void registerHandler(String handlerName, SchemeHandler handler) {
        handlerManager.registerHandler(handlerName, handler);
    }

    /* Private Methods */
    private SchemeRequest parseRequest(Uri reqUri) {
        if (reqUri != null) {
            String path = reqUri.getPath();
            // A URI with no path (an opaque one such as mailto:x) gives null here, and
            // matcher(null) throws a NullPointerException that handleRequest catches and logs.
            Matcher matcher = PATH_PATTERN.matcher(path);
            // The whole path must match, so /a/b or /a/b/c/d is rejected; \w also excludes
            // characters such as '-', so /ns/share-ad/open fails as well.
            if (matcher.matches()) {
                String namespace = matcher.group(1);
                String handlerName = matcher.group(2);
                String actionName = matcher.group(3);
                String reqData = reqUri.getQueryParameter("q");
                try {
                    // A missing or empty q yields null params, which handlers must accept;
                    // malformed JSON drops the whole request.
                    JSONObject reqParams = TextUtils.isEmpty(reqData) ? null : new JSONObject(reqData);
                    return new SchemeRequest(handlerName, namespace, actionName, reqParams);
                } catch (JSONException e) {
                    KlevinLogger.e("KLEVIN_JsWebViewSchemeBridge", "Exception while json-parse JS Request Paramert Q", e);
                    return null;
                }
            }
        }
        return null;
    }
}
