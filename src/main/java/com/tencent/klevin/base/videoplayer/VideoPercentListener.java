package com.tencent.klevin.base.videoplayer;

/**
 * The player's controls: shown or hidden on touch, told the progress and the mute state.
 */
public interface VideoPercentListener {
    void setMediaPlayer(VideoPlayer player);

    void show();

    void hide();

    boolean isShown();

    void refreshMuteState();

    void onPercent(int percent);
}
