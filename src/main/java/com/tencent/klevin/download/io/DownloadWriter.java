/*
 * Contract for writing downloaded bytes at a byte offset into a temporary file and then renaming
 * that file to its final name.
 */
package com.tencent.klevin.download.io;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * 下载文件写入
 */
public interface DownloadWriter {
    int write(ByteBuffer byteBuffer, long pos);

    void setTempFile(File file);

    boolean renameFile(String newName);

    void close();

    void flush();
}
