package com.tencent.klevin.ads.ad;

import com.tencent.klevin.listener.AdListener;

/**
 * 激励广告
 */
public abstract class RewardAd {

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
}
