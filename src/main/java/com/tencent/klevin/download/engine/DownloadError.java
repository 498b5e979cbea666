/*
 * Immutable pair of an error code and a message, printed by toString as code=…, message=….
 */
package com.tencent.klevin.download.engine;

/**
 * 下载错误: 错误码与描述
 */
public class DownloadError {
    public final int code;
    public final String message;

    public DownloadError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "code=" + code + ", message=" + message;
    }
}
