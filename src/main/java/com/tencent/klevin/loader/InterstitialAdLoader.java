/*
 * Interstitial loader. It keeps only the first parsed ad, optionally fetches its web template when
 * the interstitial_web_enable flag is on, and caches its materials. After caching succeeds it
 * wraps the ad in InterstitialAdImpl and posts onAdLoaded on the main thread, then caches any
 * icard material, whose outcome is only logged.
 */
package com.tencent.klevin.loader;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ad.impl.ErrorCode;
import com.tencent.klevin.ad.impl.InterstitialAdImpl;
import com.tencent.klevin.ads.ad.InterstitialAd;
import com.tencent.klevin.ads.ad.InterstitialAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.config.ConfigService;

import java.util.List;

public class InterstitialAdLoader extends AdLoader {

    /**
     * The ad chosen from the latest response; if a response has no ads, the previous value is
     * kept.
     */
    private AdInfo currentAd;

    public InterstitialAdLoader(InterstitialAdRequest adRequest, InterstitialAd.InterstitialAdLoadListener loadListener) {
        super(adRequest, loadListener);
    }

    @Override
    void onAdsLoaded(List<AdInfo> ads) {
        if (ads != null && ads.size() > 0) {
            currentAd = ads.get(0);
        }
        if (currentAd != null) {
            ConfigService service = ServiceRouter.getInstance().getService(ConfigService.class);
            if (service != null && service.isEnabled("interstitial_web_enable")) {
                loadWebTemplate(currentAd);
            }
            currentAd.cacheAd(new AdInfo.SimpleCacheMaterialCallback() {
                @Override
                public void onFailed() {
                    // A material caching failure is reported as an image download error, and
                    // onAdLoaded is not called.
                    reportError(ErrorCode.AD_IMAGE_DOWNLOAD_ERROR.code, ErrorCode.AD_IMAGE_DOWNLOAD_ERROR.message);
                }

                @Override
                public void onCached(AdInfo ad) {
                    onAdCached(ad);
                }
            });
        }
    }

    void onAdCached(AdInfo adInfo) {
        KlevinLogger.debug("KLEVINSDK_interstitialLoad", "加载成功: " + adRequest.getAdType());
        // Calls WebViewProvider.configure before the ad object is created and handed to the
        // listener.
        clearTemplateCache();
        final InterstitialAd interstitialAd = new InterstitialAdImpl((InterstitialAdRequest) adRequest, adInfo);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loadListener != null) {
                        ((InterstitialAd.InterstitialAdLoadListener) loadListener).onAdLoaded(interstitialAd);
                    }
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
        // Started after the success callback is posted, so icard caching never changes the load
        // result.
        if (currentAd != null && currentAd.getICardInfo() != null) {
            currentAd.cacheICardMaterial(new AdInfo.SimpleCacheMaterialCallback() {
                @Override
                public void onCached(AdInfo adInfo) {
                    KlevinLogger.info("KLEVINSDK_interstitialLoad", "cache icard material success");
                }
                @Override
                public void onFailed() {
                    KlevinLogger.error("KLEVINSDK_interstitialLoad", "cache icard material failed");
                }
            });
        }
    }
}
