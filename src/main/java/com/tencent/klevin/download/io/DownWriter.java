/*
 * Writes downloaded bytes into a temporary file at explicit offsets through a FileChannel, then
 * renames that file when asked. setTempFile has to run first: it closes any earlier handles and
 * opens the file read-write, and write, flush and close all work on the channel it creates. Every
 * failure becomes a DownloadException carrying a numeric code and a message built from the cause's
 * text plus the temp file path. The one exception is an unrecognised write error, which is
 * rethrown as an undeclared IOException.
 */
package com.tencent.klevin.download.io;

import android.text.TextUtils;

import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.download.core.manager.DownloadException;
import com.tencent.klevin.download.engine.util.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;

public class DownWriter implements DownloadWriter {

    private final int taskId;
    /**
     * Taken from randomAccessFile in setTempFile, so it shares that file's open state.
     */
    private FileChannel channel;
    private RandomAccessFile randomAccessFile;
    /**
     * Also read by buildErrorMessage, so error messages need it set.
     */
    private File tempFile;

    public DownWriter(int taskId) {
        this.taskId = taskId;
    }

    /**
     * Joins the cause's message, an optional extra text and the temp file path. For example, msg
     * "Channel Closed" gives Ori:{cause} Err:{Channel Closed} Detail:{path}, while an empty msg
     * leaves out the Err part. It dereferences tempFile.
     */
    private String buildErrorMessage(Exception e, String msg) {
        String err;
        if (TextUtils.isEmpty(msg)) {
            err = "Ori:{" + e.getMessage() + "} " + "Detail:{" + this.tempFile.getAbsolutePath() + "}";
        } else {
            err = "Ori:{" + e.getMessage() + "} " + "Err:{" + msg + "} Detail:{" + this.tempFile.getAbsolutePath() + "}";
        }
        return err;
    }

    @Override
    public int write(ByteBuffer byteBuffer, long pos) {
        try {
            return this.channel.write(byteBuffer, pos);
        } catch (Exception e) {
            // Negative positions raise IllegalArgumentException in FileChannel.write.
            if (e instanceof IllegalArgumentException) {
                throw new DownloadException(-300003, this.buildErrorMessage(e, "Position err, position=" + pos));
            } else if (e instanceof NonWritableChannelException) {
                throw new DownloadException(-300004, this.buildErrorMessage(e, "Channel Read Only"));
            } else if (e instanceof ClosedChannelException) {
                // AsynchronousCloseException extends ClosedChannelException, so a channel closed
                // during the write also ends up here.
                throw new DownloadException(-300005, this.buildErrorMessage(e, "Channel Closed"));
            } else {
                // sneakyThrow never returns, so the leading throw only satisfies the compiler. The
                // IOException itself escapes even though write declares no checked exceptions.
                throw sneakyThrow(new IOException(this.buildErrorMessage(e, null)));
            }
        }
    }

    @Override
    public void setTempFile(File file) {
        // Errors while closing the old handles are only printed, so switching to the new file
        // still goes ahead.
        this.tempFile = file;
        if (null != this.randomAccessFile) {
            try {
                this.randomAccessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (null != this.channel) {
            try {
                this.channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // Mode "rw" creates the file if it is absent. Failure reports code -300009 with info
            // on both the parent folder and the file.
            this.randomAccessFile = new RandomAccessFile(this.tempFile, "rw");
        } catch (Exception e) {
            String detail = "Folder[" + UrlUtils.getFileInfo(file.getParentFile());
            detail += "]";
            detail += ",File[" + UrlUtils.getFileInfo(file) + "]";
            throw new DownloadException(-300009, this.buildErrorMessage(e, detail));
        }
        this.channel = this.randomAccessFile.getChannel();
        KlevinLogger.log("KLEVINSDK_DOWNLOAD::DownWriter", "setTempFilePath TASK_ID=[" + this.taskId + "], file=[" + this.tempFile.getAbsolutePath() + "]");
    }

    @Override
    public boolean renameFile(String newName) {
        // Releases the handles before renaming the file they hold open.
        this.close();

        if (null != this.tempFile) {
            try {
                File newFile = new File(newName);
                // tempFile keeps its old path afterwards. A false result is turned into an
                // exception below, which then becomes DownloadException -300001 with info on both
                // files.
                boolean result = this.tempFile.renameTo(newFile);
                KlevinLogger.log("KLEVINSDK_DOWNLOAD::DownWriter", "renameFile TASK_ID=[" + this.taskId + "], rename=[" + this.tempFile.getAbsolutePath() + "]=>[" + newName + "], result=[" + result + "]");
                if (!result) {
                    String detail = UrlUtils.getFileInfo(this.tempFile);
                    detail = detail + UrlUtils.getFileInfo(newFile);
                    throw new Exception("Err=[" + this.tempFile.getAbsolutePath() + "]=>[" + newName + "] " + "Detail=[" + detail + "]");
                }
                return true;
            } catch (Exception e) {
                throw new DownloadException(-300001, this.buildErrorMessage(e, "Rename To=[" + newName + "]"));
            }
        }

        // Reached only when setTempFile was never called.
        return false;
    }

    @Override
    public void close() {
        KlevinLogger.log("KLEVINSDK_DOWNLOAD::DownWriter", "close TASK_ID=[" + this.taskId + "]");
        // No file was ever opened, so there is nothing to close.
        if (null == this.randomAccessFile) {
            return;
        }

        try {
            this.randomAccessFile.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new DownloadException(-300008, this.buildErrorMessage(e, "RAF_CLOSE_ERR"));
        }

        try {
            // RandomAccessFile.close already closes its channel, and closing a closed channel does
            // nothing. The same code -300008 is used for both steps, told apart by the message
            // text.
            this.channel.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new DownloadException(-300008, this.buildErrorMessage(e, "CHANNEL_CLOSE_ERR"));
        }
    }

    @Override
    public void flush() {
        KlevinLogger.log("KLEVINSDK_DOWNLOAD::DownWriter", "flush TASK_ID=[" + this.taskId + "]");
        if (this.channel.isOpen()) {
            try {
                // Passing false forces file content, but not metadata, to the storage device. A
                // closed channel is skipped, and a failure gives -300007.
                this.channel.force(false);
            } catch (Exception e) {
                throw new DownloadException(-300007, this.buildErrorMessage(e, null));
            }
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original Throwable is thrown unchanged.
        throw (T) thrown;
    }
}
