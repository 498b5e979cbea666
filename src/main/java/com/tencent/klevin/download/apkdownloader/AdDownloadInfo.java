/*
 * Turns an app-download ad into a DownloadInfo whose uniqueId and fileName are both the ad's
 * download file name. The folder is left null, so TaskManager uses its default folder.
 */
package com.tencent.klevin.download.apkdownloader;

import android.text.TextUtils;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.download.engine.DownloadInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用下载类广告的下载信息: 以下载文件名为任务标识, extras 带上通知显示的应用信息,
 * 以及下载开始时保存到 AppInfo 的下载与安装跟踪链接
 */
public class AdDownloadInfo {
    private static final int TRACKING_DOWNLOAD = 3;

    public static DownloadInfo create(AdInfo adInfo) {
        Map<String, String> extras = new HashMap<>();
        extras.put("appName", adInfo.getAppName());
        extras.put("appIconUrl", adInfo.getAppIconUrl());
        extras.put("packageName", adInfo.getAppPackageName());
        List<String> urls = adInfo.getTrackingUrls(TRACKING_DOWNLOAD);
        extras.put("downloadTrackUrls", TextUtils.join(",", urls));
        StringBuilder install = new StringBuilder();
        for (String url : urls) {
            // Install URLs are the download URLs with their placeholders filled, joined by commas
            // with none before the first. For example
            // t?e={DOWNLOAD_EVENT_TYPE}&s={DOWNLOAD_SCENE_TYPE} becomes
            // t?e=ad_apk_install_complete&s=ad_download, while downloadTrackUrls keeps the
            // placeholders.
            install.append(install.length() == 0 ? "" : ",").append(url
                    .replace("{DOWNLOAD_EVENT_TYPE}", "ad_apk_install_complete")
                    .replace("{DOWNLOAD_SCENE_TYPE}", "ad_download"));
        }
        extras.put("installTrackUrls", install.toString());
        return new DownloadInfo(adInfo.getDownloadUrl(), adInfo.getDownloadFileName(), adInfo.getDownloadFileName(),
                null, extras);
    }
}
