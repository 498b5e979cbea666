/*
 * Asks whether to install a finished download. On confirm it finds the task's snapshot by the
 * intent's uniqueId and passes its file path to DownloadActionReceiver.installApk; the activity
 * exists only to host the dialog.
 */
package com.tencent.klevin.download.apkdownloader.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.download.apkdownloader.DownloadActionReceiver;
import com.tencent.klevin.download.engine.DownloadInfoSnapshot;
import com.tencent.klevin.download.manager.DownloadManager;

/**
 * 下载完成的通知: 询问是否安装, 确定后打开系统安装器
 */
public class InstallTipActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String uniqueId = getIntent().getStringExtra("uniqueId");
        String appName = getIntent().getStringExtra("appName");
        // Without an appName the message uses the generic term for app instead.
        new AlertDialog.Builder(this)
                .setTitle("安装应用")
                .setMessage((appName == null ? "应用" : appName) + "已下载完成，是否立即安装？")
                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadManager manager = ServiceRouter.getInstance().getService(DownloadManager.class);
                        // If no manager is registered or the task is gone, confirming just closes
                        // the dialog; installApk also returns false when the file is missing.
                        DownloadInfoSnapshot info = manager == null ? null : manager.getDownloadInfo(uniqueId);
                        if (info != null) {
                            DownloadActionReceiver.installApk(InstallTipActivity.this, info.filePath);
                        }
                    }
                })
                .setNegativeButton("以后再说", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Closing the dialog by either button or by back finishes the activity.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
