/*
 * Holds status listeners and sends each one a copy of a task whenever dispatch is called.
 */
package com.tencent.klevin.download.engine.core;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.download.engine.DownloadListener;
import com.tencent.klevin.download.engine.TaskStatus;
import com.tencent.klevin.download.task.DownloadTask;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 把任务状态分发给所有监听者
 */
public class ListenerDispatcher {
    /**
     * Copy-on-write lets dispatch iterate while listeners are added or removed on other threads.
     * addIfAbsent keeps one entry per listener, and null is ignored.
     */
    private final CopyOnWriteArrayList<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(DownloadListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * 每个监听者收到任务在此状态时的副本, 之后的变化不影响它 (监听者可在其它线程上读取)
     */
    public void dispatch(TaskStatus status, DownloadTask task) {
        DownloadTask copy = new DownloadTask(task.taskId, task.url, task.uniqueId, task.fileName, task.folder, task.extras);
        copy.totalSize = task.totalSize;
        copy.downloadedSize = task.downloadedSize;
        copy.speed = task.speed;
        copy.progress = task.progress;
        // The status comes from the argument rather than from the task, so the copy reports the
        // state being dispatched.
        copy.setStatus(status);
        copy.setError(task.getError());
        // Each listener is called inside its own try, so one that throws is reported and the rest
        // still run.
        for (DownloadListener listener : listeners) {
            try {
                listener.onStatusChanged(copy);
            } catch (Throwable t) {
                KlevinManager.reportException(t);
            }
        }
    }
}
