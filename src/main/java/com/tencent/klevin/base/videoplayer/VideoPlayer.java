/*
 * Contract for a video player: playback and mute control, and a data source given as a URL or a
 * MediaDataSource. It also exposes position and duration, plus nested callbacks for percent and
 * seek, progress, lifecycle events and info codes.
 */
package com.tencent.klevin.base.videoplayer;

import android.media.MediaDataSource;

public interface VideoPlayer {

    PlayerState getVideoState();

    boolean isMuted();

    boolean isPlaying();

    void pause();

    void play();

    void setDataSource(MediaDataSource mediaDataSource);

    void setDataSource(String url);

    void muteAudio();

    void unmuteAudio();

    int getCurrentPosition();

    /**
     * AdVideoAudioHandler sends this value with each stall it reports.
     */
    int getDuration();

    interface VideoPlayerCallback {
        void onPercent(int percent);

        void onSeekComplete(int position);
    }

    interface VideoProgressListener {
        void onProgress(int currentPosition, int duration);
    }

    interface PlayerEventListener {
        void onVideoPrepared();

        void onVideoStart();

        void onVideoPause();

        void onVideoResume();

        void onVideoStop();

        void onVideoComplete();

        void onVideoError(int what, int extra);
    }

    interface PlayerInfoListener {
        void onInfo(int what, int extra);
    }
}
