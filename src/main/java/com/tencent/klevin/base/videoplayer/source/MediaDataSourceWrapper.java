/*
 * Hands a MediaDataSource to a MediaPlayer and keeps it readable through getMediaDataSource.
 */
package com.tencent.klevin.base.videoplayer.source;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

public class MediaDataSourceWrapper implements DataSource {

    private MediaDataSource mediaDataSource;

    public MediaDataSourceWrapper(MediaDataSource mediaDataSource) {
        this.mediaDataSource = mediaDataSource;
    }

    public MediaDataSource getMediaDataSource() {
        return mediaDataSource;
    }

    @Override
    public void setDataSource(MediaPlayer player) {
        player.setDataSource(mediaDataSource);
    }
}
