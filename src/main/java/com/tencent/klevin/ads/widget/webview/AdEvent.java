/*
 * Immutable pair of an event type and its JSON parameters, built only through create.
 */
package com.tencent.klevin.ads.widget.webview;

import org.json.JSONObject;

/**
 * 模板通过 klevin_events 发来的事件
 */
public class AdEvent {
    private final String type;
    private final JSONObject param;

    private AdEvent(String type, JSONObject param) {
        this.type = type;
        this.param = param;
    }

    public static AdEvent create(String type, JSONObject param) {
        // A null param becomes an empty JSONObject, so handlers always get a non-null object from
        // getParam.
        return new AdEvent(type, param != null ? param : new JSONObject());
    }

    public String getType() {
        return type;
    }

    public JSONObject getParam() {
        return param;
    }
}
