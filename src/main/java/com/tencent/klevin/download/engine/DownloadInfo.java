/*
 * Immutable request for a download. TaskManager uses the url when uniqueId is empty, derives a
 * file name from the url when none is given, and uses its default folder when folder is empty.
 */
package com.tencent.klevin.download.engine;

import java.util.Map;

/**
 * 下载请求信息
 */
public class DownloadInfo {
    public final String url;
    public final String uniqueId;
    public final String fileName;
    public final String folder;
    public final Map<String, String> extras;

    public DownloadInfo(String url, String uniqueId, String fileName, String folder, Map<String, String> extras) {
        this.url = url;
        this.uniqueId = uniqueId;
        this.fileName = fileName;
        this.folder = folder;
        this.extras = extras;
    }

    @Override
    public String toString() {
        return "url=" + url + ", uniqueId=" + uniqueId + ", fileName=" + fileName + ", folder=" + folder;
    }
}
