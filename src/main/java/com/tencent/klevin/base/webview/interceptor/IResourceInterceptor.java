package com.tencent.klevin.base.webview.interceptor;

import android.net.Uri;

/**
 * Asked by the web view client before a resource loads; null lets the web view load it itself.
 */
public interface IResourceInterceptor {

    WebResourceResponse shouldInterceptRequest(Uri uri);

    WebResourceResponse shouldInterceptRequest(String url);
}
