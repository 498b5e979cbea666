/*
 * Read-only view of a download task, as DownloadService hands it out: id, source, file location,
 * status, sizes, progress and extras.
 */
package com.tencent.klevin.download.engine;

import java.io.File;
import java.util.Map;

/**
 * 下载任务的只读快照
 */
public class DownloadInfoSnapshot {
    public final int taskId;
    public final String url;
    public final String uniqueId;
    public final String fileName;
    public final String filePath;
    public final TaskStatus status;
    public final long totalSize;
    public final long downloadedSize;
    public final int progress;
    public final Map<String, String> extras;

    public DownloadInfoSnapshot(int taskId, String url, String uniqueId, String fileName, String filePath,
                                TaskStatus status, long totalSize, long downloadedSize, int progress,
                                Map<String, String> extras) {
        this.taskId = taskId;
        this.url = url;
        this.uniqueId = uniqueId;
        this.fileName = fileName;
        this.filePath = filePath;
        this.status = status;
        this.totalSize = totalSize;
        this.downloadedSize = downloadedSize;
        this.progress = progress;
        this.extras = extras;
    }

    /**
     * Valid means the path is an existing regular file and, when totalSize is known, its length
     * matches exactly. With totalSize 0 any existing file passes; with 1024, a 1000-byte partial
     * file fails.
     */
    public boolean isFileValid() {
        File file = new File(filePath);
        return file.isFile() && (totalSize <= 0 || file.length() == totalSize);
    }
}
