/*
 * Handles the pause, restart and install actions sent from download notifications, and the
 * system's package-added broadcast. Notification actions go to the DownloadManager from
 * ServiceRouter. A newly installed package is looked up in the AppInfo table on a background
 * thread, its install tracking URLs are requested, and the manager is told the app is installed.
 * installApk is shared with InstallTipActivity.
 */
package com.tencent.klevin.download.apkdownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.core.db.AdDatabaseHelper;
import com.tencent.klevin.core.db.AppInfo;
import com.tencent.klevin.core.db.AppInfoTable;
import com.tencent.klevin.download.engine.DownloadInfo;
import com.tencent.klevin.download.engine.DownloadInfoSnapshot;
import com.tencent.klevin.download.manager.DownloadManager;
import com.tencent.klevin.utils.ExecutorManager;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载通知的操作 (暂停, 继续, 安装) 与应用安装完成 (安装上报, 任务状态变为 INSTALLED)
 */
public class DownloadActionReceiver extends BroadcastReceiver {

    private static final String TAG = "KLEVINSDK_DOWNLOAD::Receiver";
    private static final OkHttpClient client = new OkHttpClient();

    public static void register(Context context) {
        // Two filters are needed because a filter with a data scheme only matches intents that
        // carry data. The package filter must hold the package scheme, while the notification
        // actions carry no data.
        IntentFilter actions = new IntentFilter();
        actions.addAction("notification_pause");
        actions.addAction("notification_restart");
        actions.addAction("notification_install");
        IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packages.addDataScheme("package");
        DownloadActionReceiver receiver = new DownloadActionReceiver();
        // From API 33 the not-exported flag keeps other apps from sending the notification actions
        // to this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, actions, Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(receiver, packages, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, actions);
            context.registerReceiver(receiver, packages);
        }
    }

    /**
     * 打开系统安装器安装 APK
     */
    public static boolean installApk(Context context, String filePath) {
        File file = filePath == null ? null : new File(filePath);
        if (file == null || !file.isFile()) {
            KlevinLogger.warn(TAG, "install: no file " + filePath);
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed when the context is not an activity, such as this receiver's context.
        // The read grant lets the installer open the content URI served by ApkFileProvider.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(ApkFileProvider.getUri(context, file), "application/vnd.android.package-archive");
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            KlevinLogger.error(TAG, "install failed: " + e);
            return false;
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        DownloadManager manager = ServiceRouter.getInstance().getService(DownloadManager.class);
        String action = intent.getAction();
        String uniqueId = intent.getStringExtra("uniqueId");
        KlevinLogger.debug(TAG, "onReceive action=" + action + ", uniqueId=" + uniqueId);
        if (manager == null || action == null) {
            return;
        }
        switch (action) {
            case "notification_pause":
                manager.pause(uniqueId);
                break;
            case "notification_restart":
                // Restart rebuilds a DownloadInfo from only the url extra and the uniqueId,
                // leaving file name, folder and extras null.
                manager.start(new DownloadInfo(intent.getStringExtra("url"), uniqueId, null, null, null));
                break;
            case "notification_install":
                DownloadInfoSnapshot info = manager.getDownloadInfo(uniqueId);
                if (info != null) {
                    installApk(context, info.filePath);
                }
                break;
            case Intent.ACTION_PACKAGE_ADDED:
                if (intent.getData() != null) {
                    // For a data URI such as package:com.example.app, the scheme-specific part is
                    // the package name.
                    onPackageAdded(context, manager, intent.getData().getSchemeSpecificPart());
                }
                break;
            default:
                break;
        }
    }

    private void onPackageAdded(final Context context, final DownloadManager manager, final String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        // The database read and the blocking network calls run on the executor, since onReceive
        // runs on the main thread.
        ExecutorManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AppInfoTable table = AdDatabaseHelper.getInstance(context).getAppInfoTable();
                    AppInfo appInfo = table == null ? null : table.findByPackageName(packageName);
                    // Packages with no AppInfo row are ignored.
                    if (appInfo == null) {
                        return;
                    }
                    KlevinLogger.info(TAG, "app installed: " + packageName);
                    if (appInfo.getInstallTrackUrls() != null) {
                        for (String url : appInfo.getInstallTrackUrls()) {
                            try {
                                Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                                // Closing the response frees its connection. A failed URL is only
                                // logged, so the remaining URLs are still sent.
                                response.close();
                            } catch (Exception e) {
                                KlevinLogger.warn(TAG, "install tracking failed: " + url + ", " + e);
                            }
                        }
                    }
                    manager.onAppInstalled(packageName);
                } catch (Throwable t) {
                    KlevinManager.reportException(t);
                }
            }
        });
    }
}
