/*
 * Public native ad API. load hands a NativeAdLoader to the shared dispatcher, and the listener
 * receives a List of NativeAd. The app places each ad's view or images itself and registers the
 * views that report shows and clicks through AdInteractionListener.
 */
package com.tencent.klevin.ads.ad;

import android.view.View;

import com.tencent.klevin.listener.AdLoadListener;
import com.tencent.klevin.loader.AdLoadDispatcher;
import com.tencent.klevin.loader.NativeAdLoader;

import java.util.List;

/**
 * 原生广告
 */
public abstract class NativeAd {

    /**
     * 加载原生广告（数量见请求的 adCount），结果回调给 listener
     */
    public static void load(NativeAdRequest request, NativeAdLoadListener listener) {
        AdLoadDispatcher.getInstance().load(new NativeAdLoader(request, listener));
    }

    public abstract View getAdView();

    public abstract int getAdViewWidth();

    public abstract int getAdViewHeight();

    public abstract List<NativeImage> getImageList();

    public abstract long getDuration();

    public abstract void setVideoAdListener(VideoAdListener listener);

    public abstract void setAutoPlayPolicy(int autoPlayPolicy);

    public abstract void setMute(boolean mute);

    public abstract boolean isMute();

    public abstract void trackSkipEvent();

    /**
     * This overload takes no separate creative views; the other one adds them alongside the click
     * views.
     */
    public abstract void registerAdInteractionViews(View view, List<View> clickViews, AdInteractionListener listener);

    public abstract void registerAdInteractionViews(View view, List<View> clickViews, List<View> creativeViews,
                                                    AdInteractionListener listener);

    public abstract void destroy();

    /**
     * Events of a video ad's playback; an image ad has none.
     */
    public interface VideoAdListener {
    }

    public interface AdInteractionListener {
        void onAdShow(NativeAd ad);

        void onAdClick(NativeAd ad, View view);
    }

    /**
     * The result is a list, unlike the single ad delivered by the interstitial and reward load
     * listeners.
     */
    public interface NativeAdLoadListener extends AdLoadListener<List<NativeAd>> {
    }
}
