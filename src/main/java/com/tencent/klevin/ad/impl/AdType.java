/*
 * Ad formats; InterstitialAdRequest, NativeAdRequest and RewardAdRequest each report theirs from
 * getAdType.
 */
package com.tencent.klevin.ad.impl;

public enum AdType {
    SPLASH_AD,
    REWARD_AD,
    INTERSTITIAL_AD,
    NATIVE_AD,
    NATIVE_EXPRESS_AD
}
