/*
 * Turns the numeric template carried by an ad into the SDK's ad type, a display name and a grouped
 * numeric code. Both name methods use the same type-to-name table. getAdTypeNameByCode first
 * passes the template through toAdType, so an unknown template ends up named TemplateAD.
 */
package com.tencent.klevin.ad.impl;

public class AdTypeUtils {

    public static AdType toAdType(long template) {
        // The long is narrowed to int before matching, so only its low 32 bits count. Any value
        // with no case, including 0 or a negative number, falls through to NATIVE_EXPRESS_AD. For
        // example, 203 gives NATIVE_AD and 302 gives REWARD_AD.
        switch ((int) template) {
            case 100:
            case 101:
                return AdType.SPLASH_AD;
            case 201:
            case 202:
            case 203:
            case 204:
                return AdType.NATIVE_AD;
            case 102:
            case 103:
            case 301:
            case 302:
                return AdType.REWARD_AD;
            case 104:
            case 105:
                return AdType.INTERSTITIAL_AD;
            default:
                return AdType.NATIVE_EXPRESS_AD;
        }
    }

    public static String toAdTypeName(AdType adType) {
        String adTypeName = "";
        // Switching on a null enum throws NullPointerException, and a constant with no case here
        // leaves the empty string.
        switch (adType) {
            case SPLASH_AD:
                adTypeName = "NewSplashAD";
                break;
            case REWARD_AD:
                adTypeName = "EncourageAD";
                break;
            case INTERSTITIAL_AD:
                adTypeName = "InterstitialAD";
                break;
            case NATIVE_AD:
                adTypeName = "NativeAD";
                break;
            case NATIVE_EXPRESS_AD:
                adTypeName = "TemplateAD";
                break;
        }

        return adTypeName;
    }

    public static String getAdTypeNameByCode(long template) {
        AdType adType = toAdType(template);
        String adTypeName = "";
        switch (adType) {
            case SPLASH_AD:
                adTypeName = "NewSplashAD";
                break;
            case REWARD_AD:
                adTypeName = "EncourageAD";
                break;
            case INTERSTITIAL_AD:
                adTypeName = "InterstitialAD";
                break;
            case NATIVE_AD:
                adTypeName = "NativeAD";
                break;
            case NATIVE_EXPRESS_AD:
                adTypeName = "TemplateAD";
                break;
        }

        return adTypeName;
    }

    /**
     * 获取广告模板代码
     */
    public static int getAdTypeCode(long template) {
        // Groups templates like toAdType, except that the reward templates split in two: 102 and
        // 103 give 10002, while 301 and 302 give 10005. Unknown templates give 10000, which lines
        // up with the NATIVE_EXPRESS_AD fallback.
        switch ((int) template) {
            case 100:
            case 101:
                return 10001;
            case 102:
            case 103:
                return 10002;
            case 201:
            case 202:
            case 203:
            case 204:
                return 10004;
            case 301:
            case 302:
                return 10005;
            case 104:
            case 105:
                return 10003;
            default:
                return 10000;
        }
    }
}
