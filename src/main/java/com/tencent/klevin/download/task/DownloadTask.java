/*
 * Holds one download's fixed identity (id, URL, target folder and name, extras) together with
 * mutable progress fields. Those fields are updated by the scheduler and read from other threads,
 * which is why they are volatile. The final and temporary files are rebuilt from folder and
 * fileName on each call rather than stored.
 */
package com.tencent.klevin.download.task;

import com.tencent.klevin.download.engine.DownloadError;
import com.tencent.klevin.download.engine.TaskStatus;

import java.io.File;
import java.util.Map;

/**
 * 一个下载任务: 下载信息与进度状态
 */
public class DownloadTask {
    public final int taskId;
    public final String url;
    public final String uniqueId;
    public final String fileName;
    public final String folder;
    public final Map<String, String> extras;
    public volatile long totalSize;
    public volatile long downloadedSize;
    /** 字节/秒 */
    public volatile long speed;
    /** 0-100 */
    public volatile int progress;
    /**
     * A new task starts at NONE, which is the status on which DefaultTaskCallback saves the app
     * info.
     */
    private volatile TaskStatus status = TaskStatus.NONE;
    private volatile DownloadError error;

    public DownloadTask(int taskId, String url, String uniqueId, String fileName, String folder, Map<String, String> extras) {
        this.taskId = taskId;
        this.url = url;
        this.uniqueId = uniqueId;
        this.fileName = fileName;
        this.folder = folder;
        this.extras = extras;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public DownloadError getError() {
        return error;
    }

    public void setError(DownloadError error) {
        this.error = error;
    }

    public File getFile() {
        return new File(folder, fileName);
    }

    public File getTempFile() {
        // The partial data sits next to the target with a .tmp suffix; for example, app.apk
        // becomes app.apk.tmp.
        return new File(folder, fileName + ".tmp");
    }

    /**
     * 下载完成的文件存在且大小正确
     */
    public boolean isFileValid() {
        File file = getFile();
        // A totalSize of 0 or -1 (unknown length) skips the size check, so any existing regular
        // file counts as valid.
        return file.isFile() && (totalSize <= 0 || file.length() == totalSize);
    }

    @Override
    public String toString() {
        return "taskId=" + taskId + ", uniqueId=" + uniqueId + ", url=" + url + ", file=" + getFile()
                + ", status=" + status + ", " + downloadedSize + "/" + totalSize;
    }
}
