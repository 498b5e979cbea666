/*
 * Serves the configured JSBridge script to a web view from memory or from a bundled asset. Only a
 * request whose URL equals the "jsbridge_url" config value is handled. The preloaded content from
 * JsBridgePreloader is used if it has loaded for that same URL; otherwise the asset file is read.
 * Either way the preloader is cleared after a matching request, so preloaded content is handed out
 * at most once.
 */
package com.tencent.klevin.cache;

import android.net.Uri;
import android.text.TextUtils;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.base.webview.interceptor.IResourceInterceptor;
import com.tencent.klevin.base.webview.interceptor.WebResourceResponse;
import com.tencent.klevin.config.ConfigService;
import com.tencent.klevin.utils.FileUtils;

/**
 * JSBridge文件资源拦截器
 */
public class JsBridgeResourceInterceptor implements IResourceInterceptor {

    @Override
    public WebResourceResponse shouldInterceptRequest(Uri uri) {
        WebResourceResponse jsResponse = null;
        if (uri != null) {
            jsResponse = loadJsBridgeResponse(uri.toString());
        }
        return jsResponse;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(String url) {
        return loadJsBridgeResponse(url);
    }

    private WebResourceResponse loadJsBridgeResponse(String url) {
        WebResourceResponse jsResponse = null;

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        // Without a ConfigService the preload URL stays null and no request is intercepted.
        ConfigService configService = ServiceRouter.getInstance().getService(ConfigService.class);
        String preloadUrl = null;
        if (configService != null) {
            preloadUrl = configService.getString("jsbridge_url");
        }

        // Non-matching URLs return null, so the web view loads them normally.
        if (!TextUtils.isEmpty(preloadUrl) && TextUtils.equals(preloadUrl, url)) {
            JsBridgePreloader.JsBridgeInfo jsBridgeInfo = JsBridgePreloader.getInstance().getJsBridgeInfo();
            if (jsBridgeInfo != null && jsBridgeInfo.isLoaded()) {
                String jsUrl = jsBridgeInfo.getUrl();
                if (!TextUtils.isEmpty(jsUrl) && TextUtils.equals(jsUrl, url)) {
                    jsResponse = WebResponseFactory.createJsResponse(jsBridgeInfo.getContent(), "utf-8");
                    // Clearing after use means a later request for the same URL is served from the
                    // asset instead.
                    JsBridgePreloader.getInstance().clear();
                    return jsResponse;
                }
            }

            // 预加载内容不可用时，读取内置的 JSBridge 文件
            String jsBridgeRaw = FileUtils.readAssetFile(KlevinSdk.getInstance().getContext(),
                    "klevin/js/ad-interact-bridge.umd.js");
            // If the asset read returns empty, the response stays null and the request goes to the
            // network.
            if (!TextUtils.isEmpty(jsBridgeRaw)) {
                jsResponse = WebResponseFactory.createJsResponse(jsBridgeRaw, "utf-8");
            }

            KlevinLogger.debug("KLEVINSDK_webAd", "checkJsBridgeCache url: " + url + ", preload jsbridge: " + preloadUrl);

            // Cleared here as well, dropping a preload that had not finished or was made for a
            // different URL.
            JsBridgePreloader.getInstance().clear();
        }
        return jsResponse;
    }

}
