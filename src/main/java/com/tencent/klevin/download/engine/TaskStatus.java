/*
 * TaskManager stores these names and reads them back with valueOf, so renaming a constant breaks
 * restoring.
 */
package com.tencent.klevin.download.engine;

/**
 * 下载任务状态
 */
public enum TaskStatus {
    NONE, CREATE, START, RESTART, PROGRESS, PAUSE, COMPLETE, FAILED, DELETE, INSTALLED
}
