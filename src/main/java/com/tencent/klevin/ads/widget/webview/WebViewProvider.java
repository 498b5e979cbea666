/*
 * Process-wide singleton that chooses between pooled and direct WebView handling. configure()
 * reads the "webview_pool" switch from ConfigService, creating and initialising a WebViewPool when
 * the switch is on and releasing the pool when it is off, then triggers JsBridge preloading.
 * obtainWebView() and releaseWebView() go through the pool while it is enabled and otherwise build
 * or destroy the view directly.
 */
package com.tencent.klevin.ads.widget.webview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.cache.JsBridgePreloader;
import com.tencent.klevin.config.ConfigService;

public class WebViewProvider {


    /**
     * Application context stored by configure and handed to the pool on release.
     */
    private Context appContext;

    private volatile WebViewPool pool;
    private volatile boolean enabled = false;

    public static WebViewProvider getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and class initialisation
     * makes that creation thread-safe.
     */
    private static final class Holder {
        private static final WebViewProvider INSTANCE = new WebViewProvider();
    }

    private void destroyWebView(AdWebView webView) {
        if (webView != null) {
            View innerWebView = webView.getWebView();
            if (innerWebView != null) {
                ViewParent parent = innerWebView.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(innerWebView);
                }
            }
            webView.destroySafely();
        }

    }

    private AdWebView createWebView(Context context) {
        AdWebViewFactory factory = new AdWebViewFactory(context);
        return factory.create();
    }

    public synchronized AdWebView obtainWebView(Context context) {
        if (enabled && pool != null) {
            return pool.acquireWebView(context);
        } else {
            return createWebView(context);
        }
    }

    /**
     * When pooling is off, the view is detached and destroyed directly, even if it came from a
     * pool that has since been switched off.
     */
    public synchronized void releaseWebView(AdWebView webView) {
        if (enabled && pool != null) {
            pool.release(webView, appContext);
            return;
        }
        destroyWebView(webView);
    }

    public synchronized void configure(Context context) {
        appContext = context != null ? context.getApplicationContext()
                : KlevinSdk.getInstance().getContext();


        ConfigService configService = ServiceRouter.getInstance().getService(ConfigService.class);
        // A missing ConfigService counts as disabled.
        boolean poolEnabled = configService != null && configService.isEnabled("webview_pool");
        if (!poolEnabled && pool != null) {
            pool.releaseAll();
            pool = null;
        }
        if (poolEnabled && pool == null) {
            pool = new WebViewPool();
            pool.init(appContext);
        }
        enabled = poolEnabled;
        JsBridgePreloader.getInstance().preload();
    }
}
