/*
 * Keeps download tasks in memory and mirrors each one as a JSON string in the
 * klevin_download_tasks preferences, keyed by its task id. The constructor restores saved records
 * first, so lookups see tasks from earlier runs. createTask adds and saves a task, removeTask
 * drops both copies, and onStatusChanged saves a tracked task before passing it to the callback.
 */
package com.tencent.klevin.download.engine.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.download.engine.DownloadInfo;
import com.tencent.klevin.download.engine.DownloadInfoSnapshot;
import com.tencent.klevin.download.engine.TaskStatus;
import com.tencent.klevin.download.manager.InfoConverter;
import com.tencent.klevin.download.task.DownloadTask;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 管理下载任务: 查找, 创建, 删除, 并把任务记录保存在 SharedPreferences 中
 */
public class TaskManager {

    /** 任务状态变化的回调 */
    public interface Callback {
        void onStatusChanged(Context context, DownloadTask task);
    }

    private final Context context;
    private final InfoConverter infoConverter;
    private final Callback callback;
    private final SharedPreferences preferences;
    private final File defaultFolder;
    /**
     * Copy-on-write lets lookups iterate while other threads add or remove tasks.
     */
    private final List<DownloadTask> tasks = new CopyOnWriteArrayList<>();

    public TaskManager(Context context, InfoConverter infoConverter, Callback callback) {
        this.context = context.getApplicationContext();
        this.infoConverter = infoConverter;
        this.callback = callback;
        this.preferences = this.context.getSharedPreferences("klevin_download_tasks", Context.MODE_PRIVATE);
        File external = this.context.getExternalFilesDir("klevin_apk");
        // getExternalFilesDir returns null when shared storage is unavailable, so app-private
        // internal storage is the fallback.
        this.defaultFolder = external != null ? external : new File(this.context.getFilesDir(), "klevin_apk");
        restore();
    }

    public DownloadTask findByUniqueId(String uniqueId) {
        for (DownloadTask task : tasks) {
            // TextUtils.equals is null-safe, so a null argument matches the first task whose
            // uniqueId is also null.
            if (TextUtils.equals(task.uniqueId, uniqueId)) {
                return task;
            }
        }
        return null;
    }

    public DownloadTask findByUrl(String url) {
        for (DownloadTask task : tasks) {
            if (TextUtils.equals(task.url, url)) {
                return task;
            }
        }
        return null;
    }

    public List<DownloadTask> getAllTasks() {
        return new ArrayList<>(tasks);
    }

    public DownloadTask createTask(DownloadInfo info) {
        // The key is the uniqueId, or the url when uniqueId is empty; it decides both the task id
        // and the fallback file name.
        String key = TextUtils.isEmpty(info.uniqueId) ? info.url : info.uniqueId;
        String fileName = info.fileName;
        if (TextUtils.isEmpty(fileName)) {
            String path = android.net.Uri.parse(info.url).getLastPathSegment();
            // A url ending in /files/game.apk gives game.apk; a url without a path gets the key's
            // hash in hex plus .apk.
            fileName = TextUtils.isEmpty(path) ? Integer.toHexString(key.hashCode()) + ".apk" : path;
        }
        String folder = TextUtils.isEmpty(info.folder) ? defaultFolder.getAbsolutePath() : info.folder;
        // Masking the sign bit keeps the id non-negative, so a hash of -5 becomes 2147483643. The
        // id is also the preferences key, which lets restore parse it back.
        DownloadTask task = new DownloadTask(key.hashCode() & 0x7fffffff, info.url, info.uniqueId, fileName, folder, info.extras);
        tasks.add(task);
        save(task);
        return task;
    }

    public void removeTask(DownloadTask task) {
        tasks.remove(task);
        // Removing the preference entry keeps restore from bringing the task back in the next run.
        preferences.edit().remove(String.valueOf(task.taskId)).apply();
    }

    /**
     * 记录任务的新状态并回调
     */
    public void onStatusChanged(DownloadTask task) {
        // Only tracked tasks are saved, so a task that was already removed is not written back;
        // the callback still fires for it.
        if (tasks.contains(task)) {
            save(task);
        }
        if (callback != null) {
            callback.onStatusChanged(context, task);
        }
    }

    private void save(DownloadTask task) {
        try {
            DownloadInfoSnapshot snapshot = infoConverter.convert(task);
            JSONObject json = new JSONObject();
            json.put("url", snapshot.url);
            // org.json drops a key whose value is null, which is why restore checks has for
            // uniqueId.
            json.put("uniqueId", snapshot.uniqueId);
            // fileName and folder are not stored separately: restore splits filePath back into
            // them and recomputes progress from the sizes.
            json.put("filePath", snapshot.filePath);
            json.put("status", snapshot.status.name());
            json.put("totalSize", snapshot.totalSize);
            json.put("downloadedSize", snapshot.downloadedSize);
            if (snapshot.extras != null) {
                json.put("extras", new JSONObject(snapshot.extras));
            }
            preferences.edit().putString(String.valueOf(snapshot.taskId), json.toString()).apply();
        } catch (Exception e) {
            KlevinManager.reportException(e);
        }
    }

    private void restore() {
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            try {
                // Each record is parsed on its own, so a broken one, including one with a
                // non-numeric key, is reported and skipped without stopping the rest.
                JSONObject json = new JSONObject(String.valueOf(entry.getValue()));
                Map<String, String> extras = null;
                JSONObject extrasJson = json.optJSONObject("extras");
                if (extrasJson != null) {
                    extras = new HashMap<>();
                    for (Iterator<String> keys = extrasJson.keys(); keys.hasNext(); ) {
                        String k = keys.next();
                        extras.put(k, extrasJson.getString(k));
                    }
                }
                File file = new File(json.getString("filePath"));
                DownloadTask task = new DownloadTask(Integer.parseInt(entry.getKey()), json.getString("url"),
                        json.has("uniqueId") ? json.getString("uniqueId") : null, file.getName(), file.getParent(), extras);
                task.totalSize = json.optLong("totalSize");
                task.downloadedSize = json.optLong("downloadedSize");
                // Progress is a whole percent: 50 of 200 bytes gives 25, and an unknown total
                // gives 0.
                task.progress = task.totalSize > 0 ? (int) (task.downloadedSize * 100 / task.totalSize) : 0;
                TaskStatus status = TaskStatus.valueOf(json.getString("status"));
                // 上次进程中未结束的任务视为暂停
                if (status == TaskStatus.NONE || status == TaskStatus.CREATE || status == TaskStatus.START
                        || status == TaskStatus.RESTART || status == TaskStatus.PROGRESS) {
                    status = TaskStatus.PAUSE;
                }
                task.setStatus(status);
                tasks.add(task);
            } catch (Exception e) {
                KlevinManager.reportException(e);
            }
        }
    }
}
