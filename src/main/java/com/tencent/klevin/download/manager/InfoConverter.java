/*
 * Single-method contract that DefaultInfoConverter implements by building a DownloadInfoSnapshot
 * from the task's fields.
 */
package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.engine.DownloadInfoSnapshot;
import com.tencent.klevin.download.task.DownloadTask;

/**
 * 把下载任务转为对外的只读快照
 */
public interface InfoConverter {
    DownloadInfoSnapshot convert(DownloadTask task);
}
