/*
 * Serves a downloaded APK to the package installer through a content URI whose path is the file's
 * absolute path. getUri builds that URI and openFile reverses it, reading the path back from the
 * URI and opening the file read-only whatever mode is asked. getType names the APK MIME type, and
 * the other operations do nothing.
 */
package com.tencent.klevin.download.apkdownloader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 把下载好的 APK 以 content:// 地址只读提供给系统安装器 (Android 7.0 起不能传 file:// 地址); 未导出, 只有被授权的地址可读
 */
public class ApkFileProvider extends ContentProvider {

    public static Uri getUri(Context context, File file) {
        // The authority is the host package name plus .klevin.apk, so it differs for each host
        // app.
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".klevin.apk")
                .path(file.getAbsolutePath()).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
