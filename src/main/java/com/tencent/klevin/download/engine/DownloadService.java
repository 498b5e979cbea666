/*
 * Operations of the download engine: start, query one task by uniqueId or all tasks, pause,
 * delete, and register status listeners.
 */
package com.tencent.klevin.download.engine;

import java.util.List;

/**
 * 下载服务
 */
public interface DownloadService {
    int start(DownloadInfo downloadInfo);

    List<DownloadInfoSnapshot> getDownloadInfos();

    DownloadInfoSnapshot getDownloadInfo(String uniqueId);

    void addListener(DownloadListener listener);

    void removeListener(DownloadListener listener);

    void pause(String uniqueId);

    void delete(String uniqueId);
}
