/*
 * Forwards download-engine events for one ad's file to two targets: a JS message on the
 * "klevin_app_downloads_status" channel through the JsBridge, and the host's AppDownloadListener.
 * Once registerListener has added this object to the DownloadManager found through ServiceRouter,
 * onStatusChanged drops events for other files, moves to the UI thread and maps each TaskStatus to
 * one notify method. checkDownloadStatus reports the current state once, reading a snapshot on a
 * worker thread and notifying on the UI thread. The paused and deleted flags and lastProgressTime
 * carry state between events and decide what gets forwarded.
 */
package com.tencent.klevin.ads.widget.download;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ads.ad.AppDownloadListener;
import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.ads.widget.webview.js.JsCallback;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.download.engine.DownloadInfoSnapshot;
import com.tencent.klevin.download.engine.DownloadListener;
import com.tencent.klevin.download.engine.TaskStatus;
import com.tencent.klevin.download.manager.DownloadManager;
import com.tencent.klevin.download.task.DownloadTask;
import com.tencent.klevin.webview.bridge.message.JsBridge;
import com.tencent.klevin.utils.AppUtils;
import com.tencent.klevin.utils.ExecutorManager;
import com.tencent.klevin.utils.JsonBuilder;
import com.tencent.klevin.utils.ThreadUtils;
import com.tencent.klevin.KlevinSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsDownloadNotifier implements DownloadListener {

    /**
     * Host callback; may be null, in which case only the JS side is told. It can be swapped later
     * through setDownloadListener.
     */
    private AppDownloadListener downloadListener;

    /**
     * Its download file name filters incoming events and its app name goes into each notification;
     * onStatusChanged needs it non-null.
     */
    private AdInfo adInfo;

    /**
     * Wall-clock millis of the last throttled progress message; it starts at 0, so the first
     * throttled progress always passes.
     */
    private long lastProgressTime;

    /**
     * Set by DELETE and cleared by NONE; while it is set, PAUSE events are not forwarded.
     */
    private boolean deleted;

    /**
     * Set by PAUSE and cleared by RESTART, DELETE and NONE; while it is set, START is reported as
     * a resume. START itself does not clear it.
     */
    private boolean paused;

    /**
     * Target page bridge; when null, only downloadListener receives notifications.
     */
    private JsBridge jsBridge;

    /**
     * No argument is checked here; jsBridge and listener may be null and each notify method tests
     * them.
     */
    public JsDownloadNotifier(AdInfo adInfo, AppDownloadListener listener, JsBridge jsBridge) {
        this.adInfo = adInfo;
        this.downloadListener = listener;
        this.jsBridge = jsBridge;
    }

    public void registerListener() {
        // If the service is not available, nothing is registered and no status events arrive.
        DownloadManager downloadManager = ServiceRouter.getInstance().getService(DownloadManager.class);
        if (downloadManager != null) {
            downloadManager.addListener(this);
        }
    }

    public void unregisterListener() {
        // Looks up the service again rather than keeping a reference, so it works only if the same
        // manager is still returned.
        DownloadManager downloadManager = ServiceRouter.getInstance().getService(DownloadManager.class);
        if (downloadManager != null) {
            downloadManager.removeListener(this);
        }
    }

    public void setDownloadListener(AppDownloadListener listener) {
        // Affects only later notifications; the JS side is unaffected.
        this.downloadListener = listener;
    }

    /**
     * 检查当前下载状态
     */
    public void checkDownloadStatus() {
        // The snapshot lookup runs on the executor, and the notify calls are posted to the UI
        // thread, the same thread onStatusChanged uses. Nothing happens when adInfo or the manager
        // is null.
        ExecutorManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DownloadManager downloadManager = ServiceRouter.getInstance().getService(DownloadManager.class);
                    if (adInfo != null && downloadManager != null) {
                        final DownloadInfoSnapshot task = downloadManager.getDownloadInfo(adInfo.getDownloadFileName());
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A COMPLETE task whose file fails isFileValid does not stop
                                    // here. It falls through to the installed check, and then to
                                    // idle if the app is not installed.
                                    if (task != null && task.status == TaskStatus.COMPLETE && task.isFileValid()) {
                                        notifyDownloadComplete(task.taskId, task.fileName, adInfo.getAppName());
                                    } else if (task != null && task.status == TaskStatus.PAUSE) {
                                        notifyDownloadPaused(task.taskId, task.totalSize, task.fileName, adInfo.getAppName());
                                    } else if (task != null && task.status == TaskStatus.PROGRESS) {
                                        notifyDownloadProgress(task.taskId, task.totalSize, task.progress, task.fileName, adInfo.getAppName());
                                    } else if (task != null && task.status == TaskStatus.FAILED) {
                                        notifyDownloadFailed(task.taskId, task.totalSize, task.fileName, adInfo.getAppName());
                                    } else if (task != null && AppUtils.isAppInstalled(KlevinSdk.getInstance().getContext(),
                                            adInfo.getAppPackageName())) {
                                        notifyAppInstalled(task.fileName, adInfo.getAppName());
                                    } else {
                                        // 下载未开始或下载完成但文件不存在
                                        notifyDownloadIdle(false);
                                    }
                                } catch (Throwable t) {
                                    KlevinManager.reportException(t);
                                }
                            }
                        });
                    }
                } catch (Throwable t) {
                    KlevinManager.reportException(t);
                }
            }
        });
    }

    @Override
    public void onStatusChanged(final DownloadTask task) {
        // The engine delivers events for every task, so only the task with this ad's file name
        // passes. task.fileName must be non-null for equals.
        if (!task.fileName.equals(adInfo.getDownloadFileName())) {
            // 过滤不是自己的任务
            return;
        }
        // All reads and writes of paused, deleted and lastProgressTime happen inside runnables
        // posted here, so they stay on the UI thread.
        ThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    switch (task.getStatus()) {
                        case START:
                            // A START after a PAUSE becomes a resume, which notifies only JS; the
                            // host listener gets no call for it.
                            if (paused) {
                                notifyDownloadResumed(task.taskId, task.totalSize, task.fileName, adInfo.getAppName());
                            } else {
                                notifyDownloadStart(task.taskId, task.fileName, adInfo.getAppName());
                            }
                            break;
                        case RESTART:
                            // RESTART always reports a fresh start, whatever came before, and
                            // clears the pause flag.
                            notifyDownloadStart(task.taskId, task.fileName, adInfo.getAppName());
                            paused = false;
                            break;
                        case PAUSE:
                            // A PAUSE that arrives after DELETE and before the next NONE is not
                            // forwarded, but it still sets paused.
                            if (!deleted) {
                                notifyDownloadPaused(task.taskId, task.totalSize, task.fileName, adInfo.getAppName());
                            }
                            paused = true;
                            break;
                        case PROGRESS:
                            // Values 0 and 1 are always sent, as 1, without throttling and without
                            // updating lastProgressTime, so the page never sees 0. Values 2 to 4
                            // pass at most every 200 ms. Example: the last send was at t=850;
                            // progress 3 at t=1000 (gap 150) is dropped, and progress 3 at t=1100
                            // (gap 250) is sent and sets the time to 1100. A dropped value is not
                            // retried.
                            if (task.progress < 5) {
                                if (task.progress > 1
                                        && System.currentTimeMillis() - lastProgressTime > 200) {
                                    notifyDownloadProgress(task.taskId, task.totalSize, task.progress,
                                            task.fileName, adInfo.getAppName());
                                    lastProgressTime = System.currentTimeMillis();
                                } else if (task.progress <= 1) {
                                    notifyDownloadProgress(task.taskId, task.totalSize, 1,
                                            task.fileName, adInfo.getAppName());
                                }
                                break;
                            }
                            // From 5 up, the gap is 1000 ms. With the last send at 1100, progress
                            // 6 at 1900 is dropped and progress 7 at 2150 is sent.
                            if (System.currentTimeMillis() - lastProgressTime > 1000) {
                                // 间隔1s才进行刷新
                                notifyDownloadProgress(task.taskId, task.totalSize, task.progress,
                                        task.fileName, adInfo.getAppName());
                                lastProgressTime = System.currentTimeMillis();
                            }
                            break;
                        case COMPLETE:
                            notifyDownloadComplete(task.taskId, task.fileName, adInfo.getAppName());
                            break;
                        case INSTALLED:
                            notifyAppInstalled(task.fileName, adInfo.getAppName());
                            break;
                        case FAILED:
                            notifyDownloadFailed(task.taskId, task.totalSize, task.fileName, adInfo.getAppName());
                            break;
                        case DELETE:
                            // Clears paused so a later START is reported as a start, not a resume.
                            // It notifies JS too, unlike the idle report from checkDownloadStatus.
                            deleted = true;
                            paused = false;
                            notifyDownloadIdle(true);
                            break;
                        case NONE:
                            // Fires tracking event type 3 with the two placeholder values, then
                            // resets both flags for a new download cycle.
                            Map<String, Object> params = new HashMap<>(2);
                            params.put("{DOWNLOAD_EVENT_TYPE}", "ad_apk_download_start");
                            params.put("{DOWNLOAD_SCENE_TYPE}", "ad_download");
                            adInfo.trackingEvent(3, params);
                            paused = false;
                            deleted = false;
                            break;
                        default:
                            break;
                    }
                } catch (Throwable t) {
                    // Any exception from the listener, the bridge or tracking is reported here, so
                    // it does not propagate out of the UI-thread runnable.
                    KlevinManager.reportException(t);
                }
            }
        });
    }

    /**
     * 通知下载开始
     */
    public void notifyDownloadStart(long downloadId, String fileName, String appName) {
        // Every notify method sends {"action": <name>, "para": {...}} on the same channel. Its JS
        // callback only logs; the host listener is called right after sendMessage, without waiting
        // for that callback.
        if (null != jsBridge) {
            JSONObject para = new JSONObject();
            JSONObject jsonData = JsonBuilder.create().put("action", "download_start").put("para", para).build();
            jsBridge.sendMessage("klevin_app_downloads_status", jsonData, new JsCallback() {

                @Override
                public void onSuccess(JSONObject result) {
                    KlevinLogger.i("KLEVIN_JsWebView_webad", "notifyDownloadStart success");
                }

                @Override
                public void onFailure(String errInfo) {
                    KlevinLogger.w("KLEVIN_JsWebView_webad", "notifyDownloadStart failed");
                }
            });
        }
        if (null != downloadListener) {
            downloadListener.onDownloadStart(downloadId, fileName, appName);
        }
    }

    /**
     * 通知下载进度变化
     */
    public void notifyDownloadProgress(long downloadId, long totalSize, int progress, String fileName, String appName) {
        if (null != jsBridge) {
            // Only the progress message puts data in para. The listener's onDownloadActive below
            // receives totalSize but no progress value.
            JSONObject para = JsonBuilder.create().put("progress", progress).build();
            JSONObject jsonData = JsonBuilder.create().put("action", "download_progress").put("para", para).build();
            jsBridge.sendMessage("klevin_app_downloads_status", jsonData, new JsCallback() {

                @Override
                public void onSuccess(JSONObject result) {
                    KlevinLogger.i("KLEVIN_JsWebView_webad", "notifyDownloadProgress success");
                }

                @Override
                public void onFailure(String errInfo) {
                    KlevinLogger.w("KLEVIN_JsWebView_webad", "notifyDownloadProgress failed");
                }
            });
        }
        if (null != downloadListener) {
            downloadListener.onDownloadActive(downloadId, totalSize, fileName, appName);
        }
    }

    /**
     * 通知下载暂停
     */
    public void notifyDownloadPaused(long downloadId, long totalSize, String fileName, String appName) {
        if (null != jsBridge) {
            // downloadId and totalSize are not sent to JS; only the host listener receives them.
            JSONObject para = new JSONObject();
            JSONObject jsonData = JsonBuilder.create().put("action", "download_paused").put("para", para).build();
            jsBridge.sendMessage("klevin_app_downloads_status", jsonData, new JsCallback() {

                @Override
                public void onSuccess(JSONObject result) {
                    KlevinLogger.i("KLEVIN_JsWebView_webad", "notifyDownloadPaused success");
                }

                @Override
                public void onFailure(String errInfo) {
                    KlevinLogger.w("KLEVIN_JsWebView_webad", "notifyDownloadPaused failed");
                }
            });
        }
        if (null != downloadListener) {
            downloadListener.onDownloadPaused(downloadId, totalSize, fileName, appName);
        }
    }

    /**
     * 通知下载失败
     */
    public void notifyDownloadFailed(long downloadId, long totalSize, String fileName, String appName) {
        if (null != jsBridge) {
            // No error detail is available here, so the JS message and the listener call carry
            // only ids, size and names.
            JSONObject para = new JSONObject();
            JSONObject jsonData = JsonBuilder.create().put("action", "download_failed").put("para", para).build();
            jsBridge.sendMessage("klevin_app_downloads_status", jsonData, new JsCallback() {

                @Override
                public void onSuccess(JSONObject result) {
                    KlevinLogger.i("KLEVIN_JsWebView_webad", "notifyDownloadFailed success");
                }

                @Override
                public void onFailure(String errInfo) {
                    KlevinLogger.w("KLEVIN_JsWebView_webad", "notifyDownloadFailed failed");
                }
            });
        }
        if (null != downloadListener) {
            downloadListener.onDownloadFailed(downloadId, totalSize, fileName, appName);
        }
    }

    /**
     * 通知继续下载
     */
    public void notifyDownloadResumed(long downloadId, long totalSize, String fileName, String appName) {
        // Unlike its siblings, this method makes no host listener call, so the host sees a resume
        // only as later progress.
        if (null != jsBridge) {
            JSONObject para = new JSONObject();
            JSONObject jsonData = JsonBuilder.create().put("action", "download_resume").put("para", para).build();
            jsBridge.sendMessage("klevin_app_downloads_status", jsonData, new JsCallback() {

                @Override
                public void onSuccess(JSONObject result) {
                    KlevinLogger.i("KLEVIN_JsWebView_webad", "notifyDownloadResumed success");
                }

                @Override
                public void onFailure(String errInfo) {
                    KlevinLogger.w("KLEVIN_JsWebView_webad", "notifyDownloadResumed failed");
                }
            });
        }
    }

    /**
     * 通知下载完成
     */
    public void notifyDownloadComplete(long downloadId, String fileName, String appName) {
        // The message does not include fileName, so the page learns only that a download
        // completed.
        if (null != jsBridge) {
            JSONObject para = new JSONObject();
            JSONObject jsonData = JsonBuilder.create().put("action", "download_complete").put("para", para).build();
            jsBridge.sendMessage("klevin_app_downloads_status", jsonData, new JsCallback() {

                @Override
                public void onSuccess(JSONObject result) {
                    KlevinLogger.i("KLEVIN_JsWebView_webad", "notifyDownloadComplete success");
                }

                @Override
                public void onFailure(String errInfo) {
                    KlevinLogger.w("KLEVIN_JsWebView_webad", "notifyDownloadComplete failed");
                }
            });
        }
        if (null != downloadListener) {
            downloadListener.onDownloadFinished(downloadId, fileName, appName);
        }
    }

    /**
     * 通知安装完成
     */
    public void notifyAppInstalled(String fileName, String appName) {
        // No downloadId is passed, since INSTALLED and the snapshot path both report just names.
        if (null != jsBridge) {
            JSONObject para = new JSONObject();
            JSONObject jsonData = JsonBuilder.create().put("action", "download_installed").put("para", para).build();
            jsBridge.sendMessage("klevin_app_downloads_status", jsonData, new JsCallback() {

                @Override
                public void onSuccess(JSONObject result) {
                    KlevinLogger.i("KLEVIN_JsWebView_webad", "notifyAppInstalled success");
                }

                @Override
                public void onFailure(String errInfo) {
                    KlevinLogger.w("KLEVIN_JsWebView_webad", "notifyAppInstalled failed");
                }
            });
        }
        if (null != downloadListener) {
            downloadListener.onInstalled(fileName, appName);
        }
    }

    /**
     * 通知广告下载空闲状态
     * @param needNotifyJs 是否需要通知JS
     */
    public void notifyDownloadIdle(boolean needNotifyJs) {
        // When needNotifyJs is false, only the host's onIdle fires.
        if (needNotifyJs && null != jsBridge) {
            JSONObject para = new JSONObject();
            JSONObject jsonData = JsonBuilder.create().put("action", "download_idle").put("para", para).build();
            jsBridge.sendMessage("klevin_app_downloads_status", jsonData, new JsCallback() {

                @Override
                public void onSuccess(JSONObject result) {
                    KlevinLogger.i("KLEVIN_JsWebView_webad", "notifyDownloadIdle success");
                }

                @Override
                public void onFailure(String errInfo) {
                    KlevinLogger.w("KLEVIN_JsWebView_webad", "notifyDownloadIdle failed");
                }

            });
        }
        if (null != downloadListener) {
            downloadListener.onIdle();
        }
    }
}
