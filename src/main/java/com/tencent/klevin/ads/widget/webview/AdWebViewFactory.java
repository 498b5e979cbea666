package com.tencent.klevin.ads.widget.webview;

import android.content.Context;

import com.tencent.klevin.base.router.ServiceRouter;
import com.tencent.klevin.config.ConfigService;
import com.tencent.klevin.webview.bridge.WebViewProvider;
import com.tencent.klevin.webview.bridge.message.BaseWebView;

/**
 * Builds an ad's web view: X5 when the config's x5_enable holds and its core is ready, else the
 * system web view. Null when neither can be built.
 */
public class AdWebViewFactory extends WebViewProvider {

    public AdWebViewFactory(Context context) {
        super(context);
    }

    public AdWebView create() {
        ConfigService configService = ServiceRouter.getInstance().getService(ConfigService.class);
        BaseWebView webView = null;
        if (configService != null && configService.isEnabled("x5_enable")) {
            webView = createX5WebView();
        }
        if (webView == null) {
            webView = createSystemWebView();
        }
        return webView != null ? new AdWebView(webView) : null;
    }
}
