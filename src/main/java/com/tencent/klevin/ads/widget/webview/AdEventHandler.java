/*
 * Contract for code that answers one template event by filling result in place.
 */
package com.tencent.klevin.ads.widget.webview;

import org.json.JSONObject;

/**
 * 处理模板事件，结果写入 result（可放 code、msg、para），返回是否成功
 */
public interface AdEventHandler {
    boolean handleEvent(AdEvent adEvent, JSONObject result);
}
