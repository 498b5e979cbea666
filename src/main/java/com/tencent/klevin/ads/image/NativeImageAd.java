/*
 * Shows a single-image native ad. The constructor reads the image size and URL from the ad info.
 * getAdView builds a container with a loading panel under an ImageView and loads the image from
 * the local creative file when that file exists, otherwise from its URL. A successful load hides
 * the panel and starts a repeating visibility check. When the interaction view first counts as
 * visible, the two-argument onLoadSuccess is called once, and a second repeating check stops the
 * view tracker when the view drops below visibility. Both checks are posted through ThreadUtils
 * and removed in destroy.
 */
package com.tencent.klevin.ads.image;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ad.impl.ErrorCode;
import com.tencent.klevin.ads.ad.NativeAd;
import com.tencent.klevin.ads.ad.NativeAdRequest;
import com.tencent.klevin.ads.ad.NativeImage;
import com.tencent.klevin.ads.bean.AdImageInfo;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.nativ.view.NativeMediaView;
import com.tencent.klevin.ads.widget.LoadingPanel;
import com.tencent.klevin.ads.widget.video.ViewStatusListener;
import com.tencent.klevin.core.image.CachePolicy;
import com.tencent.klevin.core.image.ImageCallback;
import com.tencent.klevin.core.image.ImageLoader;
import com.tencent.klevin.e.report.LogReporter;
import com.tencent.klevin.utils.ThreadUtils;
import com.tencent.klevin.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 纯图文广告展示
 */
public class NativeImageAd extends AbstractNativeAd {

    private LoadingPanel loadingPanel;

    private NativeMediaView mediaView;

    private ImageView imageView;

    /**
     * Holds exactly one entry, built in the constructor from the same width, height and URL the
     * view uses.
     */
    private List<NativeImage> imageList = new ArrayList<>();

    private String imageUrl;

    private String localFilePath;

    private int imageWidth;

    private int imageHeight;

    /**
     * Set after the first loadImage call whether or not a load was issued, so later calls never
     * start a second load.
     */
    private boolean loadStarted;

    private boolean imageLoaded;

    /**
     * Once true, the visibility check stops, so onLoadSuccess(width, height) fires at most once
     * per ad.
     */
    private boolean imageShown;

    /**
     * Stops registerAdInteractionViews and a successful image load from each starting a separate
     * visibleChecker chain.
     */
    private boolean visibilityCheckPosted;

    private View interactionView;

    public NativeImageAd(NativeAdRequest request, AdInfo adInfo) {
        super(request, adInfo);
        AdImageInfo imageInfo = this.adInfo.getImageInfo();
        imageWidth = imageInfo.getWidth();
        imageHeight = imageInfo.getHeight();
        imageUrl = imageInfo.getUrl();
        localFilePath = adInfo.getCreativeLocalFile();
        imageList.add(new NativeImage(imageWidth, imageHeight, imageUrl));
    }

    @Override
    protected int getTemplateType(long template) {
        // Template 203 maps to 1003, and every other template maps to 1001.
        if (template == 203L) {
            return 1003;
        }
        return 1001;
    }

    @Override
    public boolean isSupported(NativeAdRequest adRequest) {
        return true;
    }

    @Override
    public void onLoadSuccess(String cacheFile) {

    }

    @Override
    public void onLoadError(int errorCode, String errorMsg) {

    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public void setLocalFilePath(String filePath) {
        // A load happens here only if getAdView has already created the ImageView; otherwise
        // getAdView loads the image later using this path.
        localFilePath = filePath;
        if (imageView != null) {
            loadImage();
        }
    }

    @Override
    public void destroy() {
        // After the views are nulled, a check that still runs returns early at the null
        // interactionView test.
        super.destroy();
        cancelVisibleCheck();
        imageView = null;
        interactionView = null;
        mediaView = null;
        viewTracker.stop();
        cancelInvisibleCheck();
    }

    @Override
    public void setVideoAdListener(NativeAd.VideoAdListener listener) {

    }

    @Override
    public void setAutoPlayPolicy(int autoPlayPolicy) {

    }

    @Override
    public void trackSkipEvent() {
        Map<String, Object> extra = new HashMap<>(3);
        // The placeholder key is sent with value 1 together with tracking event 5.
        extra.put("{SKIP_EVENT_TYPE}", 1);
        adInfo.trackingEvent(5, extra);
    }

    @Override
    public void setMute(boolean mute) {
        // do nothing
    }

    @Override
    public boolean isMute() {
        return true;
    }

    @Override
    public View getAdView() {
        initView();
        // An empty path skips loading here, and setLocalFilePath starts the load later; a null
        // path never reaches new File.
        if (!TextUtils.isEmpty(localFilePath)) {
            loadImage();
        }
        return mediaView;
    }

    @Override
    public int getAdViewHeight() {
        return imageHeight;
    }

    @Override
    public int getAdViewWidth() {
        return imageWidth;
    }

    @Override
    public List<NativeImage> getImageList() {
        return imageList;
    }

    @Override
    public void registerAdInteractionViews(View view, List<View> clickViews, NativeAd.AdInteractionListener listener) {
        super.registerAdInteractionViews(view, clickViews, listener);
        interactionView = view;
        scheduleVisibleCheck();
    }

    @Override
    public void registerAdInteractionViews(View view, List<View> clickViews, List<View> creativeViews, NativeAd.AdInteractionListener listener) {
        // Click views and creative views are merged into one list, so both get the same click
        // handling; a null list adds nothing.
        List<View> list = new ArrayList<>();
        if (clickViews != null) {
            list.addAll(clickViews);
        }
        if (creativeViews != null) {
            list.addAll(creativeViews);
        }
        registerAdInteractionViews(view, list, listener);
    }

    private void initView() {
        // Makes the method idempotent, so repeated getAdView calls return the same container and
        // do not rebuild it.
        if (mediaView != null) {
            return;
        }
        imageView = new ImageView(context);
        loadingPanel = new LoadingPanel(context);
        mediaView = new NativeMediaView(context);
        // The panel is added before the image view, so the image is drawn on top of it once it
        // arrives.
        mediaView.addView(loadingPanel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mediaView.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mediaView.setMediaSize(imageWidth, imageHeight);
        mediaView.setViewStatusListener(new ViewStatusListener() {
            @Override
            public void onAttachedToWindow() {

            }

            @Override
            public void onDetachedFromWindow() {

            }

            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                if (!hasFocus) {
                    // The duration is always 0 here, since getDuration returns 0 for an image ad.
                    viewTracker.pause(0, getDuration());
                }
            }

            @Override
            public void onVisibilityChanged(int visibility) {

            }

            @Override
            public void onTouchEvent(MotionEvent event) {

            }
        });

    }

    /**
     * Synchronized with the flag so that concurrent callers, such as setLocalFilePath and
     * getAdView, issue only one load.
     */
    private synchronized void loadImage() {
        if (!loadStarted) {
            File cacheFile = new File(localFilePath);
            if (cacheFile.exists()) {
                // RGB_565 uses 2 bytes per pixel, so a 1080x608 image takes 1,313,280 bytes, half
                // the ARGB_8888 size.
                ImageLoader.getInstance().load(cacheFile)
                        .cachePolicy(CachePolicy.NO_CACHE, CachePolicy.NO_STORE)
                        .config(Bitmap.Config.RGB_565)
                        .into(imageView, loadCallback);
            } else {
                ImageLoader.getInstance().load(imageUrl).cachePolicy(CachePolicy.NO_CACHE, CachePolicy.NO_STORE)
                        .config(Bitmap.Config.RGB_565)
                        .into(imageView, loadCallback);
            }
        }
        loadStarted = true;
    }

    private ImageCallback loadCallback = new ImageCallback() {
        @Override
        public void onError(Exception e) {
            // Removes the pending visibility check, so a failed image does not go on to report an
            // exposure from this path.
            cancelVisibleCheck();
            LogReporter.report("NativeAD", adInfo.getRequestId(), "show_pic_error", ErrorCode.AD_IMG_SHOW_ERROR.code, e.getMessage(), "", 0, "", "error", position, 0);

        }

        @Override
        public void onSuccess() {
            // imageLoaded is only recorded here; the visibility checks do not read it.
            imageLoaded = true;
            if (loadingPanel != null) {
                loadingPanel.setVisibility(View.GONE);
            }
            // If registerAdInteractionViews already posted a check, the posted flag makes this
            // call a no-op.
            scheduleVisibleCheck();
        }
    };

    private void onInvisibleCheck() {
        // Passing true is one of the flags handed to ViewUtils.isVisible together with the
        // inherited bounds and minimum ratio.
        if (!ViewUtils.isVisible(context, interactionView, visibleBounds, minVisibleRatio, true)) {
            viewTracker.stop();
            cancelInvisibleCheck();
        }
    }

    private void onVisibleCheck() {
        if (imageShown) {
            cancelVisibleCheck();
            return;
        }
        // While no view is registered, the check keeps polling every delayMs, because the runnable
        // re-posts itself before calling this method.
        if (interactionView == null) {
            return;
        }
        if (ViewUtils.isVisible(context, interactionView, visibleBounds, minVisibleRatio, true)) {
            // Passes the interaction view's current pixel size, not the image size, to the
            // superclass overload.
            onLoadSuccess(interactionView.getWidth(), interactionView.getHeight());
            imageShown = true;
            cancelVisibleCheck();
            // After the first exposure, polling switches from waiting for visibility to waiting
            // for invisibility.
            scheduleInvisibleCheck();
        }

    }

    private void scheduleVisibleCheck() {
        if (visibilityCheckPosted) {
            return;
        }
        visibilityCheckPosted = true;
        ThreadUtils.postDelayed(visibleChecker, delayMs);
    }

    private void scheduleInvisibleCheck() {
        // This method has no posted flag, so it relies on onVisibleCheck calling it only once
        // because imageShown is set first.
        ThreadUtils.postDelayed(invisibleChecker, delayMs);
    }

    private void cancelVisibleCheck() {
        ThreadUtils.removeCallbacks(visibleChecker);
        // Clears the flag so that a later registration or image load can start a new chain.
        visibilityCheckPosted = false;
    }

    private void cancelInvisibleCheck() {
        ThreadUtils.removeCallbacks(invisibleChecker);
    }

    private final Runnable visibleChecker = new Runnable() {
        @Override
        public void run() {
            try {
                // The next run is posted before the check, so a cancel inside the check removes
                // this freshly posted run and ends the loop. Any exception is only reported, and
                // polling continues.
                ThreadUtils.postDelayed(visibleChecker, delayMs);
                onVisibleCheck();
            } catch (Throwable e) {
                KlevinManager.reportException(e);
            }
        }
    };

    private final Runnable invisibleChecker = new Runnable() {
        @Override
        public void run() {
            try {
                // Uses the same re-post-then-check order, so cancelInvisibleCheck inside
                // onInvisibleCheck stops the loop after the tracker is stopped.
                ThreadUtils.postDelayed(invisibleChecker, delayMs);
                onInvisibleCheck();
            } catch (Throwable e) {
                KlevinManager.reportException(e);
            }
        }
    };
}
