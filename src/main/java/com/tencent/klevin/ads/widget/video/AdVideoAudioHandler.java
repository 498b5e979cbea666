package com.tencent.klevin.ads.widget.video;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.base.videoplayer.AdTracker;
import com.tencent.klevin.base.videoplayer.PlayerState;
import com.tencent.klevin.base.videoplayer.VideoPlayer;
import com.tencent.klevin.utils.ThreadUtils;

/**
 * 轮询播放器位置：处于播放状态而位置不前进即为卡顿，卡顿结束时经回调上报（次数、累计时长、视频时长）
 */
public class AdVideoAudioHandler {
    private static final long INTERVAL = 500L;

    private VideoPlayer player;
    private AdTracker tracker;
    private AdAudioFocusCallback callback;
    private int lastPosition = -1;
    private boolean running;

    public interface AdAudioFocusCallback {
        void onStuck(int start, int end, int duration);
    }

    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            try {
                check();
                if (running) {
                    ThreadUtils.postDelayed(checkTask, INTERVAL);
                }
            } catch (Throwable e) {
                KlevinManager.reportException(e);
            }
        }
    };

    public AdVideoAudioHandler(VideoPlayer player, AdTracker tracker, AdAudioFocusCallback callback) {
        this.player = player;
        this.tracker = tracker != null ? tracker : new AdTracker();
        this.callback = callback;
    }

    private void check() {
        if (player == null) {
            return;
        }
        int position = player.getCurrentPosition();
        if (player.getVideoState() == PlayerState.PLAY && position == lastPosition) {
            tracker.onStuckStart(System.currentTimeMillis());
        } else {
            finishStuck();
        }
        lastPosition = position;
    }

    private void finishStuck() {
        if (tracker.onStuckEnd(System.currentTimeMillis()) && callback != null && player != null) {
            callback.onStuck(tracker.getStuckCount(), tracker.getStuckTime(), player.getDuration());
        }
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        lastPosition = -1;
        ThreadUtils.postDelayed(checkTask, INTERVAL);
    }

    public void stop() {
        running = false;
        ThreadUtils.removeCallbacks(checkTask);
        finishStuck();
    }

    public void release() {
        stop();
        player = null;
        callback = null;
    }
}
