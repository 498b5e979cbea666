/*
 * Unchecked exception carrying an integer error code with its message, so callers need not declare
 * it.
 */
package com.tencent.klevin.download.core.manager;

/**
 * 带错误码的下载异常
 */
public class DownloadException extends RuntimeException {
    private final int code;

    public DownloadException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
