/*
 * Base class shared by native ads. It reads exposure thresholds from the ad config, sends every
 * registered click view to one handler, reports the exposure once, and times how long the ad stays
 * shown. onLoadSuccess(width, height) marks the exposure and starts the ViewTracker. destroy
 * detaches the clicks and stops the tracker, which sends one ad_show_time report. Clicks and the
 * exposure each go through adInfo.trackingEvent, LogReporter and the optional
 * AdInteractionListener.
 */
package com.tencent.klevin.ads.image;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.ads.ad.NativeAdRequest;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.config.adsettings.AdConfigManager;
import com.tencent.klevin.e.report.LogReporter;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import java.util.ArrayList;
import java.util.List;

/**
 * 原生广告的公共部分：曝光（一次）、点击、展示时长
 */
public abstract class AbstractNativeAd extends NativeAd {

    protected final AdInfo adInfo;
    protected final Context context;
    protected final Sspservice.Position position;
    protected final ViewTracker viewTracker = new ViewTracker();
    protected final Rect visibleBounds = new Rect();
    protected final int minVisibleRatio;
    protected final long delayMs;

    private NativeAd.AdInteractionListener interactionListener;
    private final List<View> clickViews = new ArrayList<>();
    /**
     * Set by the first onLoadSuccess(width, height) and never reset, so each instance reports at
     * most one exposure.
     */
    private boolean exposed;

    public AbstractNativeAd(NativeAdRequest request, AdInfo adInfo) {
        this.adInfo = adInfo;
        context = KlevinSdk.getInstance().getContext();
        position = adInfo.getPosition();
        delayMs = AdConfigManager.getInstance().getSdkLong("ad_exposure_interval");
        // getTemplateType runs inside this constructor, so a subclass's version must not depend on
        // the subclass's own instance fields, which are not assigned yet.
        minVisibleRatio = AdConfigManager.getInstance().getStrategyInt("exposure_area_prop",
                getTemplateType(adInfo.getTemplate()));
    }

    protected abstract int getTemplateType(long template);

    public abstract boolean isSupported(NativeAdRequest adRequest);

    public abstract void onLoadSuccess(String cacheFile);

    public abstract void onLoadError(int errorCode, String errorMsg);

    public abstract void setLocalFilePath(String filePath);

    @Override
    public void registerAdInteractionViews(View view, List<View> clickViews, NativeAd.AdInteractionListener listener) {
        interactionListener = listener;
        // Copying the caller's list lets destroy detach exactly the views registered last. A null
        // list registers no click views.
        this.clickViews.clear();
        if (clickViews != null) {
            this.clickViews.addAll(clickViews);
        }
        for (View clickView : this.clickViews) {
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdClick(v);
                }
            });
        }
    }

    private void onAdClick(View view) {
        // Any failure in tracking, logging or the listener is passed to
        // KlevinManager.reportException instead of escaping into the view's click dispatch.
        try {
            adInfo.trackingEvent(2, null);
            LogReporter.report("NativeAD", adInfo.getRequestId(), "ad_click", 0, "", "", 0, "", "success", position, 0);
            if (interactionListener != null) {
                interactionListener.onAdClick(this, view);
            }
        } catch (Throwable e) {
            KlevinManager.reportException(e);
        }
    }

    /**
     * The exposure: reported once, when the ad's view is shown at width x height.
     */
    protected void onLoadSuccess(int width, int height) {
        // Only the first call sets the present flag and the show time, starts the tracker, and
        // sends the show tracking and the ad_show report.
        if (exposed) {
            return;
        }
        exposed = true;
        adInfo.setPresent();
        adInfo.getAdStat().setShowTime(System.currentTimeMillis());
        viewTracker.start();
        adInfo.trackingEvent(1, null);
        // The size is sent as text, for example "640x360" for width 640 and height 360.
        LogReporter.report("NativeAD", adInfo.getRequestId(), "ad_show", 0, "", width + "x" + height, 0, "",
                "success", position, 0);
        if (interactionListener != null) {
            interactionListener.onAdShow(this);
        }
    }

    @Override
    public void destroy() {
        // After this, clicks reach neither onAdClick nor the app. Stopping the tracker sends the
        // show-time report only if an exposure happened.
        for (View clickView : clickViews) {
            clickView.setOnClickListener(null);
        }
        clickViews.clear();
        interactionListener = null;
        viewTracker.stop();
    }

    /**
     * How long the ad's view is shown: from the exposure until paused or stopped; stop reports it once.
     */
    protected class ViewTracker {
        /**
         * Start of the current visible stretch, or 0 when none is open. shownTime sums the closed
         * stretches in milliseconds.
         */
        private long resumeTime;
        private long shownTime;
        private long mediaPosition;
        private long mediaDuration;
        private boolean started;
        private boolean stopped;

        void start() {
            if (!started) {
                started = true;
                resumeTime = System.currentTimeMillis();
            }
        }

        /**
         * @param position the media's play position, duration its length (both 0 for an image)
         */
        public void pause(long position, long duration) {
            // Adds the open stretch: resumed at 1000 and paused at 4500 adds 3500 ms. Zeroing
            // resumeTime makes a second pause add nothing.
            if (resumeTime != 0) {
                shownTime += System.currentTimeMillis() - resumeTime;
                resumeTime = 0;
            }
            mediaPosition = position;
            mediaDuration = duration;
        }

        public void stop() {
            // Reports at most once, and only after start. The last recorded media values are
            // passed back in, so the final pause closes any open stretch without changing them.
            if (!started || stopped) {
                return;
            }
            stopped = true;
            pause(mediaPosition, mediaDuration);
            // The total is cast to int for the report's last argument. The media part reads like
            // "15000/30000".
            LogReporter.report("NativeAD", adInfo.getRequestId(), "ad_show_time", 0, "",
                    mediaPosition + "/" + mediaDuration, 0, "", "success", position, (int) shownTime);
        }
    }
}
