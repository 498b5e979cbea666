/*
 * Callbacks for an ad's display lifecycle; onAdError carries a numeric code and a message.
 */
package com.tencent.klevin.listener;

/**
 * 广告展示过程的回调
 */
public interface AdListener {
    void onAdShow();

    void onAdClick();

    void onAdClosed();

    void onAdError(int err, String msg);
}
