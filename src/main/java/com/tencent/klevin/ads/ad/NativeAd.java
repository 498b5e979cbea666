package com.tencent.klevin.ads.ad;

import android.view.View;

import java.util.List;

/**
 * 原生广告
 */
public abstract class NativeAd {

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
}
