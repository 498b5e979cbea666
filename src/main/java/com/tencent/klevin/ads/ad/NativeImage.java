/*
 * Immutable width, height and URL of one native ad image, set once in the constructor and read
 * through getters.
 */
package com.tencent.klevin.ads.ad;

/**
 * One image of a native ad.
 */
public class NativeImage {
    private final int width;
    private final int height;
    private final String imageUrl;

    public NativeImage(int width, int height, String imageUrl) {
        this.width = width;
        this.height = height;
        this.imageUrl = imageUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
