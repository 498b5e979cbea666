/*
 * Callback for a render that overran its time, given start, end and elapsed time plus an error
 * code and message.
 */
package com.tencent.klevin.ads.widget.webview;

public interface RenderTimeoutListener {
    void onTimeout(long startTime, long endTime, long costTime, int errorCode, String errorMessage);
}
