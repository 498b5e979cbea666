/*
 * Decodes a bitmap from a file or a URL on the ExecutorManager pool, keeps it in one shared memory
 * cache and sets it on an ImageView on the UI thread. Callers chain load, then optionally
 * cachePolicy and config, and finish with into, which does the work. The file's absolute path or
 * the URL text is the cache key.
 */
package com.tencent.klevin.core.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.tencent.klevin.utils.ExecutorManager;
import com.tencent.klevin.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Loads an image from a file or a URL off the main thread and sets it on an ImageView.
 */
public class ImageLoader {
    private static final ImageLoader instance = new ImageLoader();

    /**
     * Capacity is counted in bytes because sizeOf returns each bitmap's byte count. A 1000 by 1000
     * ARGB_8888 bitmap uses 4,000,000 of the 8,388,608 bytes, and least recently used entries are
     * evicted once the sum goes over.
     */
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static ImageLoader getInstance() {
        return instance;
    }

    public Request load(File file) {
        return new Request(file, null);
    }

    public Request load(String url) {
        return new Request(null, url);
    }

    /**
     * Inner class, so every request reads and fills the memoryCache of the loader that made it.
     */
    public class Request {
        private final File file;
        private final String url;
        private List<CachePolicy> policies = Collections.emptyList();
        private final BitmapFactory.Options options = new BitmapFactory.Options();

        Request(File file, String url) {
            this.file = file;
            this.url = url;
        }

        /**
         * Each call replaces the earlier list; calling it with no arguments restores the default
         * of both looking up and storing.
         */
        public Request cachePolicy(CachePolicy... cachePolicies) {
            policies = Arrays.asList(cachePolicies);
            return this;
        }

        public Request config(Bitmap.Config config) {
            options.inPreferredConfig = config;
            return this;
        }

        public void into(final ImageView imageView, final ImageCallback callback) {
            final String key = file != null ? file.getAbsolutePath() : String.valueOf(url);
            ExecutorManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = policies.contains(CachePolicy.NO_CACHE) ? null : memoryCache.get(key);
                    Exception error = null;
                    try {
                        // A cache miss or a skipped lookup decodes the source again; decode either
                        // returns a bitmap or throws, so no null is put into the cache.
                        if (bitmap == null) {
                            bitmap = decode();
                            if (!policies.contains(CachePolicy.NO_STORE)) {
                                memoryCache.put(key, bitmap);
                            }
                        }
                    } catch (Exception e) {
                        error = e;
                    }
                    final Bitmap result = bitmap;
                    final Exception failure = error;
                    // Exactly one of the two callbacks runs, and the ImageView is touched only
                    // here on the UI thread.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (failure != null) {
                                callback.onError(failure);
                            } else {
                                imageView.setImageBitmap(result);
                                callback.onSuccess();
                            }
                        }
                    });
                }
            });
        }

        private Bitmap decode() throws IOException {
            Bitmap bitmap;
            if (file != null) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            } else {
                try (InputStream in = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                }
            }
            // BitmapFactory signals an undecodable source by returning null; throwing here sends
            // it to onError instead of setting an empty image.
            if (bitmap == null) {
                throw new IOException("cannot decode image " + (file != null ? file : url));
            }
            return bitmap;
        }
    }
}
