/*
 * Builds web-view responses with status 200 "OK". A response comes either from an in-memory
 * string, used for JavaScript, or from a local file streamed with a MIME type guessed from its
 * extension. Each builder returns null instead of throwing when an input is empty, the file is
 * absent or it cannot be opened.
 */
package com.tencent.klevin.cache;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.tencent.klevin.base.webview.interceptor.WebResourceResponse;
import com.tencent.klevin.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class WebResponseFactory {

    public static WebResourceResponse createJsResponse(String content, String encoding) {
        return createResponse(content, "text/javascript", encoding);
    }

    public static WebResourceResponse createResponse(String content, String mime, String encoding) {
        // Any empty argument returns null, so callers treat empty script content as a request not
        // intercepted.
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(mime) || TextUtils.isEmpty(encoding)) {
            return null;
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes());
        WebResourceResponse response = new WebResourceResponse(mime, encoding, inputStream);
        response.setStatusCodeAndReasonPhrase(200, "OK");
        return response;
    }

    /**
     * 根据路径后缀，获得MIME类型
     *
     * @param path 文件路径
     * @return MimeType
     */
    public static String getMimeType(String path) {
        // For "/data/x/creative.mp4" the extension is "mp4"; a missing or unknown extension gives
        // a null MIME type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    public static WebResourceResponse createFileResponse(String filePath) {

        WebResourceResponse response = null;
        if (!FileUtils.isFileExists(filePath)) {
            return null;
        }

        String mimeType = getMimeType(filePath);
        try {
            // The open stream is handed to the response, which owns it from here on.
            FileInputStream inputStream = new FileInputStream(filePath);
            // The charset is fixed at utf-8 whatever the file type.
            response = new WebResourceResponse(mimeType, "utf-8", inputStream);
            response.setStatusCodeAndReasonPhrase(200, "OK");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return response;
    }

}
