/*
 * Reward ad request that adds watch time, mute and reward trigger to the common position and
 * count. Its own setters return this Builder, and the inherited setPosId and setAdCount return it
 * too through the self type, so all of them can be chained in any order before build.
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.ad.impl.AdType;

/**
 * 激励广告请求：获得奖励的观看时长（秒）、是否静音、奖励触发方式
 */
public class RewardAdRequest extends AdRequest {

    private final int rewardTime;
    private final boolean autoMute;
    private final int rewardTrigger;

    private RewardAdRequest(Builder builder) {
        super(builder);
        rewardTime = builder.rewardTime;
        autoMute = builder.autoMute;
        rewardTrigger = builder.rewardTrigger;
    }

    @Override
    public AdType getAdType() {
        return AdType.REWARD_AD;
    }

    public int getRewardTime() {
        return rewardTime;
    }

    public boolean isAutoMute() {
        return autoMute;
    }

    public int getRewardTrigger() {
        return rewardTrigger;
    }

    public static class Builder extends AdRequest.Builder<Builder> {
        /**
         * Watch time defaults to 30 seconds; mute defaults to off and the trigger to 0.
         */
        private int rewardTime = 30;
        private boolean autoMute;
        private int rewardTrigger;

        public Builder setRewardTime(int rewardTime) {
            this.rewardTime = rewardTime;
            return this;
        }

        public Builder setAutoMute(boolean autoMute) {
            this.autoMute = autoMute;
            return this;
        }

        public Builder setRewardTrigger(int rewardTrigger) {
            this.rewardTrigger = rewardTrigger;
            return this;
        }

        public RewardAdRequest build() {
            return new RewardAdRequest(this);
        }
    }
}
