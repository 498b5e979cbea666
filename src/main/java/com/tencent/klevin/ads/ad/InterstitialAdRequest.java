/*
 * Request for an interstitial ad: fixed to INTERSTITIAL_AD and built only through its Builder,
 * since the constructor is private.
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.ad.impl.AdType;

/**
 * 插屏广告请求
 */
public class InterstitialAdRequest extends AdRequest {

    private InterstitialAdRequest(Builder builder) {
        super(builder);
    }

    @Override
    public AdType getAdType() {
        return AdType.INTERSTITIAL_AD;
    }

    public static class Builder extends AdRequest.Builder<Builder> {
        public InterstitialAdRequest build() {
            return new InterstitialAdRequest(this);
        }
    }
}
