/*
 * Hands an asset file descriptor to a MediaPlayer, choosing the setDataSource overload by API
 * level.
 */
package com.tencent.klevin.base.videoplayer.source;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;

public class AssetDataSource implements DataSource {

    private AssetFileDescriptor descriptor;

    public AssetDataSource(AssetFileDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public void setDataSource(MediaPlayer player) throws IOException {
        // MediaPlayer.setDataSource(AssetFileDescriptor) needs API 24. Older devices take the
        // descriptor's file, offset and length.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            player.setDataSource(descriptor);
        } else {
            // Offset and length confine reading to the asset's bytes within the underlying file.
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        }
    }
}
