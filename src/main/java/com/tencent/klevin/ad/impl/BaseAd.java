/*
 * Holds the request and the served ad data for the concrete ad classes, which wrap one instance
 * and delegate to it. It sends bidding outcomes on a background executor, delivers errors to
 * listeners on the UI thread, and gates showing through checkAdAvailable and checkValid.
 * markPresent sets the flag that both checks test, so once it is called, later checks fail.
 */
package com.tencent.klevin.ad.impl;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.ad.AdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.listener.AdListener;
import com.tencent.klevin.utils.ExecutorManager;
import com.tencent.klevin.utils.NetworkUtils;
import com.tencent.klevin.utils.PriceUtils;
import com.tencent.klevin.utils.ThreadUtils;

import java.util.HashMap;

public class BaseAd {

    protected AdRequest request;
    protected AdInfo adInfo;

    public BaseAd(AdRequest request, AdInfo adInfo) {
        this.request = request;
        this.adInfo = adInfo;
    }

    public int getECPM() {
        return adInfo != null ? adInfo.getECPM() : -1;
    }

    /**
     * Does nothing when there is no ad data or the nurl is empty. When the ad's ECPM is -1, the
     * reported price becomes -1 whatever was passed, so sendWinPrice(500) reports -1. The price is
     * stored on adInfo at once, and the report is encoded with the request id and sent later on
     * the executor.
     */
    public void sendWinPrice(int winPrice) {
        if (adInfo != null && !TextUtils.isEmpty(adInfo.getNurl())) {
            if (getECPM() == -1) {
                winPrice = -1;
            }

            adInfo.setWinPrice(winPrice);
            // winPrice may be reassigned above, so it is not effectively final, and the anonymous
            // Runnable needs this final copy.
            final int reportedPrice = winPrice;
            ExecutorManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Failures in encoding or sending go to reportException and are not rethrown.
                    try {
                        HashMap<String, Object> customRule = new HashMap<>(2);
                        customRule.put("_WIN_CODE_", 1);
                        customRule.put("_WINNER_BID_PRICE_", PriceUtils.encodePrice(reportedPrice, adInfo.getRequestId()));
                        adInfo.sendBidResult(9, customRule);
                    } catch (Throwable throwable) {
                        KlevinManager.reportException(throwable);
                    }
                }
            });
        }
    }

    /**
     * Uses the same guard as sendWinPrice but has no ECPM override, so the given price, loss code
     * and winner description go out unchanged.
     */
    public void sendLossNotification(int loserBiddingPrice, int lossCode, String winDesc) {
        if (adInfo != null && !TextUtils.isEmpty(adInfo.getNurl())) {
            ExecutorManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        HashMap<String, Object> customRule = new HashMap<>(3);
                        customRule.put("_WINNER_BID_PRICE_", PriceUtils.encodePrice(loserBiddingPrice, adInfo.getRequestId()));
                        customRule.put("_WIN_CODE_", lossCode);
                        customRule.put("_ADN_ID_", winDesc);
                        adInfo.sendBidResult(10, customRule);
                    } catch (Throwable throwable) {
                        KlevinManager.reportException(throwable);
                    }
                }
            });
        }
    }

    /**
     * Posts to the UI thread, so the callback runs after the caller has returned. A null listener
     * is skipped, and exceptions thrown by the callback are reported instead of propagated.
     */
    protected void notifyAdError(final AdListener listener, final int errorCode, final String errorMessage) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        listener.onAdError(errorCode, errorMessage);
                    }
                } catch (Throwable throwable) {
                    KlevinManager.reportException(throwable);
                }
            }
        });
    }

    /**
     * Only the first failing check is reported: an uninitialised SDK with no network yields
     * SDK_INIT_UNINITIALIZED alone. The template check reads adInfo and request, so both must be
     * non-null by then. Returns false at once, while the error arrives later.
     */
    protected boolean checkAdAvailable(Context context, AdListener listener) {
        ErrorCode code = null;
        if (!KlevinSdk.getInstance().isInitialized()) {
            KlevinLogger.d("KLEVINSDK_baseAd", "SDK未初始化");
            code = ErrorCode.SDK_INIT_UNINITIALIZED;
        } else if (!NetworkUtils.isNetworkAvailable(context)) {
            KlevinLogger.d("KLEVINSDK_baseAd", "当前网络不可用");
            code = ErrorCode.SDK_NETWORK_NOTREACHABLE;
        } else if (AdTypeUtils.toAdType(adInfo.getTemplate()) != request.getAdType()) {
            KlevinLogger.d("KLEVINSDK_baseAd", "加载的广告类型与将要开启的广告不符合");
            code = ErrorCode.AD_REQUEST_PARSEDATA_FAIL;
        } else if (isExpired()) {
            KlevinLogger.d("KLEVINSDK_baseAd", "广告已过期, 请重新拉取");
            code = ErrorCode.AD_EXPIRE_ERROR;
        } else if (adInfo.isPresent()) {
            KlevinLogger.d("KLEVINSDK_baseAd", "广告已曝光, 请重新拉取");
            code = ErrorCode.AD_IMP_REPEAT;
        }

        if (code != null) {
            notifyAdError(listener, code.code, code.message);
            return false;
        }

        return true;
    }

    protected boolean isExpired() {
        return adInfo != null && adInfo.isExpire();
    }

    /**
     * A null adInfo returns false without logging. Expiry is tested first, so an ad that is both
     * expired and presented logs only the expiry.
     */
    protected boolean checkValid() {
        if (adInfo == null) {
            return false;
        }

        String message = null;
        if (isExpired()) {
            message = "广告已过期";
        } else {
            if (adInfo.isPresent()) {
                message = "广告已曝光";
            } else {
                return true;
            }
        }

        KlevinLogger.d("KLEVINSDK_baseAd", message);

        return false;
    }

    protected void markPresent() {
        if (adInfo != null) {
            adInfo.setPresent();
        }
    }
}
