/*
 * Presents an interstitial ad by handing data, validity and bid reporting to a BaseAd and starting
 * a full-screen activity in show. The Intent carries only the ad data, so show copies the
 * instance's listeners into static fields, where the static getters return them. These statics are
 * shared by every instance: each show overwrites them, and clearLastShownListener resets both.
 */
package com.tencent.klevin.ad.impl;

import android.content.Context;
import android.content.Intent;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.ad.AppDownloadListener;
import com.tencent.klevin.ads.ad.InterstitialAd;
import com.tencent.klevin.ads.ad.InterstitialAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.view.InterstitialAdActivity;
import com.tencent.klevin.ads.view.InterstitialWebAdActivity;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.config.ConfigService;

public class InterstitialAdImpl extends InterstitialAd {

    private BaseAd baseAd;
    private InterstitialAdListener listener;
    private AppDownloadListener downloadListener;

    private static InterstitialAdListener lastShownListener;
    private static AppDownloadListener lastShownDownloadListener;

    public InterstitialAdImpl(InterstitialAdRequest request, AdInfo adInfo) {
        this.baseAd = new BaseAd(request, adInfo);
    }

    public static InterstitialAdListener getLastShownListener() {
        return lastShownListener;
    }

    public static AppDownloadListener getLastShownDownloadListener() {
        return lastShownDownloadListener;
    }

    public static void clearLastShownListener() {
        lastShownListener = null;
        lastShownDownloadListener = null;
    }

    @Override
    public String getCreativeId() {
        // Unlike getECPM, these getters read adInfo directly and expect it to be non-null.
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
    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDownloadListener(AppDownloadListener listener) {
        this.downloadListener = listener;
    }

    @Override
    public void show() {
        Context context = KlevinSdk.getInstance().getContext();
        if (!baseAd.checkAdAvailable(context, listener)) {
            return;
        }

        if (!baseAd.adInfo.isCreativeFileExists()) {
            // Like the errors from checkAdAvailable, this reaches the listener later on the UI
            // thread.
            baseAd.notifyAdError(listener, ErrorCode.AD_FILE_NOT_EXIST.code, ErrorCode.AD_FILE_NOT_EXIST.message);
            return;
        }

        Intent intent = new Intent();
        ConfigService configService = ServiceRouter.getInstance().getService(ConfigService.class);
        Class clazz = null;
        // With no ConfigService, or with the flag false, the non-web activity is used.
        if (configService != null && configService.getBoolean("interstitial_web_enable")) {
            clazz = InterstitialWebAdActivity.class;
        } else {
            clazz = InterstitialAdActivity.class;
        }
        intent.setClass(context, clazz);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("adInfo", baseAd.adInfo);
        lastShownListener = listener;
        lastShownDownloadListener = downloadListener;
        context.startActivity(intent);
        KlevinLogger.i("KLEVINSDK_interstitialAd", "showAD startActivity | template is: " + baseAd.adInfo.getTemplate());
        baseAd.adInfo.getAdStat().setShowTime(System.currentTimeMillis());
        baseAd.markPresent();
    }
}
