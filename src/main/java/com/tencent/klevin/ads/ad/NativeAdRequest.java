/*
 * Request for native ads: fixed to NATIVE_AD and built only through its Builder, with the count
 * from setAdCount (default 1).
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.ad.impl.AdType;

/**
 * 原生广告请求
 */
public class NativeAdRequest extends AdRequest {

    private NativeAdRequest(Builder builder) {
        super(builder);
    }

    @Override
    public AdType getAdType() {
        return AdType.NATIVE_AD;
    }

    public static class Builder extends AdRequest.Builder<Builder> {
        public NativeAdRequest build() {
            return new NativeAdRequest(this);
        }
    }
}
