/*
 * Builds an outward-facing DownloadInfoSnapshot from the fields of a live download task.
 */
package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.engine.DownloadInfoSnapshot;
import com.tencent.klevin.download.task.DownloadTask;

public class DefaultInfoConverter implements InfoConverter {

    @Override
    public DownloadInfoSnapshot convert(DownloadTask task) {
        // getFile joins folder and fileName, so the snapshot reports the final path even while the
        // bytes are still in the .tmp file.
        return new DownloadInfoSnapshot(task.taskId, task.url, task.uniqueId, task.fileName,
                task.getFile().getAbsolutePath(), task.getStatus(), task.totalSize, task.downloadedSize,
                task.progress, task.extras);
    }
}
