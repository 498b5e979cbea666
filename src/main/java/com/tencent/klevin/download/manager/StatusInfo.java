/*
 * Immutable value holding a task status plus one optional detail. At most one of error and
 * cancelReason is non-null.
 */
package com.tencent.klevin.download.manager;

import com.tencent.klevin.download.engine.DownloadError;
import com.tencent.klevin.download.engine.PauseReason;
import com.tencent.klevin.download.engine.TaskStatus;

/**
 * 状态封装对象
 */
class StatusInfo {

    public final TaskStatus status;
    public final DownloadError error;
    /**
     * Only the third constructor sets this field; the other two leave it null.
     */
    public final PauseReason cancelReason;

    public StatusInfo(TaskStatus status) {
        this.status = status;
        this.error = null;
        this.cancelReason = null;
    }

    public StatusInfo(TaskStatus status, DownloadError error) {
        this.status = status;
        this.error = error;
        this.cancelReason = null;
    }

    public StatusInfo(TaskStatus status, PauseReason cancelReason) {
        this.status = status;
        this.error = null;
        this.cancelReason = cancelReason;
    }

    @Override
    public String toString() {
        return "status=" + status + ", error=" + error + ", cancelReason=" + cancelReason;
    }
}
