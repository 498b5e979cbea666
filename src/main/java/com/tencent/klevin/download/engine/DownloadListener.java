/*
 * Callback that receives a download task whenever its status changes.
 */
package com.tencent.klevin.download.engine;

import com.tencent.klevin.download.task.DownloadTask;

/**
 * 下载状态监听
 */
public interface DownloadListener {
    void onStatusChanged(DownloadTask task);
}
