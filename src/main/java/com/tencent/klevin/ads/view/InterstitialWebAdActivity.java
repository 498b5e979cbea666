/*
 * Hides the image and shows a pooled AdWebView instead. It registers JS bridge handlers for
 * events, reports, performance and installed-app checks, and sends resource requests to the
 * creative cache before the JS bridge interceptor. The template comes from the template cache, or
 * from its URL when that fails. The ad's parameters are injected into it, and it is loaded as a
 * base64 data URL. A render timeout runs from showAd until the page finishes or rendering fails. A
 * finished page or an ad_show event counts as the show, and the web view goes back to the provider
 * on destroy.
 */
package com.tencent.klevin.ads.view;

import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.klevin.ad.impl.ErrorCode;
import com.tencent.klevin.ad.impl.InterstitialAdImpl;
import com.tencent.klevin.ads.widget.download.JsDownloadNotifier;
import com.tencent.klevin.ads.widget.download.TemplateUtils;
import com.tencent.klevin.ads.widget.webview.AdEvent;
import com.tencent.klevin.ads.widget.webview.AdEventHandler;
import com.tencent.klevin.ads.widget.webview.AdWebView;
import com.tencent.klevin.ads.widget.webview.RenderTimeoutListener;
import com.tencent.klevin.ads.widget.webview.RenderTimeoutMonitor;
import com.tencent.klevin.ads.widget.webview.WebViewProvider;
import com.tencent.klevin.ads.widget.webview.jsbridge.EventsJsHandler;
import com.tencent.klevin.ads.widget.webview.jsbridge.IsAppInstalledHandler;
import com.tencent.klevin.ads.widget.webview.jsbridge.PerformanceJsHandler;
import com.tencent.klevin.ads.widget.webview.jsbridge.ReportJsHandler;
import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.base.webview.IWebView;
import com.tencent.klevin.base.webview.interceptor.IResourceInterceptor;
import com.tencent.klevin.base.webview.interceptor.WebResourceResponse;
import com.tencent.klevin.cache.CreativeResourceInterceptor;
import com.tencent.klevin.cache.JsBridgeResourceInterceptor;
import com.tencent.klevin.cache.WebTemplateCache;
import com.tencent.klevin.utils.ThreadUtils;
import com.tencent.klevin.webview.bridge.message.JsBridge;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 插屏广告页：在 AdWebView 中渲染网页模板，模板经 JS 桥上报事件
 */
public class InterstitialWebAdActivity extends InterstitialAdActivity implements AdEventHandler,
        RenderTimeoutListener, IWebView.ViewCallback {
    /**
     * Ten seconds for the template to be fetched and rendered before onTimeout closes the ad with
     * an error.
     */
    private static final long RENDER_TIMEOUT = 10000L;
    // 模板参数以 window.templateParams 放在 <head> 之后，先于模板脚本
    private static final String PARAMS_PLACEHOLDER = "<head>";

    /**
     * Package-private and nulled in onDestroy, which makes a late loadTemplate a no-op.
     */
    AdWebView adWebView;
    private RenderTimeoutMonitor timeoutMonitor;

    @Override
    protected void showAd() {
        imageView.setVisibility(View.GONE);
        adWebView = WebViewProvider.getInstance().obtainWebView(this);
        // The provider can return no view. The ad then fails with an internal error before any
        // handler is registered.
        if (adWebView == null) {
            notifyError(ErrorCode.SDK_INTERNAL_ERROR.code, ErrorCode.SDK_INTERNAL_ERROR.message);
            finish();
            return;
        }
        // Index 0 places the web view below the container's existing children.
        container.addView(adWebView.getWebView(), 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        JsBridge jsBridge = adWebView.getJsBridge();
        jsBridge.registerHandler(EventsJsHandler.getName(), new EventsJsHandler(this));
        jsBridge.registerHandler("klevin_report", new ReportJsHandler(adInfo));
        jsBridge.registerHandler("klevin_performance", new PerformanceJsHandler(adInfo,
                new PerformanceJsHandler.PerformanceCallback() {
                    @Override
                    public void onReport(Map<String, Integer> data, String rawData) {
                        KlevinLogger.debug(TAG, "web performance: " + rawData);
                    }
                }));
        jsBridge.registerHandler("klevin_is_app_installed", new IsAppInstalledHandler(adInfo));
        downloadNotifier = new JsDownloadNotifier(adInfo, InterstitialAdImpl.getLastShownDownloadListener(), jsBridge);
        downloadNotifier.registerListener();
        final IResourceInterceptor creativeInterceptor = new CreativeResourceInterceptor(adInfo);
        final IResourceInterceptor jsBridgeInterceptor = new JsBridgeResourceInterceptor();
        adWebView.setResourceInterceptor(new IResourceInterceptor() {
            @Override
            public WebResourceResponse shouldInterceptRequest(Uri uri) {
                // The Uri overload delegates to the String one so both take the same order. A null
                // Uri becomes a null url.
                return shouldInterceptRequest(uri != null ? uri.toString() : null);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(String url) {
                // A cached creative response wins. Only when that interceptor returns null does
                // the JS bridge interceptor get the URL.
                WebResourceResponse response = creativeInterceptor.shouldInterceptRequest(url);
                return response != null ? response : jsBridgeInterceptor.shouldInterceptRequest(url);
            }
        });
        adWebView.setViewCallback(this);
        timeoutMonitor = new RenderTimeoutMonitor(this, RENDER_TIMEOUT);
        // The monitor starts before the template fetch, so download time counts toward the ten
        // seconds.
        timeoutMonitor.start();
        final WebTemplateCache.TemplateCallback callback = new WebTemplateCache.TemplateCallback() {
            @Override
            public void onFailed() {
                // Both outcomes are posted to the UI thread, so the web view and finish are only
                // touched there.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onRenderFailed(ErrorCode.AD_WEB_RENDER_TIMEOUT.code, "web template not available");
                    }
                });
            }

            @Override
            public void onSuccess(final String content) {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadTemplate(content);
                    }
                });
            }
        };
        // 未缓存的模板（如激励广告的模板）从其 URL 下载
        WebTemplateCache.getInstance().loadWebTemplate(adInfo, new WebTemplateCache.TemplateCallback() {
            @Override
            public void onFailed() {
                // The template is downloaded from adInfo's web template URL only after the cached
                // lookup fails. A failed download ends in a render failure through callback.
                WebTemplateCache.getInstance().loadWebTemplateFromUrl(adInfo.getWebTemplateUrl(),
                        adInfo.getRequestId(), adInfo.getPosition(), callback);
            }

            @Override
            public void onSuccess(String content) {
                callback.onSuccess(content);
            }
        });
    }

    private void loadTemplate(String content) {
        // The template can arrive after the activity began finishing or after onDestroy cleared
        // adWebView. In that case it is dropped.
        if (adWebView == null || isFinishing()) {
            return;
        }
        Map<String, String> holders = new HashMap<>(1);
        // The <head> tag is kept and followed by a script, so <head> becomes
        // <head><script>window.templateParams = {...};</script>.
        holders.put(PARAMS_PLACEHOLDER, PARAMS_PLACEHOLDER + "<script>window.templateParams = "
                + TemplateUtils.buildTemplateParams(adInfo).build() + ";</script>");
        String html = TemplateUtils.replacePlaceholders(content, holders);
        // NO_WRAP keeps the base64 on one line, so the data URL stays a single unbroken string.
        // Encoding also avoids escaping characters such as # or % in the HTML.
        adWebView.loadUrl("data:text/html;charset=utf-8;base64,"
                + Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    private void onRenderFailed(int code, String message) {
        // isFinishing stops a second report when a fetch failure and a timeout both arrive.
        // Cancelling the monitor prevents a later timeout.
        if (isFinishing()) {
            return;
        }
        if (timeoutMonitor != null) {
            timeoutMonitor.cancel();
        }
        notifyError(code, message);
        finish();
    }

    @Override
    public void onTimeout(long startTime, long endTime, long costTime, int errorCode, String errorMessage) {
        KlevinLogger.warn(TAG, "web render timeout, cost " + costTime + "ms");
        onRenderFailed(errorCode, errorMessage);
    }

    @Override
    public void onPageStarted(String url) {
    }

    @Override
    public void onPageFinished(String url) {
        // Cancelling first keeps the timeout from firing after a successful render. notifyShow's
        // flag means a later ad_show event adds nothing.
        if (timeoutMonitor != null) {
            timeoutMonitor.cancel();
        }
        notifyShow();
        downloadNotifier.checkDownloadStatus();
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // Load errors are only logged. A page that never finishes is left to the render timeout.
        KlevinLogger.warn(TAG, "web error " + errorCode + ": " + description + ", url: " + failingUrl);
    }

    @Override
    public boolean handleEvent(AdEvent adEvent, JSONObject result) {
        // Unknown types return false, telling the caller the event was not handled.
        // InteractiveActivity checks ad_reward before delegating here.
        switch (adEvent.getType()) {
            case "ad_show":
                notifyShow();
                return true;
            case "ad_click":
                notifyClick();
                return true;
            case "ad_close":
                onCloseClick();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDestroy() {
        // The monitor and web view are released before super.onDestroy, so the parent's close
        // report runs after rendering has stopped.
        if (timeoutMonitor != null) {
            timeoutMonitor.destroy();
        }
        if (adWebView != null) {
            WebViewProvider.getInstance().releaseWebView(adWebView);
            adWebView = null;
        }
        super.onDestroy();
    }
}
