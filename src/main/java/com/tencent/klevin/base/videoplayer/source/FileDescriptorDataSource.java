/*
 * Hands an already open file descriptor to a MediaPlayer. Closing the descriptor remains the
 * caller's job, as with MediaPlayer itself.
 */
package com.tencent.klevin.base.videoplayer.source;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

public class FileDescriptorDataSource implements DataSource {

    private FileDescriptor descriptor;

    public FileDescriptorDataSource(FileDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public void setDataSource(MediaPlayer player) throws IOException {
        // Any IOException from the player passes through to the caller, as DataSource allows.
        player.setDataSource(descriptor);
    }
}
