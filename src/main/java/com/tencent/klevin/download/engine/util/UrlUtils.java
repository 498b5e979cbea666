/*
 * Helpers for the download engine: case-insensitive checks for the http and https URL prefixes,
 * and a one-line description of a file's state for use in error messages.
 */
package com.tencent.klevin.download.engine.util;

import java.io.File;

public class UrlUtils {

    public static boolean isHttpUrl(String url) {
        return url != null && url.length() > 6 && url.substring(0, 7).equalsIgnoreCase("http://");
    }

    public static boolean isHttpsUrl(String url) {
        return url != null && url.length() > 7 && url.substring(0, 8).equalsIgnoreCase("https://");
    }

    /**
     * 文件状态描述, 用于错误信息
     */
    public static String getFileInfo(File file) {
        if (file == null) {
            return "null";
        }
        return file.getAbsolutePath() + "{exists=" + file.exists() + ",dir=" + file.isDirectory()
                + ",length=" + file.length() + ",canRead=" + file.canRead() + ",canWrite=" + file.canWrite() + "}";
    }
}
