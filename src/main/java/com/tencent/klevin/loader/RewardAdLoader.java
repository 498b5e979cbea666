/*
 * Loads a reward ad from the first entry of the response. It caches the ad's material and, once
 * that is cached, wraps it in RewardAdImpl and posts it to the load listener through the handler.
 * A cache failure is reported as AD_FILE_NOT_EXIST instead.
 */
package com.tencent.klevin.loader;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ad.impl.AdTypeUtils;
import com.tencent.klevin.ad.impl.ErrorCode;
import com.tencent.klevin.ad.impl.RewardAdImpl;
import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.ad.RewardAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.log.KlevinLogger;

import java.util.List;

public class RewardAdLoader extends AdLoader {

    public RewardAdLoader(RewardAdRequest adRequest, RewardAd.RewardAdLoadListener loadListener) {
        super(adRequest, loadListener);
    }

    @Override
    void onAdsLoaded(List<AdInfo> ads) {
        // Only the first ad is used, so the list must hold at least one entry.
        AdInfo currentAd = ads.get(0);
        // 互动激励广告（10005）在网页模板中展示
        if (AdTypeUtils.getAdTypeCode(currentAd.getTemplate()) == 10005) {
            // The template load is requested before material caching begins, and other ad types
            // skip it.
            loadWebTemplate(currentAd);
        }
        currentAd.cacheAd(new AdInfo.SimpleCacheMaterialCallback() {
            @Override
            public void onFailed() {
                reportError(ErrorCode.AD_FILE_NOT_EXIST.code, ErrorCode.AD_FILE_NOT_EXIST.message);
            }

            @Override
            public void onCached(AdInfo ad) {
                onAdCached(ad);
            }
        });
    }

    void onAdCached(AdInfo adInfo) {
        KlevinLogger.debug("KLEVINSDK_rewardAdLoad", "加载成功: " + adRequest.getAdType());
        clearTemplateCache();
        final RewardAd rewardAd = new RewardAdImpl((RewardAdRequest) adRequest, adInfo);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null listener drops the result, and exceptions from the listener go to
                    // KlevinManager.reportException.
                    if (loadListener != null) {
                        ((RewardAd.RewardAdLoadListener) loadListener).onAdLoaded(rewardAd);
                    }
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }
}
