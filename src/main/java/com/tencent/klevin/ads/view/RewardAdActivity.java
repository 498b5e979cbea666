/*
 * Plays the creative video in a SurfaceView through VideoPlayerImpl and an AdVideoController that
 * tracks and reports playback. The first start counts as the show. Progress past adRewardDuration,
 * or completion, grants the reward once, and a video error closes the ad with an error. Clicking
 * the video counts as a click, and closing before the reward reports a skip through notifySkip,
 * which InteractiveActivity also uses. Playback follows the activity's pause and resume until the
 * video completes, and the controller and player are released on destroy.
 */
package com.tencent.klevin.ads.view;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.klevin.R;
import com.tencent.klevin.ad.impl.ErrorCode;
import com.tencent.klevin.ad.impl.RewardAdImpl;
import com.tencent.klevin.ads.ad.RewardAd;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.widget.video.report.AdVideoController;
import com.tencent.klevin.base.videoplayer.AdTracker;
import com.tencent.klevin.base.videoplayer.VideoPlayer;
import com.tencent.klevin.base.videoplayer.player.VideoPlayerImpl;
import com.tencent.klevin.listener.AdListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 激励视频广告页：播放素材视频，观看满 adRewardDuration 秒（或播完）后发放奖励
 */
public class RewardAdActivity extends InterstitialAdActivity {

    VideoPlayerImpl player;
    private AdVideoController controller;
    /**
     * Reward threshold in milliseconds. The default of 30 seconds gives 30000.
     */
    private int rewardMillis;
    private boolean rewarded;
    /**
     * Set on completion, so onResume does not restart a finished video and onPause leaves it
     * alone.
     */
    private boolean completed;

    @Override
    protected void showAd() {
        imageView.setVisibility(View.GONE);
        closeView.setText(R.string.klevin_ad_skip);
        rewardMillis = getIntent().getIntExtra("adRewardDuration", 30) * 1000;
        player = new VideoPlayerImpl(this, null);
        controller = new AdVideoController() {
            @Override
            public void onStart() {
                super.onStart();
                // The shown flag in notifyShow keeps repeated starts from reporting another show.
                notifyShow();
            }

            @Override
            public void onVideoComplete() {
                super.onVideoComplete();
                completed = true;
                // Completion grants the reward even when the video is shorter than rewardMillis,
                // then tells the listener that playback completed.
                notifyReward();
                RewardAd.RewardAdListener listener = RewardAdImpl.getLastShownListener();
                if (listener != null) {
                    listener.onVideoComplete();
                }
            }

            @Override
            public void onVideoError(int what, int extra) {
                super.onVideoError(what, extra);
                notifyError(ErrorCode.SDK_INTERNAL_ERROR.code, "video error, what = " + what + ", extra = " + extra);
                // A playback error ends the ad after the error is reported. If the reward was not
                // granted, no skip is reported because onCloseClick is not involved.
                finish();
            }
        };
        controller.setAdInfo(adInfo);
        controller.setPosId(String.valueOf(adInfo.getPosId()));
        controller.setTracker(new AdTracker());
        controller.setReportEnabled(true);
        controller.setPlayer(player);
        controller.setProgressListener(new VideoPlayer.VideoProgressListener() {
            @Override
            public void onProgress(int currentPosition, int duration) {
                // With rewardMillis at 30000, the first progress report at or past 30000 grants
                // the reward, and later reports are no-ops.
                if (currentPosition >= rewardMillis) {
                    notifyReward();
                }
            }
        });
        player.setEventListener(controller);
        player.setVideoPlayerCallback(controller);

        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The null check skips a surface that appears after onDestroy has released the
                // player.
                if (player != null) {
                    player.setSurfaceHolder(holder);
                    player.surfaceAvailable();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyClick();
            }
        });
        // Index 0 keeps the video below the container's existing children.
        container.addView(surfaceView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        player.reinitialize();
        // The cached local file is used when present. Otherwise the video plays from the creative
        // URL.
        player.setDataSource(adInfo.isCreativeFileExists() ? adInfo.getCreativeLocalFile() : adInfo.getCreativeUrl());
        // autoMute defaults to false, so audio plays unless the intent asks otherwise.
        if (getIntent().getBooleanExtra("autoMute", false)) {
            player.muteAudio();
        }
        player.enablePlayback();
        player.play();
    }

    private void notifyReward() {
        if (rewarded) {
            return;
        }
        rewarded = true;
        closeView.setText(R.string.klevin_ad_close);
        RewardAd.RewardAdListener listener = RewardAdImpl.getLastShownListener();
        if (listener != null) {
            listener.onReward();
        }
    }

    @Override
    protected void onCloseClick() {
        if (!rewarded) {
            notifySkip(adInfo);
        }
        super.onCloseClick();
    }

    /**
     * 奖励发放前关闭：上报跳过
     */
    static void notifySkip(AdInfo adInfo) {
        // Static so InteractiveActivity can report the same skip. The extra maps the
        // {SKIP_EVENT_TYPE} key to 1 for the skip tracking event, and the app then gets onAdSkip.
        Map<String, Object> extra = new HashMap<>(1);
        extra.put("{SKIP_EVENT_TYPE}", 1);
        adInfo.trackingEvent(TRACKING_SKIP, extra);
        RewardAd.RewardAdListener listener = RewardAdImpl.getLastShownListener();
        if (listener != null) {
            listener.onAdSkip();
        }
    }

    @Override
    protected AdListener getListener() {
        return RewardAdImpl.getLastShownListener();
    }

    @Override
    protected void clearListener() {
        RewardAdImpl.clearLastShownListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A completed video is not restarted when the activity comes back.
        if (player != null && !completed) {
            player.play();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null && !completed) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // The controller is released before the player it drives. Nulling player makes later
        // surface and lifecycle callbacks skip it.
        if (player != null) {
            controller.release();
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
