/*
 * Turns loaded ad data into native image ads. Ads that fail the request's support check are
 * dropped, and the rest go to the load listener as one list. Each kept ad starts caching its
 * material and learns the result through its own success or error callback.
 */
package com.tencent.klevin.loader;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ad.impl.ErrorCode;
import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.ads.ad.NativeAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.image.NativeImageAd;

import java.util.ArrayList;
import java.util.List;

public class NativeAdLoader extends AdLoader {

    public NativeAdLoader(NativeAdRequest adRequest, NativeAd.NativeAdLoadListener loadListener) {
        super(adRequest, loadListener);
    }

    /**
     * 广告先交给应用，图片缓存好后再交给各广告（未缓存时广告从 URL 加载图片）
     */
    @Override
    void onAdsLoaded(List<AdInfo> ads) {
        final List<NativeAd> nativeAds = new ArrayList<>();
        for (AdInfo adInfo : ads) {
            final NativeImageAd nativeAd = new NativeImageAd((NativeAdRequest) adRequest, adInfo);
            // Unsupported ads are skipped before caching starts, so they neither appear in the
            // list nor download material.
            if (!nativeAd.isSupported((NativeAdRequest) adRequest)) {
                continue;
            }
            nativeAds.add(nativeAd);
            adInfo.cacheAd(new AdInfo.SimpleCacheMaterialCallback() {
                @Override
                public void onFailed() {
                    nativeAd.onLoadError(ErrorCode.AD_IMAGE_DOWNLOAD_ERROR.code, ErrorCode.AD_IMAGE_DOWNLOAD_ERROR.message);
                }

                @Override
                public void onCached(AdInfo ad) {
                    nativeAd.setLocalFilePath(ad.getCreativeLocalFile());
                    nativeAd.onLoadSuccess(ad.getCreativeLocalFile());
                }
            });
        }
        // The list is posted as soon as caching has been started, not after it finishes, and it
        // may be empty when no ad passed the check.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loadListener != null) {
                        ((NativeAd.NativeAdLoadListener) loadListener).onAdLoaded(nativeAds);
                    }
                } catch (Throwable e) {
                    // Exceptions thrown by the app's listener are reported rather than propagated
                    // into the handler's thread.
                    KlevinManager.reportException(e);
                }
            }
        });
    }
}
