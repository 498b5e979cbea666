/*
 * Shows a dialog asking whether to cancel a download, using the uniqueId and appName extras of its
 * intent. Confirming asks the DownloadManager from ServiceRouter to delete the task, and the other
 * button does nothing.
 */
package com.tencent.klevin.download.apkdownloader.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.download.manager.DownloadManager;

/**
 * 点击下载中的通知: 询问是否取消下载, 确定后删除任务
 */
public class CancelDownloadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String uniqueId = getIntent().getStringExtra("uniqueId");
        String appName = getIntent().getStringExtra("appName");
        // A missing appName leaves the name out of the question.
        new AlertDialog.Builder(this)
                .setTitle("取消下载")
                .setMessage("确定取消下载" + (appName == null ? "" : appName) + "吗？")
                .setPositiveButton("取消下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadManager manager = ServiceRouter.getInstance().getService(DownloadManager.class);
                        if (manager != null) {
                            manager.delete(uniqueId);
                        }
                    }
                })
                .setNegativeButton("继续下载", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Every way of closing the dialog, by either button or by back, finishes this
                    // activity, so the activity lives only as long as the dialog.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
