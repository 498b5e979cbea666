package com.tencent.klevin.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tencent.klevin.base.log.KlevinLogger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtils {

    /**
     * 读取图片: 网络地址或本地文件路径; 失败返回 null。网络读取会阻塞, 不要在主线程调用
     */
    public static Bitmap loadBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return BitmapFactory.decodeFile(url.startsWith("file://") ? url.substring(7) : url);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for data it can't decode, and that null is returned
                // without a log entry.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            KlevinLogger.warn("KLEVINSDK_bitmap", "loadBitmap failed: " + url + ", " + e);
            return null;
        } finally {
            if (connection != null) {
                // Runs on success and on failure, after the input stream has already been closed.
                connection.disconnect();
            }
        }
    }
}
