package com.tencent.klevin.core.image;

/**
 * How a load uses the loader's memory cache: NO_CACHE skips the lookup, NO_STORE skips keeping the bitmap.
 */
public enum CachePolicy {
    NO_CACHE,
    NO_STORE
}
