package com.tencent.klevin.base.webview.interceptor;

import java.io.InputStream;

/**
 * The response an interceptor gives, returned as it is by the system web view client.
 */
public class WebResourceResponse extends android.webkit.WebResourceResponse {

    public WebResourceResponse(String mimeType, String encoding, InputStream data) {
        super(mimeType, encoding, data);
    }
}
