/*
 * Runs background work on one shared cached thread pool. Each execute call reuses an idle thread
 * or starts a new one, with no cap on thread count.
 */
package com.tencent.klevin.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work of the SDK.
 */
public class ExecutorManager {
    private static final ExecutorManager instance = new ExecutorManager();
    /**
     * Threads idle for 60 seconds end; this pool is never shut down.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ExecutorManager getInstance() {
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
