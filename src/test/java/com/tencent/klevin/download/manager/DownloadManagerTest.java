/*
 * Drives DownloadManager end to end against a local StubServer serving an APK. It covers starting,
 * rejecting bad requests, pausing and resuming through the notification's buttons, cancelling,
 * failing, and tracking an ad app's install. setUp registers a fresh manager in ServiceRouter in
 * place of the SDK's own, so the receiver and activities reach it, and tearDown restores the SDK's
 * manager. A listener queues every status change, and await drains that queue while idling the
 * main looper so posted work runs. Notifications are found by task id, and their RemoteViews are
 * inflated so buttons can be clicked.
 */
package com.tencent.klevin.download.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.klevin.R;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.core.db.AdDatabaseHelper;
import com.tencent.klevin.download.apkdownloader.AdDownloadInfo;
import com.tencent.klevin.download.apkdownloader.DownloadActionReceiver;
import com.tencent.klevin.download.apkdownloader.view.CancelDownloadActivity;
import com.tencent.klevin.download.apkdownloader.view.InstallTipActivity;
import com.tencent.klevin.download.engine.DownloadConfig;
import com.tencent.klevin.download.engine.DownloadInfo;
import com.tencent.klevin.download.engine.DownloadListener;
import com.tencent.klevin.download.engine.TaskStatus;
import com.tencent.klevin.download.task.DownloadTask;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.ApkEndpoints;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private StubServer server;
    private Application app;
    private DownloadManager manager;
    private DownloadManager sdkManager;
    /**
     * Statuses in the order the listener saw them; await consumes them.
     */
    private final LinkedBlockingQueue<TaskStatus> statuses = new LinkedBlockingQueue<>();
    /**
     * When set, the first PROGRESS callback blocks on this latch and holds the download mid-way so
     * a pause can be sent; volatile because the test sets it and the listener reads it.
     */
    private volatile CountDownLatch holdOnProgress;
    /**
     * Downloaded size at the first PROGRESS after a reset, -1 until then; the resume check
     * compares it with the bytes written before the pause.
     */
    private volatile long firstProgressSize = -1;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // The tables are created here because this setUp does not start the SDK.
        AdDatabaseHelper.getInstance(app).initTablesOnce();
        manager = new DownloadManager(app, new DownloadConfig(2));
        // Kept so tearDown can put the SDK's own manager back.
        sdkManager = ServiceRouter.getInstance().getService(DownloadManager.class);
        ServiceRouter.getInstance().register(DownloadManager.class, manager);
        // Lets the notification button broadcasts clicked below reach the manager.
        DownloadActionReceiver.register(app);
        manager.addListener(new DownloadListener() {
            @Override
            public void onStatusChanged(DownloadTask task) {
                if (task.getStatus() == TaskStatus.PROGRESS && firstProgressSize < 0) {
                    firstProgressSize = task.downloadedSize;
                }
                statuses.add(task.getStatus());
                // Reads the field once, so the null check and the wait use the same latch.
                CountDownLatch hold = holdOnProgress;
                if (task.getStatus() == TaskStatus.PROGRESS && hold != null) {
                    // Cleared first, so only one PROGRESS callback waits.
                    holdOnProgress = null;
                    try {
                        hold.await(5, TimeUnit.SECONDS);
                        Thread.sleep(300); // the pause reaches the worker before it reads on
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
        if (sdkManager != null) {
            ServiceRouter.getInstance().register(DownloadManager.class, sdkManager);
        }
    }

    private DownloadInfo info(String id, String path) {
        return new DownloadInfo(server.baseUrl() + path, id, id + ".apk", null, null);
    }

    /**
     * Polls for up to 10 s; statuses that do not match are dropped, so successive calls must ask
     * for statuses in the order they occur.
     */
    private void await(TaskStatus expected) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            TaskStatus status = statuses.poll(20, TimeUnit.MILLISECONDS);
            if (status == expected) {
                return;
            }
        }
        throw new AssertionError("no " + expected);
    }

    private Notification notification(String id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification is posted under its task's id.
        return shadowOf(nm).getNotification(manager.getDownloadInfo(id).taskId);
    }

    private View show(Notification notification) {
        // Inflates the expanded RemoteViews into a view tree so its texts can be read and its
        // buttons clicked.
        return notification.bigContentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void startDownloadsOnceAndNotifiesComplete() throws Exception {
        // 0 means the request was accepted; the listener then sees NONE, START and COMPLETE in
        // turn.
        assertEquals(0, manager.start(info("game", "apk/game.apk")));
        await(TaskStatus.NONE);
        await(TaskStatus.START);
        await(TaskStatus.COMPLETE);
        File file = new File(manager.getDownloadInfo("game").filePath);
        assertArrayEquals(ApkEndpoints.apkBytes(), Files.readAllBytes(file.toPath()));
        // The .tmp file is gone once it has been renamed to the final path.
        assertFalse(new File(file.getPath() + ".tmp").exists());
        assertEquals(1, manager.getDownloadInfos().size());
        assertEquals("notification_install",
                shadowOf(notification("game").contentIntent).getSavedIntent().getAction());
        assertEquals("点击立刻安装", ((TextView) show(notification("game")).findViewById(R.id.klevin_notify_message)).getText().toString());

        // a completed valid task is reported again, not downloaded again
        assertEquals(0, manager.start(info("game", "apk/game.apk")));
        await(TaskStatus.COMPLETE);
        // A single request under /apk/ shows that the second start did not download again.
        assertEquals(1, server.hits("/apk/").size());

        // the notification installs: a tap (notification_install) at once, its button after asking
        notification("game").contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap opens the package installer on the downloaded file at once.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(file.getAbsolutePath(), install.getData().getPath());
        // This view instead opens InstallTipActivity, whose dialog's positive button starts the
        // same install.
        show(notification("game")).findViewById(R.id.tv_no_more_reminders).performClick();
        Robolectric.buildActivity(InstallTipActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(file.getAbsolutePath(), shadowOf(app).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void startRejectsBadRequests() {
        // Null info gives -10026, an empty URL -10024, a non-HTTP scheme -10025 and no active
        // network -10027; none of them leaves a task behind.
        assertEquals(-10026, manager.start(null));
        assertEquals(-10024, manager.start(new DownloadInfo("", "a", null, null, null)));
        assertEquals(-10025, manager.start(new DownloadInfo("ftp://127.0.0.1/a.apk", "a", null, null, null)));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-10027, manager.start(info("a", "apk/a.apk")));
        assertTrue(manager.getDownloadInfos().isEmpty());
    }

    @Test
    public void pauseResumeFromNotificationThenCancel() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        // Arms the hold so the download stops at its first PROGRESS while the pause button is
        // clicked.
        holdOnProgress = hold;
        manager.start(info("resume", "apk/game.apk"));
        await(TaskStatus.PROGRESS);
        // the progress notification's button sends notification_pause
        show(notification("resume")).findViewById(R.id.klevin_notify_pause_restart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Releasing the latch lets the worker go on only after the pause was sent, so it stops
        // partway.
        hold.countDown();
        await(TaskStatus.PAUSE);
        String tempPath = manager.getDownloadInfo("resume").filePath + ".tmp";
        long written = new File(tempPath).length();
        // The temp file holds part of the APK: more than nothing, less than all of it.
        assertTrue(written > 0 && written < ApkEndpoints.apkBytes().length);
        assertEquals(TaskStatus.PAUSE, manager.getDownloadInfo("resume").status);
        // While the task is paused, the notification's content intent opens
        // CancelDownloadActivity.
        Intent cancel = shadowOf(notification("resume").contentIntent).getSavedIntent();
        assertEquals(CancelDownloadActivity.class.getName(), cancel.getComponent().getClassName());

        // the paused notification's button sends notification_restart; the download goes on from the written size
        firstProgressSize = -1;
        show(notification("resume")).findViewById(R.id.klevin_notify_pause_restart).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(TaskStatus.COMPLETE);
        // A first size at least as large as the written size shows the download continued from
        // where it stopped instead of starting over.
        assertTrue(firstProgressSize >= written);
        File file = new File(manager.getDownloadInfo("resume").filePath);
        assertArrayEquals(ApkEndpoints.apkBytes(), Files.readAllBytes(file.toPath()));

        // the notification's cancel screen asks, then deletes the task and its file
        Robolectric.buildActivity(CancelDownloadActivity.class, cancel).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(TaskStatus.DELETE);
        assertFalse(file.exists());
        assertNull(manager.getDownloadInfo("resume"));
        assertTrue(manager.getDownloadInfos().isEmpty());
    }

    @Test
    public void failedDownloadIsNotified() throws Exception {
        // This path does not serve the APK, so the task ends FAILED and the notification shows the
        // failure text.
        manager.start(info("missing", "apk/missing.txt"));
        await(TaskStatus.FAILED);
        assertEquals("下载失败", ((TextView) show(notification("missing")).findViewById(R.id.tv_task_status)).getText().toString());
    }

    @Test
    public void adDownloadSavesAppInfoAndTracksInstall() throws Exception {
        Sspservice.Ad ad = new Sspservice.Ad();
        ad.appName = "Demo Game";
        ad.appPackageName = "com.example.demogame";
        ad.downloadUrl = server.baseUrl() + "apk/game.apk";
        ad.downloadFileName = "demo.apk";
        Sspservice.Tracking tracking = new Sspservice.Tracking();
        // The {DOWNLOAD_EVENT_TYPE} token in the URL is expected to be replaced with the event
        // name when the install is reported.
        tracking.event = 3;
        tracking.urls = new String[]{server.baseUrl() + "track/download?type={DOWNLOAD_EVENT_TYPE}"};
        ad.tracking = new Sspservice.Tracking[]{tracking};
        // The ad's download file name, demo.apk, becomes the task id looked up below.
        manager.start(AdDownloadInfo.create(new AdInfo("req", 30005, ad)));
        await(TaskStatus.COMPLETE);
        assertNotNull(AdDatabaseHelper.getInstance(app).getAppInfoTable().findByPackageName("com.example.demogame"));
        assertEquals("Demo Game", ((TextView) show(notification("demo.apk")).findViewById(R.id.klevin_notify_title)).getText().toString());

        // A PACKAGE_ADDED broadcast for the ad's package is expected to mark the task INSTALLED,
        // call the tracking URL and remove the notification.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.demogame")));
        shadowOf(Looper.getMainLooper()).idle();
        await(TaskStatus.INSTALLED);
        assertEquals("type=ad_apk_install_complete", server.hits("/track/download").get(0).query);
        assertEquals(TaskStatus.INSTALLED, manager.getDownloadInfo("demo.apk").status);
        assertNull(notification("demo.apk"));
    }
}
