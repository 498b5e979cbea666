/*
 * Process-wide SDK entry point, held in one eagerly created singleton. init runs once: it keeps
 * the application context and config, prepares the ad database, and registers the config, download
 * and client info services with the service router. It then starts log reporting and connectivity
 * monitoring, loads local config, marks itself initialized, fetches remote config and configures
 * the WebView provider. Other code reads the stored context, config and data directory through the
 * getters, so these need init first.
 */
package com.tencent.klevin;

import android.content.Context;

import com.tencent.klevin.ads.widget.webview.WebViewProvider;
import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.config.AdConfigService;
import com.tencent.klevin.config.ConfigService;
import com.tencent.klevin.config.adsettings.AdConfigLoader;
import com.tencent.klevin.core.db.AdDatabaseHelper;
import com.tencent.klevin.download.apkdownloader.DownloadActionReceiver;
import com.tencent.klevin.download.engine.DownloadConfig;
import com.tencent.klevin.download.manager.DownloadManager;
import com.tencent.klevin.e.report.LogReporter;
import com.tencent.klevin.lifecycle.ConnectionMonitor;
import com.tencent.klevin.service.ClientInfo;

import java.io.File;

/**
 * The SDK's entry: one init wires its parts.
 */
public class KlevinSdk {
    private static final KlevinSdk instance = new KlevinSdk();
    private Context context;
    private KlevinConfig config;
    /**
     * Volatile so that isInitialized, which is not synchronized, sees the value init writes.
     */
    private volatile boolean initialized;

    public static KlevinSdk getInstance() {
        return instance;
    }

    /**
     * A later call returns at once and ignores its context and config; if a step throws,
     * initialized stays false and the next call runs the steps again from the start.
     */
    public synchronized void init(Context context, KlevinConfig config) {
        if (initialized) {
            return;
        }
        this.context = context.getApplicationContext();
        this.config = config;
        AdDatabaseHelper.getInstance(this.context).initTablesOnce();
        ServiceRouter router = ServiceRouter.getInstance();
        router.register(ConfigService.class, new AdConfigService());
        router.register(DownloadManager.class, new DownloadManager(this.context, new DownloadConfig(3)));
        DownloadActionReceiver.register(this.context);
        router.register(ClientInfo.class, new ClientInfo(this.context));
        LogReporter.init(this.context);
        ConnectionMonitor.getInstance().register(this.context);
        AdConfigLoader configLoader = new AdConfigLoader();
        configLoader.loadLocalConfig(this.context);
        // Set before the remote fetch and the WebView setup, so a reader on another thread can see
        // true while those two still run.
        initialized = true;
        configLoader.fetchRemoteConfig(config);
        WebViewProvider.getInstance().configure(this.context);
    }

    public Context getContext() {
        return context;
    }

    public KlevinConfig getConfig() {
        return config;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isLogReportEnabled() {
        return initialized;
    }

    public File getDataDir() {
        // Needs init first, since context is null until then; mkdirs runs on each call and leaves
        // an existing directory as is.
        File dir = new File(context.getFilesDir(), "klevin");
        dir.mkdirs();
        return dir;
    }
}
