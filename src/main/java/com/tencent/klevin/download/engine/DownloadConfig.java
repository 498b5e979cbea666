/*
 * Engine settings: only the number of tasks that may download at the same time.
 */
package com.tencent.klevin.download.engine;

/**
 * 下载配置
 */
public class DownloadConfig {
    /** 同时下载的任务数 */
    public final int maxRunningTasks;

    public DownloadConfig(int maxRunningTasks) {
        this.maxRunningTasks = maxRunningTasks;
    }
}
