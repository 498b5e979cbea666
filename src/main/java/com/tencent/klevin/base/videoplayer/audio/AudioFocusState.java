package com.tencent.klevin.base.videoplayer.audio;

/**
 * What the player does on an audio focus loss.
 */
public enum AudioFocusState {
    VOLUME_OFF, VOLUME_LOW, PAUSE
}
