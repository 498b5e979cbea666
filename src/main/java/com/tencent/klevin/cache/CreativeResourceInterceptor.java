/*
 * Serves a web view's request for an ad's creative URL from the creative file already stored on
 * the device. Both entry points pass the URL to findCreativeResponse. It answers only when the URL
 * exactly equals the ad's creative URL and the local file exists. Any other request gets null and
 * loads normally.
 */
package com.tencent.klevin.cache;

import android.net.Uri;
import android.text.TextUtils;

import com.tencent.klevin.ads.bean.AdInfo;
import com.tencent.klevin.base.webview.interceptor.IResourceInterceptor;
import com.tencent.klevin.base.webview.interceptor.WebResourceResponse;

/**
 * 素材文件资源拦截器
 */
public class CreativeResourceInterceptor implements IResourceInterceptor {

    /**
     * The ad whose creative URL and local file are matched; with a null ad every request passes
     * through.
     */
    private AdInfo adInfo;

    public CreativeResourceInterceptor(AdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(Uri uri) {
        WebResourceResponse creativeResponse = null;
        if (uri != null) {
            creativeResponse = findCreativeResponse(uri.toString());
        }
        return creativeResponse;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(String url) {
        return findCreativeResponse(url);
    }

    private WebResourceResponse findCreativeResponse(String url) {
        WebResourceResponse creativeResponse = null;

        if (adInfo != null && !TextUtils.isEmpty(url)) {
            String creativeUrl = adInfo.getCreativeUrl();
            // Exact string comparison, so a URL that differs only in query string or letter case
            // is not served locally.
            if (TextUtils.equals(url, creativeUrl) && adInfo.isCreativeFileExists()) {
                String filePath = adInfo.getCreativeLocalFile();
                // This can still be null if the factory no longer finds the file or cannot open
                // it.
                creativeResponse = WebResponseFactory.createFileResponse(filePath);
            }
        }

        return creativeResponse;
    }

}
