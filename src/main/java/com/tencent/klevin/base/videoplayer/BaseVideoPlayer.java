/*
 * Adapts a player's event listener to overridable hooks that do nothing by default. The start,
 * pause, resume and stop events call the matching hook; start also calls onPlayerStart after
 * onStart.
 */
package com.tencent.klevin.base.videoplayer;

/**
 * Receives a player's events and hands them to the hooks a controller overrides.
 */
public abstract class BaseVideoPlayer implements VideoPlayer.PlayerEventListener {

    public void onStart() {
    }

    public void onPlayerStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /**
     * Neither onStuck nor onSeekComplete is called from this class; a subclass overrides them to
     * receive stall and seek events.
     */
    public void onStuck(int count, int time, int duration) {
    }

    public void onSeekComplete(int position) {
    }

    @Override
    public void onVideoPrepared() {
    }

    @Override
    public void onVideoStart() {
        // onStart runs before onPlayerStart, so a subclass can depend on that order.
        onStart();
        onPlayerStart();
    }

    @Override
    public void onVideoPause() {
        onPause();
    }

    @Override
    public void onVideoResume() {
        onResume();
    }

    @Override
    public void onVideoStop() {
        onStop();
    }

    @Override
    public void onVideoComplete() {
    }

    @Override
    public void onVideoError(int what, int extra) {
    }
}
