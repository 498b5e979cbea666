/*
 * Helpers for OkHttp responses: a header lookup that ignores case, a close that logs failures
 * instead of throwing, and a Content-Length reader that falls back to zero.
 */
package com.tencent.klevin.cache;

import android.text.TextUtils;
import android.util.Log;

import okhttp3.Response;

public class HttpResponseUtils {
    public static String getHeaderValue(Response response, String name) {
        if (response == null || TextUtils.isEmpty(name)) {
            return null;
        }

        // Header names are scanned here, so "content-length" and "Content-Length" both match; the
        // first matching name wins.
        for (String key : response.headers().names()) {
            if (name.equalsIgnoreCase(key)) {
                return response.header(key);
            }
        }

        return null;
    }

    public static void closeResponse(Response response) {
        if (response == null) {
            return;
        }

        try {
            response.close();
        } catch (Exception e) {
            Log.e("KLEVINSDK_okhttp", "close http response failed, error: " + e.getMessage());
        }
    }

    public static long getContentLength(Response response) {
        if (response == null) {
            return 0;
        }

        long contentLength = 0;
        try {
            // A missing header gives null, which parseLong rejects, so an absent or malformed
            // length ends as 0, the same result as a null response.
            contentLength = Long.parseLong(getHeaderValue(response, "Content-Length"));
        } catch (Exception e) {
            Log.e("KLEVINSDK_okhttp", "get content length failed");
        }

        return contentLength;
    }
}
