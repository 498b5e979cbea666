/*
 * Drives periodic progress reporting for a VideoPlayer. Player start and resume launch a
 * self-reposting task that reads position and duration once a second, while pause, stop,
 * completion, error and release cancel it. Each poll feeds three receivers in order: the percent
 * listener, the overridable onProgress hook and the progress listener. Polling does nothing until
 * a player is set, and release drops the task, the player and the percent listener.
 */
package com.tencent.klevin.base.videoplayer.controller;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.base.videoplayer.BaseVideoPlayer;
import com.tencent.klevin.base.videoplayer.VideoPercentListener;
import com.tencent.klevin.base.videoplayer.VideoPlayer;
import com.tencent.klevin.utils.ThreadUtils;

public class VideoPlayerController extends BaseVideoPlayer implements VideoPlayer.VideoPlayerCallback {

    private VideoPlayer.VideoPlayerCallback playerCallback;
    protected VideoPercentListener percentListener;
    private VideoPlayer.VideoProgressListener progressListener;
    private boolean tracking;
    protected VideoPlayer player;
    // Polls playback progress once a second while playing.
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            try {
                pollProgress();
            } catch (Throwable e) {
                KlevinManager.reportException(e);
            } finally {
                ThreadUtils.postDelayed(progressTask, 1000L);
            }
        }
    };

    private void startTracking() {
        // Keeps a second start from posting a second copy of the task, which would double the poll
        // rate.
        if (tracking) {
            return;
        }
        tracking = true;
        // The first poll runs at once, later ones every second.
        ThreadUtils.post(progressTask);
    }

    private void stopTracking() {
        ThreadUtils.removeCallbacks(progressTask);
        tracking = false;
    }

    private void pollProgress() {
        if (player == null) {
            return;
        }
        int currentPosition = player.getCurrentPosition();
        int duration = player.getDuration();
        // A negative position or non-positive duration gives nothing to measure, and skipping it
        // also avoids dividing by zero.
        if (currentPosition < 0 || duration <= 0) {
            return;
        }
        // Integer percent, rounded down: 4500 of 18000 gives 25.
        int progress = (currentPosition * 100) / duration;
        // Read into a local so clearing the field between the check and the call cannot reach a
        // null.
        VideoPercentListener listener = percentListener;
        if (listener != null) {
            listener.onPercent(progress);
        }
        onProgress(currentPosition, duration);
        VideoPlayer.VideoProgressListener progressListener = this.progressListener;
        if (progressListener != null) {
            progressListener.onProgress(currentPosition, duration);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPercent(int percent) {
        // A percent callback from the player also triggers a poll, so onProgress can run between
        // timer ticks.
        pollProgress();
        if (playerCallback != null) {
            playerCallback.onPercent(percent);
        }
    }

    /**
     * Empty hook, called by each poll that passes the checks, with the same position and duration
     * used for the percent.
     */
    protected void onProgress(int currentPosition, int duration) {
    }

    public void setPercentListener(VideoPercentListener listener) {
        this.percentListener = listener;
    }

    public void setCallback(VideoPlayer.VideoPlayerCallback callback) {
        this.playerCallback = callback;
    }

    public void setProgressListener(VideoPlayer.VideoProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setPlayer(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void onResume() {
        super.onResume();
        startTracking();
    }

    @Override
    public void onPlayerStart() {
        super.onPlayerStart();
        startTracking();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTracking();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopTracking();
    }

    public void release() {
        if (progressTask != null) {
            ThreadUtils.removeCallbacks(progressTask);
            progressTask = null;
        }
        tracking = false;
        player = null;
        percentListener = null;
    }

    @Override
    public void onVideoComplete() {
        super.onVideoComplete();
        stopTracking();
        // Polling has stopped, and a rounded-down last poll may never reach 100, so a final 100 is
        // posted; the listener is read when the task runs, so a release before then skips it.
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                try {
                    VideoPercentListener listener = percentListener;
                    if (listener != null) {
                        listener.onPercent(100);
                    }
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    @Override
    public void onVideoError(int what, int extra) {
        super.onVideoError(what, extra);
        stopTracking();
    }
}
