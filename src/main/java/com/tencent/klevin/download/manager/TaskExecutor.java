/*
 * Control operations for download tasks, implemented by DownloadScheduler; each method takes the
 * task it acts on, and pause also takes the reason that DownloadScheduler puts into the PAUSE
 * status.
 */
package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.engine.PauseReason;
import com.tencent.klevin.download.task.DownloadTask;

/**
 * 执行下载任务的各项操作
 */
interface TaskExecutor {
    /** 在任务管理线程上依次执行 */
    void execute(Runnable runnable);

    void start(DownloadTask task);

    /** 丢弃已下载的内容, 从头下载 */
    void restart(DownloadTask task);

    /** 从已写入的位置继续下载 */
    void resume(DownloadTask task, boolean auto);

    void pause(DownloadTask task, PauseReason reason);

    void delete(DownloadTask task);

    /** 任务的应用已安装 */
    void installed(DownloadTask task);
}
