/*
 * Hands a URL or path string to a MediaPlayer and keeps it readable through getUrl.
 */
package com.tencent.klevin.base.videoplayer.source;

import android.media.MediaPlayer;

import java.io.IOException;

public class UrlDataSource implements DataSource {

    private String url;

    public UrlDataSource(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void setDataSource(MediaPlayer player) throws IOException {
        // An IOException from MediaPlayer passes through unchanged.
        player.setDataSource(url);
    }
}
