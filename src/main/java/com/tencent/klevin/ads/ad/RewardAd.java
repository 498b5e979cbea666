/*
 * Public reward ad API, shaped like the interstitial one: load hands a RewardAdLoader to the
 * shared dispatcher, and the listener receives one RewardAd. RewardAdListener adds skip, reward
 * and video completion events to the common ad events.
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.listener.AdListener;
import com.tencent.klevin.listener.AdLoadListener;
import com.tencent.klevin.loader.AdLoadDispatcher;
import com.tencent.klevin.loader.RewardAdLoader;

/**
 * 激励广告
 */
public abstract class RewardAd {

    /**
     * 加载激励广告，结果回调给 listener
     */
    public static void load(RewardAdRequest request, RewardAdLoadListener listener) {
        // Returns at once; the outcome comes only through the listener.
        AdLoadDispatcher.getInstance().load(new RewardAdLoader(request, listener));
    }

    public abstract String getCreativeId();

    public abstract int getECPM();

    public abstract int getPromotedType();

    public abstract String getRequestId();

    public abstract boolean isValid();

    public abstract void sendLossNotificationWithWinnerPrice(int loserBiddingPrice, int lossCode, String winDesc);

    public abstract void sendWinNotificationWithPrice(int winPrice);

    public abstract void setListener(RewardAdListener listener);

    public abstract void show();

    public interface RewardAdListener extends AdListener {
        void onAdSkip();

        void onReward();

        void onVideoComplete();
    }

    public interface RewardAdLoadListener extends AdLoadListener<RewardAd> {
    }
}
