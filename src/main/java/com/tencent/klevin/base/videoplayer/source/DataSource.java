package com.tencent.klevin.base.videoplayer.source;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A video source that can set itself on a MediaPlayer.
 */
public interface DataSource {
    void setDataSource(MediaPlayer player) throws IOException;
}
