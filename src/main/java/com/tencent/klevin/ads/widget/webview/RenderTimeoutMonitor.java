/*
 * Schedules a one-shot render-timeout callback on the ThreadUtils handler and lets callers
 * withdraw it. start() records the current time and posts a TimeoutTask to run after
 * timeoutMillis. If the task runs before cancel(), pause() or destroy(), it passes the start time,
 * end time, elapsed time and the AD_WEB_RENDER_TIMEOUT code and message to the listener.
 */
package com.tencent.klevin.ads.widget.webview;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.ad.impl.ErrorCode;
import com.tencent.klevin.utils.ThreadUtils;

import java.lang.ref.WeakReference;

public class RenderTimeoutMonitor {
    private long timeoutMillis;
    private TimeoutTask timeoutTask;
    private RenderTimeoutListener listener;

    private static final class TimeoutTask implements Runnable {
        /**
         * Held weakly so a posted task does not keep the listener alive; if the listener has been
         * collected when the task fires, nothing is reported.
         */
        private WeakReference<RenderTimeoutListener> listenerRef;
        private long startTime;

        private TimeoutTask(RenderTimeoutListener listener, long startTime) {
            this.listenerRef = new WeakReference<>(listener);
            this.startTime = startTime;
        }

        @Override
        public void run() {
            try {
                RenderTimeoutListener timeoutListener = listenerRef != null ? listenerRef.get() : null;
                if (timeoutListener != null) {
                    // Elapsed time is measured at firing, e.g. start 1000 and fire 4000 give a
                    // duration of 3000.
                    long endTime = System.currentTimeMillis();
                    timeoutListener.onTimeout(startTime, endTime, endTime - startTime,
                            ErrorCode.AD_WEB_RENDER_TIMEOUT.code, ErrorCode.AD_WEB_RENDER_TIMEOUT.message);
                }
            } catch (Throwable e) {
                // A listener failure is reported to the SDK instead of propagating into the
                // handler thread.
                KlevinManager.reportException(e);
            }
        }
    }


    public RenderTimeoutMonitor(RenderTimeoutListener listener, long timeoutMillis) {
        this.listener = listener;
        this.timeoutMillis = timeoutMillis;
    }

    private void cancelTask() {
        if (timeoutTask != null) {
            ThreadUtils.removeCallbacks(timeoutTask);
        }
    }

    private void clearTask() {
        if (timeoutTask != null) {
            timeoutTask = null;
        }
    }

    public void pause() {
        cancel();
    }

    public void destroy() {
        cancel();
    }

    /**
     * Removes the posted task before dropping the reference, since removeCallbacks needs the same
     * Runnable instance; with no task both steps do nothing.
     */
    public void cancel() {
        cancelTask();
        clearTask();
    }

    public void start() {
        // A zero or negative timeout disables monitoring and nothing is posted.
        if (timeoutMillis > 0) {
            long startTime = System.currentTimeMillis();
            timeoutTask = new TimeoutTask(listener, startTime);
            ThreadUtils.postDelayed(timeoutTask, timeoutMillis);
        }
    }

}
