/*
 * The states a video player reports through getVideoState.
 */
package com.tencent.klevin.base.videoplayer;

public enum PlayerState {
    UNINITIALIZED, PREPARED, PLAY, PAUSE, STOP, END, ERROR
}
