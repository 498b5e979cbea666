/*
 * Singleton holding at most one preloaded copy of the bridge script. preload reads jsbridge_url
 * from the ConfigService and publishes a new JsBridgeInfo for it at once. The info's content is
 * filled later, on the OkHttp callback thread. On a failure, drop removes that info only if it is
 * still the current one. Readers get the info from getJsBridgeInfo and must check isLoaded before
 * reading content.
 */
package com.tencent.klevin.cache;

import android.text.TextUtils;

import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.config.ConfigService;
import com.tencent.klevin.core.http.HttpClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Preloads the page-side JS bridge from the config's jsbridge_url, so JsBridgeResourceInterceptor
 * can serve it without a network round trip. A preloaded copy is used once, then cleared.
 */
public class JsBridgePreloader {

    private static final JsBridgePreloader INSTANCE = new JsBridgePreloader();

    /**
     * volatile, so readers outside the lock see the latest info or null.
     */
    private volatile JsBridgeInfo jsBridgeInfo;

    public static JsBridgePreloader getInstance() {
        return INSTANCE;
    }

    public synchronized void preload() {
        ConfigService configService = ServiceRouter.getInstance().getService(ConfigService.class);
        String url = configService != null ? configService.getString("jsbridge_url") : null;
        // With no URL there is nothing to load. If the URL matches the current info, whether
        // loaded or still in flight, nothing is fetched again. A different URL replaces the old
        // info.
        if (TextUtils.isEmpty(url) || (jsBridgeInfo != null && url.equals(jsBridgeInfo.getUrl()))) {
            return;
        }
        final JsBridgeInfo info = new JsBridgeInfo(url);
        // Published before the request is sent, so a second preload for the same URL during the
        // download returns early.
        jsBridgeInfo = info;
        try {
            HttpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    KlevinLogger.warn("KLEVINSDK_webAd", "preload jsbridge failed: " + e.getMessage());
                    drop(info);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // try-with-resources closes the body on every path, the failure branch
                    // included.
                    try (ResponseBody body = response.body()) {
                        if (response.isSuccessful() && body != null) {
                            // content is written before loaded, and both are volatile, so a reader
                            // that sees loaded as true also sees the content.
                            info.content = body.string();
                            info.loaded = true;
                        } else {
                            drop(info);
                        }
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            // Request.Builder.url throws IllegalArgumentException for a malformed URL. Dropping
            // the info lets a later preload try that URL again.
            KlevinLogger.warn("KLEVINSDK_webAd", "preload jsbridge bad url: " + url);
            drop(info);
        }
    }

    private synchronized void drop(JsBridgeInfo info) {
        // Compares by identity, so a late failure of an older request cannot remove a newer info
        // for another URL.
        if (jsBridgeInfo == info) {
            jsBridgeInfo = null;
        }
    }

    public JsBridgeInfo getJsBridgeInfo() {
        return jsBridgeInfo;
    }

    public synchronized void clear() {
        jsBridgeInfo = null;
    }

    public static class JsBridgeInfo {
        private final String url;
        private volatile String content;
        private volatile boolean loaded;

        JsBridgeInfo(String url) {
            this.url = url;
        }

        public boolean isLoaded() {
            return loaded;
        }

        public String getUrl() {
            return url;
        }

        public String getContent() {
            return content;
        }
    }
}
