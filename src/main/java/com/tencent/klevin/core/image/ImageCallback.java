package com.tencent.klevin.core.image;

/**
 * Result of an image load, called on the main thread.
 */
public interface ImageCallback {
    void onSuccess();

    void onError(Exception e);
}
