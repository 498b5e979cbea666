/*
 * Downloads a text resource asynchronously and sends a conditional request when a cached copy
 * carries an ETag. onDownloadStart is called first. The outcome then reaches the callback on
 * OkHttp's background thread: the cached copy on a 304, a new DownloadResult on success, or a code
 * and messages on failure.
 */
package com.tencent.klevin.cache;

import android.text.TextUtils;

import com.tencent.klevin.KlevinManager;
import com.tencent.klevin.core.http.HttpClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 文本资源下载：有缓存版本时带上 etag，未修改则回调缓存
 */
public class ResourceDownloader {

    /**
     * @param url 资源地址
     * @param cached 已缓存的版本，可为 null
     * @param callback 下载回调（在后台线程回调）
     */
    public void download(final String url, final DownloadResult cached, final DownloadCallback callback) {
        Request.Builder builder = new Request.Builder().url(url);
        // With an empty or missing ETag the request is unconditional, so the server returns the
        // full body.
        if (cached != null && !TextUtils.isEmpty(cached.getEtag())) {
            builder.header("If-None-Match", cached.getEtag());
        }
        // Runs synchronously on the caller's thread, before the request is queued.
        callback.onDownloadStart();
        HttpClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures use code -1 and the exception's class name as the message.
                callback.onDownloadFailed(-1, e.getClass().getSimpleName(), e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A 304 counts as a cache hit only when a cached copy was passed. A 304
                    // without one is not successful, so it reaches onDownloadFailed with code 304.
                    if (response.code() == 304 && cached != null) {
                        callback.onResourceFromCache(cached);
                    } else if (!response.isSuccessful() || response.body() == null) {
                        callback.onDownloadFailed(response.code(), "http error", response.message());
                    } else {
                        // The body is read in full and decoded as UTF-8. The size is the byte
                        // count, so "é" counts as 2 bytes but is 1 character.
                        byte[] bytes = response.body().bytes();
                        callback.onDownloadSuccess(new DownloadResult(url, new String(bytes, "UTF-8"),
                                response.header("ETag"), bytes.length));
                    }
                } catch (IOException e) {
                    callback.onDownloadFailed(-1, e.getClass().getSimpleName(), e.getMessage());
                } catch (Throwable throwable) {
                    // Any other throwable, including one thrown by a callback method, is reported
                    // here and no failure callback follows.
                    KlevinManager.reportException(throwable);
                } finally {
                    // Closes the response on every path, which releases the connection.
                    response.close();
                }
            }
        });
    }

    /**
     * 下载回调
     */
    public interface DownloadCallback {
        void onDownloadStart();

        void onDownloadSuccess(DownloadResult result);

        void onDownloadFailed(int errorCode, String errorMsg, String detail);

        void onResourceFromCache(DownloadResult result);

        String getContentType();
    }
}
