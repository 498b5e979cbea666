/*
 * Value object for one cached-resource row, holding the URL, stored content, etag string and
 * content size, which CachedResourceTable builds from cursors and writes back without its id.
 */
package com.tencent.klevin.core.db;

import com.tencent.klevin.e.database.DbEntity;

public class CachedResource implements DbEntity {
    private int id;
    private String url;
    private String content;
    private String etag;
    private long contentSize;

    public CachedResource(String url, String content, String etag) {
        // Chains to the full constructor with id -1 and contentSize 0; the size can be set later
        // through setContentSize.
        this(-1, url, content, etag);
    }

    public CachedResource(int id, String url, String content, String etag) {
        this(id, url, content, etag, 0);
    }

    public CachedResource(int id, String url, String content, String etag, long contentSize) {
        this.id = id;
        this.url = url;
        this.content = content;
        this.etag = etag;
        this.contentSize = contentSize;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    public String getContent() {
        return content;
    }

    public long getContentSize() {
        return contentSize;
    }

    public String getEtag() {
        return etag;
    }

    public String getUrl() {
        return url;
    }
}
