/*
 * Carries one app-info row: package and app name, image URL, download and install tracking URL
 * lists, and a load time. AppInfoTable flattens the two lists into comma-joined columns. It also
 * compares loadTime with the current time in milliseconds to expire rows.
 */
package com.tencent.klevin.core.db;

import com.tencent.klevin.e.database.DbEntity;

import java.util.List;

public class AppInfo implements DbEntity {
    /**
     * Taken from the cursor by AppInfoTable.fromCursor; it stays 0 on a freshly built object.
     */
    private int id;
    private String appName;
    private String imageUrl;
    private String packageName;
    private List<String> downloadTrackUrls;
    private List<String> installTrackUrls;
    /**
     * Epoch milliseconds, given deleteExpired's comparison with System.currentTimeMillis; with no
     * setter, only the six-argument constructor can set it.
     */
    private long loadTime;

    public AppInfo(String packageName, String appName, List<String> downloadTrackUrls, List<String> installTrackUrls, String imageUrl, long loadTime) {
        this.packageName = packageName;
        this.appName = appName;
        this.downloadTrackUrls = downloadTrackUrls;
        this.installTrackUrls = installTrackUrls;
        this.imageUrl = imageUrl;
        this.loadTime = loadTime;
    }

    /**
     * Used by AppInfoTable.fromCursor, which fills each field through the setters.
     */
    public AppInfo() {

    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDownloadTrackUrls(List<String> downloadTrackUrls) {
        this.downloadTrackUrls = downloadTrackUrls;
    }

    public String getAppName() {
        return appName;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setInstallTrackUrls(List<String> installTrackUrls) {
        this.installTrackUrls = installTrackUrls;
    }

    public List<String> getDownloadTrackUrls() {
        return downloadTrackUrls;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<String> getInstallTrackUrls() {
        return installTrackUrls;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getLoadTime() {
        return loadTime;
    }
}
