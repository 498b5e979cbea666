/*
 * Presents a rewarded ad through a wrapped BaseAd and starts one of two activities in show, chosen
 * by the template's grouped code. Reward duration, auto-mute and reward trigger come from the
 * request and travel as Intent extras along with the ad data. The listener is published in a
 * static field, overwritten by each show and reset by clearLastShownListener.
 */
package com.tencent.klevin.ad.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.ad.RewardAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.view.InteractiveActivity;
import com.tencent.klevin.ads.view.RewardAdActivity;
import com.tencent.klevin.base.log.KlevinLogger;

public class RewardAdImpl extends RewardAd {

    private final BaseAd baseAd;
    private RewardAdListener listener;
    private final RewardAdRequest request;

    private static RewardAdListener lastShownListener;

    public RewardAdImpl(RewardAdRequest request, AdInfo adInfo) {
        baseAd = new BaseAd(request, adInfo);
        this.request = request;
    }

    /**
     * Rejects devices below API 22. Unlike BaseAd.notifyAdError, this calls the listener directly
     * on the calling thread, and a null listener simply gets no callback.
     */
    private boolean checkSdkVersion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (listener != null) {
                listener.onAdError(ErrorCode.ANDROID_LOW_SDK_ERROR.code, ErrorCode.ANDROID_LOW_SDK_ERROR.message);
            }
            return false;
        }
        return true;
    }

    public static RewardAdListener getLastShownListener() {
        return lastShownListener;
    }

    public static void clearLastShownListener() {
        lastShownListener = null;
    }

    @Override
    public String getCreativeId() {
        return baseAd.adInfo.getCreativeId();
    }

    @Override
    public int getECPM() {
        return baseAd.getECPM();
    }

    @Override
    public int getPromotedType() {
        return baseAd.adInfo.getPromotedType();
    }

    @Override
    public String getRequestId() {
        return baseAd.adInfo.getRequestId();
    }

    @Override
    public boolean isValid() {
        return baseAd.checkValid();
    }

    @Override
    public void sendLossNotificationWithWinnerPrice(int loserBiddingPrice, int lossCode, String winDesc) {
        baseAd.sendLossNotification(loserBiddingPrice, lossCode, winDesc);
    }

    @Override
    public void sendWinNotificationWithPrice(int winPrice) {
        baseAd.sendWinPrice(winPrice);
    }

    @Override
    public void setListener(RewardAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        Context context = KlevinSdk.getInstance().getContext();
        if (!baseAd.checkAdAvailable(context, listener)) {
            return;
        }

        Intent intent = new Intent();
        Class clazz = null;
        // Code 10005 comes only from templates 301 and 302, which need the version check and use
        // InteractiveActivity. Every other template uses RewardAdActivity. The version check runs
        // only after checkAdAvailable has passed.
        if (AdTypeUtils.getAdTypeCode(baseAd.adInfo.getTemplate()) == 10005) {
            if (!checkSdkVersion()) {
                return;
            }
            clazz = InteractiveActivity.class;
        } else {
            clazz = RewardAdActivity.class;
        }
        intent.setClass(context, clazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("adInfo", baseAd.adInfo);
        intent.putExtra("adRewardDuration", request.getRewardTime());
        intent.putExtra("autoMute", request.isAutoMute());
        intent.putExtra("adRewardTrigger", request.getRewardTrigger());
        // The listener is published before startActivity, and markPresent runs last, so a repeated
        // show is rejected by checkAdAvailable with AD_IMP_REPEAT.
        lastShownListener = listener;
        context.startActivity(intent);
        KlevinLogger.i("KLEVINSDK_rewardAd", "showAD startActivity | template is: " + baseAd.adInfo.getTemplate());
        baseAd.markPresent();
    }
}
