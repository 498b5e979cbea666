/*
 * Builds a TaskManager. Because its constructor restores saved tasks, this call reads the stored
 * preferences on the calling thread.
 */
package com.tencent.klevin.download.engine.task;

import android.content.Context;

import com.tencent.klevin.download.manager.InfoConverter;

public class TaskManagerFactory {

    public static TaskManager create(Context context, InfoConverter infoConverter, TaskManager.Callback callback) {
        return new TaskManager(context, infoConverter, callback);
    }
}
