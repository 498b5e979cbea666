/*
 * Holds the parts of one scheme request, passed to a SchemeHandler: handler name, namespace,
 * action name and JSON params. The constructor checks none of them, so any may be null.
 */
package com.tencent.klevin.webview.bridge.scheme;

import org.json.JSONObject;

public class SchemeRequest {
    private final String handlerName;
    private final String namespace;
    private final String actionName;
    /**
     * The JSONObject is not copied, so changes made through getParams are seen by every holder of
     * it.
     */
    private final JSONObject params;

    public SchemeRequest(String handlerName, String namespace, String actionName, JSONObject params) {
        this.handlerName = handlerName;
        this.namespace = namespace;
        this.actionName = actionName;
        this.params = params;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getActionName() {
        return actionName;
    }

    public JSONObject getParams() {
        return params;
    }
}
