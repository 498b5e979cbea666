/*
 * Immutable result of one text download: the URL, the decoded content, the server's ETag and the
 * byte size.
 */
package com.tencent.klevin.cache;

/**
 * 资源下载结果
 */
public class DownloadResult {

    private final String url;
    private final String content;
    private final String etag;
    /**
     * Byte count of the raw body rather than the length of content. For UTF-8 text with multibyte
     * characters the two differ.
     */
    private final long size;

    public DownloadResult(String url, String content, String etag, long size) {
        this.url = url;
        this.content = content;
        this.etag = etag;
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    public String getEtag() {
        return etag;
    }

    public long getSize() {
        return size;
    }
}
