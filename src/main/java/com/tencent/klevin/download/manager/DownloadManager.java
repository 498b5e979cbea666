/*
 * Provides the download service: it checks start requests, finds or creates download tasks, and
 * steers their lifecycle. Public calls do cheap checks on the caller's thread, then wrap the real
 * work in a Runnable handed to taskExecutor. That work looks tasks up in taskManager and passes
 * them back to taskExecutor to start, restart, resume, pause, delete or mark installed. Listeners
 * live in downloadCore's dispatcher, and infoConverter turns tasks into snapshots for readers.
 */
package com.tencent.klevin.download.manager;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.download.engine.DownloadConfig;
import com.tencent.klevin.download.engine.DownloadInfo;
import com.tencent.klevin.download.engine.DownloadInfoSnapshot;
import com.tencent.klevin.download.engine.DownloadListener;
import com.tencent.klevin.download.engine.DownloadService;
import com.tencent.klevin.download.engine.PauseReason;
import com.tencent.klevin.download.engine.TaskStatus;
import com.tencent.klevin.download.engine.core.DownloadCore;
import com.tencent.klevin.download.engine.task.TaskManager;
import com.tencent.klevin.download.engine.task.TaskManagerFactory;
import com.tencent.klevin.download.engine.net.NetworkState;
import com.tencent.klevin.download.engine.util.UrlUtils;
import com.tencent.klevin.download.task.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class DownloadManager implements DownloadService {

    private static final String TAG_MANAGER = "KLEVINSDK_DOWNLOAD::Manager";
    /**
     * Parameter and network error codes returned by start; 0 means the request was accepted.
     */
    private static final int KEY_ERROR_PARAM_REQUEST_URL = -10024;
    private static final int KEY_ERROR_PARAM_REQUEST_URL_SCHEME = -10025;
    private static final int KEY_ERROR_PARAM_DOWNLOAD_INFO = -10026;
    private static final int KEY_ERROR_NO_NETWORK = -10027;

    private final DownloadCore downloadCore;
    private final TaskExecutor taskExecutor;
    private final TaskManager taskManager;
    private final InfoConverter infoConverter;

    /**
     * Order matters: infoConverter must exist before TaskManagerFactory receives it, and
     * taskManager before the scheduler that uses it. Otherwise null would be passed along.
     */
    public DownloadManager(Context context, DownloadConfig downloadConfig) {
        this.downloadCore = new DownloadCore(context, downloadConfig);
        this.infoConverter = new DefaultInfoConverter();
        this.taskManager = TaskManagerFactory.create(context, infoConverter, new DefaultTaskCallback());
        this.taskExecutor = new DownloadScheduler(downloadCore, taskManager);
    }

    @Override
    public int start(final DownloadInfo downloadInfo) {
        KlevinLogger.debug(TAG_MANAGER, "START_DOWNLOAD called with: downloadInfo = [" + downloadInfo + "]");
        if (downloadInfo == null) {
            KlevinLogger.error(TAG_MANAGER, "START_DOWNLOAD ERR code=[" + KEY_ERROR_PARAM_DOWNLOAD_INFO + "]");
            return KEY_ERROR_PARAM_DOWNLOAD_INFO;
        }
        // A null downloadInfo is rejected first, so downloadInfo.url is only read on a non-null
        // object.
        int result = checkStartParams(downloadInfo.url);
        if (result != 0) return result;
        doStart(downloadInfo);
        // 0 only means the parameters passed; finding or creating the task happens inside the
        // Runnable given to taskExecutor.
        return 0;
    }

    private void doStart(final DownloadInfo downloadInfo) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Any Throwable is reported through KlevinManager and not rethrown, so the caller
                // of start never sees these failures.
                try {
                    KlevinLogger.debug(TAG_MANAGER, "DO_START_DOWNLOAD downloadInfo = [" + downloadInfo + "]");
                    DownloadTask downloadTask;
                    // A non-empty uniqueId takes priority; the url is only the lookup key when no
                    // uniqueId is given.
                    if (!TextUtils.isEmpty(downloadInfo.uniqueId)) {
                        downloadTask = taskManager.findByUniqueId(downloadInfo.uniqueId);
                    } else {
                        downloadTask = taskManager.findByUrl(downloadInfo.url);
                    }
                    KlevinLogger.debug(TAG_MANAGER, "DO_START_DOWNLOAD find_task = [" + (downloadTask == null ? "IS_NULL" : downloadTask) + "]");
                    if (downloadTask == null) {
                        downloadTask = taskManager.createTask(downloadInfo);
                        KlevinLogger.debug(TAG_MANAGER, "DO_START_DOWNLOAD START new_task = [" + downloadTask + "]");
                        taskExecutor.start(downloadTask);
                    } else {
                        TaskStatus status = downloadTask.getStatus();
                        // A finished task with a valid file is not downloaded again; COMPLETE is
                        // dispatched to the listeners once more instead. A finished task whose
                        // file is not valid is restarted.
                        if (status == TaskStatus.COMPLETE) {
                            if (downloadTask.isFileValid()) {
                                KlevinLogger.debug(TAG_MANAGER, "DO_START_DOWNLOAD ALREADY_FIN task = [" + downloadTask + "]");
                                downloadCore.getListenerDispatcher().dispatch(TaskStatus.COMPLETE, downloadTask);
                            } else {
                                taskExecutor.restart(downloadTask);
                                KlevinLogger.debug(TAG_MANAGER, "DO_START_DOWNLOAD RESTART task = [" + downloadTask + "]");
                            }
                        } else if (status == TaskStatus.CREATE
                                || status == TaskStatus.PROGRESS
                                || status == TaskStatus.START) {
                            KlevinLogger.debug(TAG_MANAGER, "DO_START_DOWNLOAD DO_NOTHING task = [" + downloadTask + "]");
                        } else {
                            KlevinLogger.debug(TAG_MANAGER, "DO_START_DOWNLOAD RESUME task = [" + downloadTask + "]");
                            taskExecutor.resume(downloadTask, false);
                        }
                    }
                } catch (Throwable e) {
                    KlevinManager.reportException(e);
                }
            }
        });
    }

    private int checkStartParams(String url) {
        if (TextUtils.isEmpty(url)) {
            KlevinLogger.error(TAG_MANAGER, "START_DOWNLOAD ERR code=[" + KEY_ERROR_PARAM_REQUEST_URL + "]");
            return KEY_ERROR_PARAM_REQUEST_URL;
        }
        if (!UrlUtils.isHttpUrl(url) && !UrlUtils.isHttpsUrl(url)) {
            KlevinLogger.error(TAG_MANAGER, "START_DOWNLOAD ERR code=[" + KEY_ERROR_PARAM_REQUEST_URL_SCHEME + "]");
            return KEY_ERROR_PARAM_REQUEST_URL_SCHEME;
        }
        // The request is refused only for NO_NETWORK; any other network state passes.
        if (downloadCore.getNetworkMonitor().getNetworkState() == NetworkState.NO_NETWORK) {
            KlevinLogger.error(TAG_MANAGER, "START_DOWNLOAD ERR code=[" + KEY_ERROR_NO_NETWORK + "]");
            return KEY_ERROR_NO_NETWORK;
        }
        return 0;
    }

    @Override
    public List<DownloadInfoSnapshot> getDownloadInfos() {
        // When getAllTasks returns null, the result is an empty list, not null.
        List<DownloadInfoSnapshot> rs = new ArrayList<>();
        List<DownloadTask> all = taskManager.getAllTasks();
        if (all != null) {
            for (DownloadTask task : all) {
                rs.add(infoConverter.convert(task));
            }
        }
        return rs;
    }

    /**
     * Returns null when no task has this uniqueId.
     */
    @Override
    public DownloadInfoSnapshot getDownloadInfo(String uniqueId) {
        DownloadTask downloadTask = taskManager.findByUniqueId(uniqueId);
        DownloadInfoSnapshot downloadInfoSnapshot = null;
        if (downloadTask != null) {
            downloadInfoSnapshot = infoConverter.convert(downloadTask);
        }
        return downloadInfoSnapshot;
    }

    @Override
    public void addListener(DownloadListener listener) {
        KlevinLogger.debug(TAG_MANAGER, "ADD_LISTENER called with: listener = [" + listener + "]");
        downloadCore.getListenerDispatcher().addListener(listener);
    }

    @Override
    public void removeListener(DownloadListener listener) {
        downloadCore.getListenerDispatcher().removeListener(listener);
    }

    /**
     * 应用已安装: 该包名的下载任务状态变为 INSTALLED
     */
    public void onAppInstalled(final String packageName) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (DownloadTask task : taskManager.getAllTasks()) {
                    // Tasks without extras are skipped, which avoids calling get on null.
                    if (task.extras != null && TextUtils.equals(packageName, task.extras.get("packageName"))) {
                        taskExecutor.installed(task);
                    }
                }
            }
        });
    }

    @Override
    public void pause(final String uniqueId) {
        KlevinLogger.debug(TAG_MANAGER, "PAUSE_DOWNLOAD called with: uniqueId = [" + uniqueId + "]");
        // An empty or null uniqueId is ignored with no error or log beyond the debug line.
        if (!TextUtils.isEmpty(uniqueId)) {
            taskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        DownloadTask downloadTask = taskManager.findByUniqueId(uniqueId);
                        if (downloadTask != null) {
                            KlevinLogger.debug(TAG_MANAGER, "PAUSE_DOWNLOAD find_task = [" + downloadTask + "]");
                            // The pause is recorded as MANUAL.
                            taskExecutor.pause(downloadTask, PauseReason.MANUAL);
                        } else {
                            // A missing task is only logged as a warning; nothing is dispatched.
                            KlevinLogger.warn(TAG_MANAGER, "PAUSE_DOWNLOAD NO_TASK uniqueId= [" + uniqueId + "]");
                        }
                    } catch (Throwable e) {
                        KlevinManager.reportException(e);
                    }
                }
            });
        }
    }

    @Override
    public void delete(final String uniqueId) {
        KlevinLogger.debug(TAG_MANAGER, "DELETE_DOWNLOAD called with: uniqueId = [" + uniqueId + "]");
        // An empty or null uniqueId is ignored with no error, as in pause.
        if (!TextUtils.isEmpty(uniqueId)) {
            taskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        DownloadTask downloadTask = taskManager.findByUniqueId(uniqueId);
                        if (downloadTask != null) {
                            KlevinLogger.debug(TAG_MANAGER, "DELETE_DOWNLOAD find_task = [" + downloadTask + "]");
                            taskExecutor.delete(downloadTask);
                        } else {
                            KlevinLogger.warn(TAG_MANAGER, "DELETE_DOWNLOAD NO_TASK uniqueId= [" + uniqueId + "]");
                        }
                    } catch (Throwable e) {
                        KlevinManager.reportException(e);
                    }
                }
            });
        }
    }
}
