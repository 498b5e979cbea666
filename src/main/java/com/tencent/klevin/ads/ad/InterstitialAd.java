/*
 * Public interstitial ad API. load wraps the request and listener in an InterstitialAdLoader and
 * hands it to the shared AdLoadDispatcher; the loaded ad reaches the listener as an
 * InterstitialAd. The caller then sets an InterstitialAdListener and calls show, and reports
 * bidding outcomes through the win and loss notification methods.
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.listener.AdListener;
import com.tencent.klevin.listener.AdLoadListener;
import com.tencent.klevin.loader.AdLoadDispatcher;
import com.tencent.klevin.loader.InterstitialAdLoader;

/**
 * 插屏广告
 */
public abstract class InterstitialAd {

    /**
     * 加载插屏广告，结果回调给 listener
     */
    public static void load(InterstitialAdRequest request, InterstitialAdLoadListener listener) {
        // Returns at once; success and failure both arrive through the listener.
        AdLoadDispatcher.getInstance().load(new InterstitialAdLoader(request, listener));
    }

    public abstract String getCreativeId();

    public abstract int getECPM();

    public abstract int getPromotedType();

    public abstract String getRequestId();

    public abstract boolean isValid();

    public abstract void sendLossNotificationWithWinnerPrice(int loserBiddingPrice, int lossCode, String winDesc);

    public abstract void sendWinNotificationWithPrice(int winPrice);

    public abstract void setListener(InterstitialAdListener listener);

    public abstract void setDownloadListener(AppDownloadListener listener);

    public abstract void show();

    public interface InterstitialAdListener extends AdListener {
    }

    public interface InterstitialAdLoadListener extends AdLoadListener<InterstitialAd> {
    }
}
