/*
 * Drives one status-bar notification for an APK download task through its states: downloading,
 * paused, resumed, complete and failed. The constructor fills two RemoteViews, a compact one and
 * an expanded one, with the app name, icon, status and start time. Each show or update method then
 * edits those same views, reconfigures the one shared builder and reposts under task.taskId, so
 * the system replaces the previous notification instead of adding another. Because the views and
 * the builder keep their settings between calls, each state method changes only what differs, and
 * a later call inherits whatever an earlier one left. Buttons and taps are wired to PendingIntents
 * that either open an activity or send an action broadcast carrying the task's url and uniqueId.
 */
package com.tencent.klevin.download.apkdownloader.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.tencent.klevin.R;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.download.apkdownloader.view.CancelDownloadActivity;
import com.tencent.klevin.download.apkdownloader.view.InstallTipActivity;
import com.tencent.klevin.download.task.DownloadTask;
import com.tencent.klevin.utils.BitmapUtils;
import com.tencent.klevin.utils.FormatUtils;
import com.tencent.klevin.utils.TimeUtils;

import java.util.Locale;
import java.util.Map;

public class DownloadNotification {
    /**
     * Minimum gap between reposts in updateProgress. It starts at 100 ms, becomes 5000 once a
     * non-zero speed is seen there, and is set back to 100 by showRestarted.
     */
    private long updateIntervalMillis = 100;
    private final NotificationHelper.CompatBuilder compatBuilder;
    private final NotificationManager notificationManager;
    private RemoteViews normalView, smallView;
    private int smallIcon;
    private String appName;
    /**
     * True when the task carried an extras map; it selects the coloured pause and restart icons
     * instead of the gray ones.
     */
    private boolean hasAppInfo;
    private Context context;
    /**
     * Time of the last repost from updateProgress. Starting at 0 means the first call always
     * passes the throttle.
     */
    private long lastUpdateTime = 0;

    public DownloadNotification(Context context, DownloadTask task) {
        this.context = context.getApplicationContext();
        this.compatBuilder = new NotificationHelper.CompatBuilder(this.context);
        this.notificationManager = NotificationHelper.getNotificationManager(this.context);
        this.normalView = new RemoteViews(this.context.getPackageName(), R.layout.klevin_apkdownloader_download_notification);
        this.smallView = new RemoteViews(this.context.getPackageName(), R.layout.klevin_apkdownloader_download_small_notification);
        // Taken once here and shown in both layouts, so it stays the time this object was created.
        String time = TimeUtils.formatDate(System.currentTimeMillis());
        Map<String, String> extras = task.extras;
        // Without extras the title and icon stay as the layouts define them, and appName stays
        // null. The intents then carry that null as their appName extra.
        if (extras != null) {
            hasAppInfo = true;
            appName = extras.get("appName");
            Bitmap icon = BitmapUtils.loadBitmap(extras.get("appIconUrl"));
            normalView.setImageViewBitmap(R.id.klevin_notify_icon, icon);
            normalView.setTextViewText(R.id.klevin_notify_title, appName);
            smallView.setImageViewBitmap(R.id.klevin_notify_small_icon, icon);
            smallView.setTextViewText(R.id.klevin_notify_small_title, appName);
        }
        normalView.setTextViewText(R.id.tv_task_status, "正在下载");
        normalView.setTextViewText(R.id.tv_task_begin_time, time);
        // Max 100 with an initial value of 1, so the bar shows a sliver before the first progress
        // update arrives.
        normalView.setProgressBar(R.id.notify_download_progress, 100, 1, false);
        smallView.setTextViewText(R.id.tv_small_task_status, "正在下载");
        smallView.setTextViewText(R.id.tv_small_task_begin_time, time);
        // From API 18 the bundled small icon is used; older versions fall back to the
        // application's own icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            smallIcon = R.mipmap.klevin_apkdownloader_notification_small_icon;
        } else {
            smallIcon = this.context.getApplicationInfo().icon;
        }
    }

    /**
     * Opens InstallTipActivity for the finished task. The request code is the taskId, and
     * FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent, so the extras always reflect
     * this call. It does not clash with buildCancelIntent, which uses the same request code,
     * because the target component differs.
     */
    private PendingIntent buildInstallIntent(DownloadTask task) {
        Intent intent = new Intent(context, InstallTipActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("uniqueId", task.uniqueId);
        intent.putExtra("appName", appName);
        return PendingIntent.getActivity(context, task.taskId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Content intent for the downloading and paused states: tapping the notification body opens
     * CancelDownloadActivity with url, uniqueId, taskId and appName so the task can be identified.
     */
    private PendingIntent buildCancelIntent(DownloadTask task) {
        Intent intent = new Intent(context, CancelDownloadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("url", task.url);
        intent.putExtra("uniqueId", task.uniqueId);
        intent.putExtra("taskId", task.taskId);
        intent.putExtra("appName", appName);
        return PendingIntent.getActivity(context, task.taskId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 下载完成后，点击通知，触发安装apk操作
     */
    private PendingIntent buildInstallActionIntent(DownloadTask task) {
        Intent intent = new Intent(); // 点了通知触发此Receiver
        intent.setAction("notification_install");
        intent.putExtra("url", task.url);
        intent.putExtra("uniqueId", task.uniqueId);
        // Told apart from the pause and restart broadcasts only by its action, which is what lets
        // all three share taskId as their request code and still be separate PendingIntents.
        return PendingIntent.getBroadcast(context, task.taskId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the message line. The percent prefix is dropped at 0%. The remaining-time part is
     * built only when speed is non-zero, which also avoids dividing by zero. A speed that formats
     * as 0KB discards the remaining time.
     */
    private String buildProgressText(DownloadTask task) {
        String progress = FormatUtils.formatPercent(task.downloadedSize, task.totalSize);
        progress = ("0%".equals(progress)) ? "" : "已完成" + progress + "，";
        long size = task.totalSize - task.downloadedSize;
        String remain = "";
        // Remaining bytes divided by speed, truncated to int: for example, 6,000,000 left at a
        // speed of 1,000,000 passes 6 to formatDuration.
        if (task.speed != 0) remain = "，剩余时间" + TimeUtils.formatDuration((int) ((float) size / task.speed));
        String speed = FormatUtils.formatSize(task.speed);
        return "0KB".equals(speed) ? progress + "下载速度0KB" : progress + "下载速度" + speed + remain;
    }

    private PendingIntent buildPauseIntent(DownloadTask task) {
        Intent intent = new Intent();
        intent.setAction("notification_pause");
        intent.putExtra("url", task.url);
        intent.putExtra("uniqueId", task.uniqueId);
        // FLAG_ONE_SHOT lets this button fire once. Every progress repost builds a fresh one, and
        // pausing replaces it with the restart intent.
        return PendingIntent.getBroadcast(context, task.taskId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    private String buildPausedText(DownloadTask task) {
        String progress = FormatUtils.formatPercent(task.downloadedSize, task.totalSize);
        return "0%".equals(progress) ? "点击左侧下载按钮继续下载" : "已完成" + progress + " ，点击左侧下载按钮继续下载";
    }

    private PendingIntent buildRestartIntent(DownloadTask task) {
        Intent intent = new Intent();
        intent.setAction("notification_restart");
        intent.putExtra("url", task.url);
        intent.putExtra("uniqueId", task.uniqueId);
        return PendingIntent.getBroadcast(context, task.taskId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Switches to the finished state: it hides the progress bar and the pause/restart button,
     * shows the install link, and makes a tap on the body send the install broadcast. It alerts
     * with DEFAULT_ALL, unlike the muted downloading and paused states.
     */
    public void showComplete(DownloadTask task) {
        if (!TextUtils.isEmpty(appName)) {
            normalView.setTextViewText(R.id.klevin_notify_title, appName);
            smallView.setTextViewText(R.id.klevin_notify_small_title, appName);
        }
        normalView.setTextViewText(R.id.tv_task_status, "已完成下载");
        smallView.setTextViewText(R.id.tv_small_task_status, "已完成下载");
        normalView.setTextViewText(R.id.klevin_notify_message, "点击立刻安装");
        normalView.setViewVisibility(R.id.notify_download_progress, View.GONE);
        normalView.setViewVisibility(R.id.klevin_notify_pause_restart, View.GONE);
        normalView.setViewVisibility(R.id.tv_no_more_reminders, View.VISIBLE);
        normalView.setOnClickPendingIntent(R.id.tv_no_more_reminders, buildInstallIntent(task));
        compatBuilder.setSmallIcon(smallIcon)
                .setAutoCancel(false)
                .setOngoing(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(buildInstallActionIntent(task));
        // From API 31 the compact layout becomes the collapsed view and the full layout the
        // expanded view; below that only the full layout is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            compatBuilder.setContentView(smallView).setBigContentView(normalView);
        } else {
            compatBuilder.setContent(normalView);
        }
        // On API 30 and later this overrides the setAutoCancel(false) above, because the last
        // setter call wins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            compatBuilder.setAutoCancel(true);
        }
        Notification notification = compatBuilder.build();
        try {
            // A failure to post is logged and otherwise swallowed.
            notificationManager.notify(task.taskId, notification);
        } catch (Exception e) {
            KlevinLogger.error("KLEVINSDK_apkNotification", "downOver:" + e.toString());
        }
    }

    /**
     * Shows the error message and hides the bar, the pause/restart button and the install link.
     * The content intent wraps an empty Intent with request code 0, and auto-cancel is set both on
     * the builder and directly on the built flags.
     */
    public void showFailed(String errMsg, DownloadTask task) {
        if (compatBuilder == null) return;
        normalView.setTextViewText(R.id.klevin_notify_message, errMsg);
        normalView.setTextViewText(R.id.tv_task_status, "下载失败");
        smallView.setTextViewText(R.id.tv_small_task_status, "下载失败");
        normalView.setViewVisibility(R.id.notify_download_progress, View.GONE);
        normalView.setViewVisibility(R.id.klevin_notify_pause_restart, View.GONE);
        normalView.setViewVisibility(R.id.tv_no_more_reminders, View.GONE);
        compatBuilder.setSmallIcon(smallIcon)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .setOngoing(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(Notification.PRIORITY_MAX);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            compatBuilder.setContentView(smallView).setBigContentView(normalView);
        } else {
            compatBuilder.setContent(normalView);
        }
        Notification notification = compatBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        KlevinLogger.debug("KLEVINSDK_apkNotification", String.format(Locale.CHINA, "Notify:,id=%d\t,appName=%s",
                task.taskId, task.uniqueId));
        // Unlike the other states, this post is not wrapped in try/catch, so an exception from
        // notify reaches the caller.
        notificationManager.notify(task.taskId, notification);
    }

    /**
     * Changes no visibilities, so it keeps whatever the previous state showed. Only the message,
     * the bar value and the button change, and the button now sends the restart broadcast.
     */
    public void showPaused(DownloadTask task) {
        normalView.setTextViewText(R.id.klevin_notify_message, buildPausedText(task));
        normalView.setProgressBar(R.id.notify_download_progress, 100, task.progress, false);
        normalView.setOnClickPendingIntent(R.id.klevin_notify_pause_restart, buildRestartIntent(task));
        normalView.setImageViewResource(R.id.klevin_notify_pause_restart,
                hasAppInfo ? R.mipmap.klevin_apkdownloader_notification_restart_icon : R.mipmap.klevin_apkdownloader_notification_restart_gray_icon);
        // An empty vibration pattern and a null sound keep these frequent reposts silent.
        compatBuilder.setSmallIcon(smallIcon)
                .setAutoCancel(false)
                .setOngoing(true)
                .setDefaults(8)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(buildCancelIntent(task))
                .setVibrate(new long[]{0L})
                .setSound(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            compatBuilder.setContentView(smallView).setBigContentView(normalView);
        } else {
            compatBuilder.setContent(normalView);
        }
        try {
            notificationManager.notify(task.taskId, compatBuilder.build());
        } catch (Exception e) {
            KlevinLogger.error("KLEVINSDK_apkNotification", "pause:" + e.toString());
        }
    }

    /**
     * Works like a progress update but is not throttled. It also re-shows the bar and the button
     * and hides the install link in case showComplete had made it visible.
     */
    public void showRestarted(DownloadTask task) {
        normalView.setTextViewText(R.id.klevin_notify_message, buildProgressText(task));
        normalView.setProgressBar(R.id.notify_download_progress, 100, task.progress, false);
        normalView.setImageViewResource(R.id.klevin_notify_pause_restart, hasAppInfo ? R.mipmap.klevin_apkdownloader_notification_pause_icon : R.mipmap.klevin_apkdownloader_notification_pause_gray_icon);
        normalView.setOnClickPendingIntent(R.id.klevin_notify_pause_restart, buildPauseIntent(task));
        normalView.setViewVisibility(R.id.notify_download_progress, View.VISIBLE);
        normalView.setViewVisibility(R.id.klevin_notify_pause_restart, View.VISIBLE);
        normalView.setViewVisibility(R.id.tv_no_more_reminders, View.GONE);
        compatBuilder.setSmallIcon(smallIcon)
                .setAutoCancel(false)
                .setOngoing(true)
                .setDefaults(8)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(buildCancelIntent(task))
                .setVibrate(new long[]{0L})
                .setSound(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            compatBuilder.setContentView(smallView).setBigContentView(normalView);
        } else {
            compatBuilder.setContent(normalView);
        }
        try {
            notificationManager.notify(task.taskId, compatBuilder.build());
        } catch (Exception e) {
            KlevinLogger.error("KLEVINSDK_apkNotification", "restart:" + e.toString());
        }
        // Back to the short gap, so an updateProgress call more than 100 ms after resuming goes
        // through instead of waiting out 5000 ms.
        updateIntervalMillis = 100L;
    }

    /**
     * Reposts the downloading state at most once per updateIntervalMillis; calls inside the gap
     * are dropped, not queued. Once any call sees a non-zero speed, the gap becomes 5000 ms and
     * stays there until showRestarted resets it. A speed of 0 keeps the 100 ms gap.
     */
    public void updateProgress(DownloadTask task) {
        // 降低刷新速度
        if (System.currentTimeMillis() - lastUpdateTime > updateIntervalMillis) {
            lastUpdateTime = System.currentTimeMillis();
            if (task.speed != 0) {
                updateIntervalMillis = 5000;
            }
            normalView.setTextViewText(R.id.klevin_notify_message, buildProgressText(task));
            normalView.setProgressBar(R.id.notify_download_progress, 100, task.progress, false);
            normalView.setImageViewResource(R.id.klevin_notify_pause_restart, hasAppInfo ? R.mipmap.klevin_apkdownloader_notification_pause_icon : R.mipmap.klevin_apkdownloader_notification_pause_gray_icon);
            normalView.setOnClickPendingIntent(R.id.klevin_notify_pause_restart, buildPauseIntent(task));
            normalView.setViewVisibility(R.id.notify_download_progress, View.VISIBLE);
            normalView.setViewVisibility(R.id.klevin_notify_pause_restart, View.VISIBLE);
            compatBuilder.setSmallIcon(smallIcon)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setDefaults(8)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(buildCancelIntent(task))
                    .setVibrate(new long[]{0L})
                    .setSound(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                compatBuilder.setContentView(smallView).setBigContentView(normalView);
            } else {
                compatBuilder.setContent(normalView);
            }
            try {
                notificationManager.notify(task.taskId, compatBuilder.build());
            } catch (Exception e) {
                KlevinLogger.error("KLEVINSDK_apkNotification", "updateProgress:" + e.toString());
            }
        }
    }
}
