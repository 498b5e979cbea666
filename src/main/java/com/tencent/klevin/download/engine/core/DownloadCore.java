/*
 * Bundles the pieces the engine shares: its config, one listener dispatcher and a network monitor.
 * The monitor keeps the application context rather than the context passed in, so holding the core
 * does not keep an activity alive.
 */
package com.tencent.klevin.download.engine.core;

import android.content.Context;

import com.tencent.klevin.download.engine.DownloadConfig;

/**
 * 下载核心组件: 配置, 监听分发, 网络监测
 */
public class DownloadCore {
    private final DownloadConfig config;
    private final ListenerDispatcher listenerDispatcher = new ListenerDispatcher();
    private final NetworkMonitor networkMonitor;

    public DownloadCore(Context context, DownloadConfig config) {
        this.config = config;
        this.networkMonitor = new NetworkMonitor(context.getApplicationContext());
    }

    public DownloadConfig getConfig() {
        return config;
    }

    public ListenerDispatcher getListenerDispatcher() {
        return listenerDispatcher;
    }

    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }
}
