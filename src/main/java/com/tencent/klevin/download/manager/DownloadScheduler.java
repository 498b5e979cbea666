/*
 * Runs download tasks. The control calls update task state, and each active download is a Worker
 * on a fixed-size pool sized by the core config's maxRunningTasks. The workers map holds at most
 * one Worker per taskId: submit skips a task already present, and each Worker removes itself when
 * its run ends. Every status reported here goes through report, which stamps the task and then
 * tells the TaskManager and the listener dispatcher. Stopping is cooperative: stop sets volatile
 * flags and cancels the OkHttp call, and the read loop and run turn that into PAUSE or a deletion.
 */
package com.tencent.klevin.download.manager;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.download.core.manager.DownloadException;
import com.tencent.klevin.download.engine.DownloadError;
import com.tencent.klevin.download.engine.PauseReason;
import com.tencent.klevin.download.engine.TaskStatus;
import com.tencent.klevin.download.engine.core.DownloadCore;
import com.tencent.klevin.download.engine.task.TaskManager;
import com.tencent.klevin.download.io.DownWriter;
import com.tencent.klevin.download.task.DownloadTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 任务调度: 操作在一个管理线程上依次执行, 下载在下载线程池中进行。
 * 下载写入临时文件, 暂停后用 Range 请求从已写入的位置继续, 完成后改名为目标文件。
 */
class DownloadScheduler implements TaskExecutor {

    private static final String TAG = "KLEVINSDK_DOWNLOAD::Scheduler";
    /**
     * Codes for DownloadError: ERROR_FOLDER and ERROR_HTTP_STATUS travel inside a
     * DownloadException, while run sets the other two directly.
     */
    private static final int ERROR_NETWORK = -200001;
    private static final int ERROR_HTTP_STATUS = -200002;
    private static final int ERROR_FOLDER = -200003;
    private static final int ERROR_UNKNOWN = -200004;
    /**
     * This is the minimum number of milliseconds between PROGRESS reports, so a fast stream does
     * not report on every 8 KB buffer.
     */
    private static final long PROGRESS_INTERVAL = 200;

    private final DownloadCore downloadCore;
    private final TaskManager taskManager;
    private final ExecutorService manageExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService downloadExecutor;
    /**
     * Maps a taskId to its queued or running Worker, and presence in the map means the task is
     * active. The map is concurrent because pool threads remove their own entries.
     */
    private final Map<Integer, Worker> workers = new ConcurrentHashMap<>();
    /**
     * A read that stalls longer than 30 s throws an IOException, which run reports as FAILED with
     * ERROR_NETWORK unless the worker was stopped.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    DownloadScheduler(DownloadCore downloadCore, TaskManager taskManager) {
        this.downloadCore = downloadCore;
        this.taskManager = taskManager;
        this.downloadExecutor = Executors.newFixedThreadPool(downloadCore.getConfig().maxRunningTasks);
    }

    @Override
    public void execute(Runnable runnable) {
        manageExecutor.execute(runnable);
    }

    @Override
    public void start(DownloadTask task) {
        // NONE: 一个新的下载开始
        report(task, new StatusInfo(TaskStatus.NONE));
        submit(task, TaskStatus.START);
    }

    @Override
    public void restart(DownloadTask task) {
        // Both the final file and the partial .tmp are deleted, so that download finds no temp
        // file and sends no Range header.
        task.getFile().delete();
        task.getTempFile().delete();
        task.downloadedSize = 0;
        task.totalSize = 0;
        task.progress = 0;
        submit(task, TaskStatus.RESTART);
    }

    @Override
    public void resume(DownloadTask task, boolean auto) {
        KlevinLogger.debug(TAG, "resume auto=" + auto + " task=" + task);
        submit(task, TaskStatus.START);
    }

    @Override
    public void pause(DownloadTask task, PauseReason reason) {
        Worker worker = workers.get(task.taskId);
        if (worker != null) {
            // A queued or running worker reports its own outcome, normally PAUSE, when it ends.
            // Otherwise the pause is reported here, except for a task that is already COMPLETE or
            // INSTALLED.
            worker.stop(reason, false);
        } else if (task.getStatus() != TaskStatus.COMPLETE && task.getStatus() != TaskStatus.INSTALLED) {
            report(task, new StatusInfo(TaskStatus.PAUSE, reason));
        }
    }

    @Override
    public void delete(DownloadTask task) {
        Worker worker = workers.get(task.taskId);
        if (worker != null) {
            // Deleting an active task is left to the worker's run, which calls remove once the
            // transfer has stopped.
            worker.stop(PauseReason.MANUAL, true);
        } else {
            remove(task);
        }
    }

    @Override
    public void installed(DownloadTask task) {
        report(task, new StatusInfo(TaskStatus.INSTALLED));
    }

    private void submit(DownloadTask task, TaskStatus startStatus) {
        // A second submit for a task that has a live worker is ignored, so repeated start or
        // resume calls do not start a second transfer.
        if (workers.containsKey(task.taskId)) {
            return;
        }
        task.speed = 0;
        report(task, new StatusInfo(TaskStatus.CREATE));
        Worker worker = new Worker(task, startStatus);
        workers.put(task.taskId, worker);
        downloadExecutor.execute(worker);
    }

    private void remove(DownloadTask task) {
        taskManager.removeTask(task);
        task.getFile().delete();
        task.getTempFile().delete();
        report(task, new StatusInfo(TaskStatus.DELETE));
    }

    private void report(DownloadTask task, StatusInfo statusInfo) {
        KlevinLogger.debug(TAG, "report " + statusInfo + " task=" + task);
        // Status and error are always set together, so each report replaces the previous error
        // with whatever this StatusInfo carries. The task is updated before the manager and the
        // listeners are told, so they read the new state.
        task.setStatus(statusInfo.status);
        task.setError(statusInfo.error);
        taskManager.onStatusChanged(task);
        downloadCore.getListenerDispatcher().dispatch(statusInfo.status, task);
    }

    private class Worker implements Runnable {
        private final DownloadTask task;
        private final TaskStatus startStatus;
        private volatile boolean stopped;
        private volatile boolean deleted;
        private volatile PauseReason pauseReason;
        private volatile Call call;

        Worker(DownloadTask task, TaskStatus startStatus) {
            this.task = task;
            this.startStatus = startStatus;
        }

        /**
         * The flags are set before the call is cancelled. When the cancellation makes the read
         * throw, run already sees stopped and reports PAUSE rather than FAILED.
         */
        void stop(PauseReason reason, boolean delete) {
            pauseReason = reason;
            deleted = delete;
            stopped = true;
            Call c = call;
            if (c != null) {
                c.cancel();
            }
        }

        @Override
        public void run() {
            StatusInfo result;
            try {
                result = download();
            } catch (DownloadException e) {
                result = new StatusInfo(TaskStatus.FAILED, new DownloadError(e.getCode(), e.getMessage()));
            } catch (IOException e) {
                // An IOException after a stop is the expected result of cancelling the call and
                // becomes PAUSE with the stored reason; otherwise it counts as a network failure.
                result = stopped ? new StatusInfo(TaskStatus.PAUSE, pauseReason)
                        : new StatusInfo(TaskStatus.FAILED, new DownloadError(ERROR_NETWORK, String.valueOf(e)));
            } catch (Throwable t) {
                KlevinManager.reportException(t);
                result = new StatusInfo(TaskStatus.FAILED, new DownloadError(ERROR_UNKNOWN, String.valueOf(t)));
            }
            // The worker is removed before the final report, so a start issued in reaction to that
            // status can submit a new Worker.
            workers.remove(task.taskId);
            task.speed = 0;
            if (deleted) {
                // The deleted flag overrides the computed result: the task is removed and only
                // DELETE is reported.
                remove(task);
            } else {
                report(task, result);
            }
        }

        private StatusInfo download() throws IOException {
            if (stopped) {
                return new StatusInfo(TaskStatus.PAUSE, pauseReason);
            }
            report(task, new StatusInfo(startStatus));
            File folder = new File(task.folder);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new DownloadException(ERROR_FOLDER, "mkdirs failed: " + folder);
            }
            File tempFile = task.getTempFile();
            // The bytes already in the temp file give the resume offset; for example, a 1,000-byte
            // temp file leads to the header bytes=1000-.
            long written = tempFile.isFile() ? tempFile.length() : 0;
            Request.Builder builder = new Request.Builder().url(task.url);
            if (written > 0) {
                builder.header("Range", "bytes=" + written + "-");
            }
            call = client.newCall(builder.build());
            // This check is repeated because stop may have run before call was assigned, when
            // there was nothing to cancel.
            if (stopped) {
                return new StatusInfo(TaskStatus.PAUSE, pauseReason);
            }
            Response response = call.execute();
            DownWriter writer = null;
            try {
                ResponseBody body = response.body();
                // A 206 response means the body starts at written, and any status other than 200
                // or 206 fails the task.
                if (response.code() == 200) {
                    // 服务器不支持断点续传: 从头写
                    written = 0;
                    tempFile.delete();
                } else if (response.code() != 206) {
                    throw new DownloadException(ERROR_HTTP_STATUS, "http status " + response.code());
                }
                long length = body.contentLength();
                // The total is the resume offset plus this response's length, or -1 when no length
                // is sent; for example, 1,000 written plus a Content-Length of 4,000 gives 5,000.
                task.totalSize = length < 0 ? -1 : written + length;
                task.downloadedSize = written;
                writer = new DownWriter(task.taskId);
                writer.setTempFile(tempFile);
                InputStream in = body.byteStream();
                byte[] buffer = new byte[8192];
                long startTime = System.currentTimeMillis();
                long startSize = written;
                long lastReport = 0;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    writer.write(ByteBuffer.wrap(buffer, 0, count), written);
                    written += count;
                    task.downloadedSize = written;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = now;
                        long elapsed = now - startTime;
                        // Speed covers only this run, as the bytes since startSize times 1000
                        // divided by the elapsed ms; for example, 400,000 bytes in 2,000 ms gives
                        // 200,000 bytes per second.
                        task.speed = elapsed > 0 ? (written - startSize) * 1000 / elapsed : 0;
                        // Progress is measured against the full total, so 2,500 of 5,000 gives 50.
                        // With an unknown total of -1 it stays 0 until completion sets it to 100.
                        task.progress = task.totalSize > 0 ? (int) (written * 100 / task.totalSize) : 0;
                        report(task, new StatusInfo(TaskStatus.PROGRESS));
                    }
                }
                // The writer is flushed before the stop check, so that the bytes of a paused run
                // reach the temp file and its length becomes the next resume offset.
                writer.flush();
                if (stopped) {
                    return new StatusInfo(TaskStatus.PAUSE, pauseReason);
                }
                task.totalSize = written;
                task.progress = 100;
                writer.renameFile(task.getFile().getAbsolutePath());
                return new StatusInfo(TaskStatus.COMPLETE);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (DownloadException ignored) {
                        // 已关闭或原错误更重要
                    }
                }
                response.close();
            }
        }
    }
}
