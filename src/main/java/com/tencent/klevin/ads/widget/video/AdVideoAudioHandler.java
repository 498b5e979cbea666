/*
 * Measures stalls in ad video playback. start opens a stall on the tracker. stop closes it and,
 * only if one was open, reports the stall count, total stall time and the player's duration
 * through the callback. release closes any open stall first, then drops the player and callback,
 * so later calls report nothing.
 */
package com.tencent.klevin.ads.widget.video;

import com.tencent.klevin.base.videoplayer.AdTracker;
import com.tencent.klevin.base.videoplayer.VideoPlayer;

/**
 * 播放中断（暂停、完成、出错）到恢复播放之间记为一次卡顿：start 开始，stop 结束并经回调上报（次数、累计时长、视频时长）
 */
public class AdVideoAudioHandler {
    private VideoPlayer player;
    private AdTracker tracker;
    private AdAudioFocusCallback callback;

    public interface AdAudioFocusCallback {
        void onStuck(int count, int time, int duration);
    }

    public AdVideoAudioHandler(VideoPlayer player, AdTracker tracker, AdAudioFocusCallback callback) {
        this.player = player;
        // A null tracker is replaced by a fresh one, so start and stop never check it for null.
        this.tracker = tracker != null ? tracker : new AdTracker();
        this.callback = callback;
    }

    public void start() {
        tracker.onStuckStart(System.currentTimeMillis());
    }

    public void stop() {
        if (tracker.onStuckEnd(System.currentTimeMillis()) && callback != null && player != null) {
            callback.onStuck(tracker.getStuckCount(), tracker.getStuckTime(), player.getDuration());
        }
    }

    public void release() {
        stop();
        player = null;
        callback = null;
    }
}
