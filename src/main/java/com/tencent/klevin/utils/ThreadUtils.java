/*
 * Runs code on the main thread through one Handler bound to the main Looper. runOnUiThread runs
 * the task at once when already on the main thread, while post and postDelayed always queue it.
 */
package com.tencent.klevin.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Posting to the main thread.
 */
public class ThreadUtils {
    /**
     * Made when the class loads; getMainLooper works from any thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runOnUiThread(Runnable runnable) {
        if (isMainThread()) {
            // On the main thread the runnable finishes before runOnUiThread returns; from other
            // threads it only queues.
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        // Removes pending posts of this same Runnable instance only.
        mainHandler.removeCallbacks(runnable);
    }
}
