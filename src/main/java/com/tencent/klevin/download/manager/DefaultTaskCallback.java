/*
 * Reacts to each task status change reported by the task manager. A new download (status NONE)
 * that has a packageName in its extras stores an AppInfo record built from those extras. The
 * running states drive one DownloadNotification per task, which is kept in a concurrent map keyed
 * by taskId and created on first use. DELETE and INSTALLED drop that entry and cancel the system
 * notification with the same id.
 */
package com.tencent.klevin.download.manager;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.tencent.klevin.core.db.AdDatabaseHelper;
import com.tencent.klevin.core.db.AppInfo;
import com.tencent.klevin.core.db.AppInfoTable;
import com.tencent.klevin.download.apkdownloader.notification.DownloadNotification;
import com.tencent.klevin.download.apkdownloader.notification.NotificationHelper;
import com.tencent.klevin.download.engine.task.TaskManager;
import com.tencent.klevin.download.task.DownloadTask;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 任务状态变化时: 新的应用下载保存其 AppInfo (安装上报用), 并在通知栏显示下载状态
 */
public class DefaultTaskCallback implements TaskManager.Callback {

    /**
     * Holds one DownloadNotification per taskId, so that successive statuses of a task reuse the
     * same object.
     */
    private final Map<Integer, DownloadNotification> notifications = new ConcurrentHashMap<>();

    @Override
    public void onStatusChanged(Context context, DownloadTask task) {
        switch (task.getStatus()) {
            case NONE:
                saveAppInfo(context, task);
                break;
            case START:
            case RESTART:
                // START and RESTART share one display because both mark a worker beginning a
                // transfer.
                obtain(context, task).showRestarted(task);
                break;
            case PROGRESS:
                obtain(context, task).updateProgress(task);
                break;
            case PAUSE:
                obtain(context, task).showPaused(task);
                break;
            case COMPLETE:
                obtain(context, task).showComplete(task);
                break;
            case FAILED:
                // A failure that carries no DownloadError shows an empty message instead of
                // dereferencing null.
                obtain(context, task).showFailed(task.getError() == null ? "" : task.getError().message, task);
                break;
            case DELETE:
            case INSTALLED:
                // The map entry is removed first, so any later status for this id builds a fresh
                // DownloadNotification; the task id is also the id passed to cancel.
                notifications.remove(task.taskId);
                NotificationManager manager = NotificationHelper.getNotificationManager(context);
                if (manager != null) {
                    manager.cancel(task.taskId);
                }
                break;
            default:
                break;
        }
    }

    private DownloadNotification obtain(Context context, DownloadTask task) {
        DownloadNotification notification = notifications.get(task.taskId);
        if (notification == null) {
            notification = new DownloadNotification(context, task);
            notifications.put(task.taskId, notification);
        }
        return notification;
    }

    private void saveAppInfo(Context context, DownloadTask task) {
        Map<String, String> extras = task.extras;
        // Nothing is saved without a non-empty packageName; other missing keys become null fields
        // in the AppInfo.
        if (extras == null || TextUtils.isEmpty(extras.get("packageName"))) {
            return;
        }
        AppInfoTable table = AdDatabaseHelper.getInstance(context).getAppInfoTable();
        if (table != null) {
            table.save(new AppInfo(extras.get("packageName"), extras.get("appName"),
                    split(extras.get("downloadTrackUrls")), split(extras.get("installTrackUrls")),
                    extras.get("appIconUrl"), System.currentTimeMillis()));
        }
    }

    private static java.util.List<String> split(String urls) {
        // Splits a comma-separated list: "a,b" gives [a, b], while null or "" gives null rather
        // than an empty list; the list from Arrays.asList is fixed-size.
        return TextUtils.isEmpty(urls) ? null : Arrays.asList(urls.split(","));
    }
}
