/*
 * Immutable width, height and URL of an ad image; AdInfo.parse builds one from the ad's image, or
 * with size 0x0 and the creative URL when the ad has no image.
 */
package com.tencent.klevin.ads.bean;

/**
 * 广告图片素材信息
 */
public class AdImageInfo {

    private final int width;
    private final int height;
    private final String url;

    public AdImageInfo(int width, int height, String url) {
        this.width = width;
        this.height = height;
        this.url = url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }
}
