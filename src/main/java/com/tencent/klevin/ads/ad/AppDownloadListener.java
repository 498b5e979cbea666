/*
 * Callbacks for the download of a promoted app: each carries a download id, and a byte total while
 * active, paused or failed; onInstalled gets names only, and onIdle carries nothing.
 */
package com.tencent.klevin.ads.ad;

/**
 * 应用下载类广告的下载状态回调
 */
public interface AppDownloadListener {
    void onIdle();

    void onDownloadStart(long downloadId, String fileName, String appName);

    void onDownloadActive(long downloadId, long totalBytes, String fileName, String appName);

    void onDownloadPaused(long downloadId, long totalBytes, String fileName, String appName);

    void onDownloadFailed(long downloadId, long totalBytes, String fileName, String appName);

    void onDownloadFinished(long downloadId, String fileName, String appName);

    void onInstalled(String fileName, String appName);
}
