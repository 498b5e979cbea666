/*
 * Reads the AdInfo parcel from the intent, inflates a layout with a container, an image and a
 * close button, then calls showAd, which subclasses override to render other media. notifyShow,
 * notifyClick and notifyError send tracking events and reach the app's AdListener through
 * getListener, which subclasses point at their own listener store. On destroy, the close event and
 * onAdClosed fire only if the ad was shown, and the listener is cleared last.
 */
package com.tencent.klevin.ads.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.klevin.R;
import com.tencent.klevin.ad.impl.ErrorCode;
import com.tencent.klevin.ad.impl.InterstitialAdImpl;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.widget.download.JsDownloadNotifier;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.download.apkdownloader.AdDownloadInfo;
import com.tencent.klevin.download.manager.DownloadManager;
import com.tencent.klevin.listener.AdListener;

/**
 * 插屏广告页：展示缓存到本地的图片素材
 */
public class InterstitialAdActivity extends Activity {
    protected static final String TAG = "KLEVINSDK_adActivity";
    // 跟踪事件类型
    protected static final int TRACKING_SHOW = 1;
    protected static final int TRACKING_CLICK = 2;
    protected static final int TRACKING_CLOSE = 4;
    protected static final int TRACKING_SKIP = 5;
    // 推广类型：应用下载
    protected static final int PROMOTED_TYPE_APP_DOWNLOAD = 2;

    protected AdInfo adInfo;
    protected FrameLayout container;
    protected ImageView imageView;
    protected TextView closeView;
    protected JsDownloadNotifier downloadNotifier;
    /**
     * Package-private so subclasses in this package can check it. notifyShow sets it once, and
     * onDestroy reads it to decide whether a close is reported.
     */
    boolean shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adInfo = getIntent().getParcelableExtra("adInfo");
        // Without the parcel there is nothing to show, so the activity closes before any view or
        // listener is touched.
        if (adInfo == null) {
            finish();
            return;
        }
        setContentView(R.layout.klevin_activity_ad);
        container = findViewById(R.id.klevin_ad_container);
        imageView = findViewById(R.id.klevin_ad_image);
        closeView = findViewById(R.id.klevin_ad_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClick();
            }
        });
        showAd();
    }

    protected void showAd() {
        Bitmap bitmap = BitmapFactory.decodeFile(adInfo.getCreativeLocalFile());
        // A null bitmap means the local creative could not be decoded. The error goes to the
        // listener, and no show is reported.
        if (bitmap == null) {
            notifyError(ErrorCode.AD_IMG_SHOW_ERROR.code, ErrorCode.AD_IMG_SHOW_ERROR.message);
            finish();
            return;
        }
        imageView.setImageBitmap(bitmap);
        // The notifier gets a null bridge here. InterstitialWebAdActivity passes its JsBridge
        // instead.
        downloadNotifier = new JsDownloadNotifier(adInfo, InterstitialAdImpl.getLastShownDownloadListener(), null);
        downloadNotifier.registerListener();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyClick();
            }
        });
        notifyShow();
    }

    protected void onCloseClick() {
        finish();
    }

    protected AdListener getListener() {
        return InterstitialAdImpl.getLastShownListener();
    }

    protected void clearListener() {
        InterstitialAdImpl.clearLastShownListener();
    }

    protected void notifyShow() {
        // The shown flag makes the show tracking and onAdShow fire once, however many paths call
        // this.
        if (shown) {
            return;
        }
        shown = true;
        adInfo.trackingEvent(TRACKING_SHOW, null);
        AdListener listener = getListener();
        if (listener != null) {
            listener.onAdShow();
        }
    }

    protected void notifyClick() {
        // Unlike the show, every click is tracked and reported, and an app-download promotion
        // starts a download on each click.
        adInfo.trackingEvent(TRACKING_CLICK, null);
        startDownload();
        AdListener listener = getListener();
        if (listener != null) {
            listener.onAdClick();
        }
    }

    protected void notifyError(int code, String message) {
        KlevinLogger.error(TAG, "show ad failed: " + code + ", " + message);
        AdListener listener = getListener();
        if (listener != null) {
            listener.onAdError(code, message);
        }
    }

    private void startDownload() {
        // A download starts only for promoted type 2 and only when a DownloadManager service is
        // registered.
        if (adInfo.getPromotedType() != PROMOTED_TYPE_APP_DOWNLOAD) {
            return;
        }
        DownloadManager downloadManager = ServiceRouter.getInstance().getService(DownloadManager.class);
        if (downloadManager != null) {
            downloadManager.start(AdDownloadInfo.create(adInfo));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloadNotifier != null) {
            downloadNotifier.unregisterListener();
        }
        // A close is reported only after a show, so an ad that failed before notifyShow gets an
        // error but no onAdClosed.
        if (shown) {
            adInfo.trackingEvent(TRACKING_CLOSE, null);
            AdListener listener = getListener();
            if (listener != null) {
                listener.onAdClosed();
            }
        }
        // Clearing runs last so onAdClosed is delivered through the listener before it is dropped.
        clearListener();
    }
}
