/*
 * Provides small file and asset helpers that log failures under "KLEVINSDK_file" and report them
 * as false or null instead of throwing. writeBytes calls ensureFile first to create missing
 * folders and the file, then writes. Both read methods go through readStream, which drains a
 * stream into UTF-8 text and closes it.
 */
package com.tencent.klevin.utils;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.klevin.base.log.KlevinLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reading and writing files and assets.
 */
public class FileUtils {

    /**
     * Makes the file and its folders if missing; true when it is a file afterwards.
     */
    public static boolean ensureFile(File file) {
        if (file == null) {
            return false;
        }
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // The mkdirs result is ignored. If it fails, createNewFile throws IOException,
                // which is logged, and isFile then reports false.
                parent.mkdirs();
            }
            if (!file.exists()) {
                // If the path already exists as a directory, nothing is created and the isFile
                // check below returns false.
                file.createNewFile();
            }
        } catch (IOException e) {
            KlevinLogger.error("KLEVINSDK_file", "ensureFile failed: " + file, e);
        }
        return file.isFile();
    }

    public static boolean isFileExists(String path) {
        // An empty path gives false, and so does a directory.
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    /**
     * The file's text (UTF-8), or null when it can't be read.
     */
    public static String readToString(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            // readStream closes this FileInputStream on every path, including when reading throws.
            return readStream(new FileInputStream(file));
        } catch (IOException e) {
            KlevinLogger.error("KLEVINSDK_file", "read failed: " + file, e);
            return null;
        }
    }

    /**
     * The asset's text (UTF-8), or null when it can't be read.
     */
    public static String readAssetFile(Context context, String assetName) {
        if (context == null || TextUtils.isEmpty(assetName)) {
            return null;
        }
        try {
            // The asset name is relative to the app's assets folder, such as "js/bridge.js".
            return readStream(context.getAssets().open(assetName));
        } catch (IOException e) {
            KlevinLogger.error("KLEVINSDK_file", "read asset failed: " + assetName, e);
            return null;
        }
    }

    public static boolean writeBytes(byte[] bytes, File file, boolean append) {
        // Fails before opening anything. An empty array still counts as a write and leaves the
        // file existing.
        if (bytes == null || !ensureFile(file)) {
            return false;
        }
        FileOutputStream out = null;
        try {
            // With append false the file is truncated first; with true the bytes go at its end.
            out = new FileOutputStream(file, append);
            out.write(bytes);
            out.flush();
            return true;
        } catch (IOException e) {
            KlevinLogger.error("KLEVINSDK_file", "write failed: " + file, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The loop stops at -1 (end of stream); a 0 count also stops it.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            // The bytes are decoded once at the end, so a multi-byte UTF-8 character split across
            // two 4096-byte reads stays intact.
            return out.toString("UTF-8");
        } finally {
            // Closes the caller's stream even when a read throws.
            in.close();
        }
    }
}
