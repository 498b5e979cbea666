/*
 * Holds an interactive card's title and remote icon URL, both fixed at construction, plus a local
 * icon file path that stays null until setIconLocalFile is called.
 */
package com.tencent.klevin.ads.bean;

/**
 * 互动卡片信息
 */
public class ICardInfo {

    private final String title;
    private final String iconUrl;
    private String iconLocalFile;

    public ICardInfo(String title, String iconUrl) {
        this.title = title;
        this.iconUrl = iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getIconLocalFile() {
        return iconLocalFile;
    }

    public void setIconLocalFile(String iconLocalFile) {
        this.iconLocalFile = iconLocalFile;
    }
}
