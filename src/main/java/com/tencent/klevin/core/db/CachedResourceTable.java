/*
 * Stores CachedResource objects in the cached-resource table. Every column name and cursor
 * position comes from CachedResourceSchema.Column. Writes go through BaseDao with the id left out
 * of the values, and findByUrl returns the first stored row for a URL.
 */
package com.tencent.klevin.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.tencent.klevin.e.database.BaseDao;

import java.util.List;

/**
 * 操作CachedResourceTable.
 */
public class CachedResourceTable extends BaseDao<CachedResource> {
    @Override
    protected String getTableName() {
        return CachedResourceSchema.TABLE_NAME;
    }

    @Override
    protected String getIdColumn() {
        return CachedResourceSchema.Column.ID.columnName;
    }

    private String[] getColumns() {
        // fromCursor reads each field by its Column.index, so this order has to agree with those
        // indexes.
        return new String[]{
                CachedResourceSchema.Column.ID.columnName,
                CachedResourceSchema.Column.URL.columnName,
                CachedResourceSchema.Column.CONTENT.columnName,
                CachedResourceSchema.Column.ETAG.columnName,
                CachedResourceSchema.Column.CONTENT_SIZE.columnName,
        };
    }

    @Override
    protected ContentValues toContentValues(CachedResource entity) {
        ContentValues cv = new ContentValues();
        // Expects a non-null entity; the id is not put into the values, so it is never written
        // from the entity.
        cv.put(CachedResourceSchema.Column.URL.columnName, entity.getUrl());
        cv.put(CachedResourceSchema.Column.CONTENT.columnName, entity.getContent());
        cv.put(CachedResourceSchema.Column.ETAG.columnName, entity.getEtag());
        cv.put(CachedResourceSchema.Column.CONTENT_SIZE.columnName, entity.getContentSize());
        return cv;
    }

    @Override
    protected CachedResource fromCursor(Cursor cursor) {
        int id = cursor.getInt(CachedResourceSchema.Column.ID.index);
        String url = cursor.getString(CachedResourceSchema.Column.URL.index);
        String content = cursor.getString(CachedResourceSchema.Column.CONTENT.index);
        String etag = cursor.getString(CachedResourceSchema.Column.ETAG.index);
        // Read as a long to match the long contentSize field.
        long size = cursor.getLong(CachedResourceSchema.Column.CONTENT_SIZE.index);
        return new CachedResource(id, url, content, etag, size);

    }

    @Override
    public void createTable(SQLiteDatabase database) {
        CachedResourceSchema.createTable(database);
    }

    @Override
    public void upgradeTable(SQLiteDatabase db) {
        CachedResourceSchema.upgradeTable(db);
    }

    public CachedResource findByUrl(String url) {
        // A null or empty URL returns null without touching the database.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        List<CachedResource> list = query(getColumns(), CachedResourceSchema.Column.URL + "=?", new String[]{url}, null);
        if (list != null && list.size() > 0) {
            // When several rows share the URL, only the first one returned is used.
            return list.get(0);
        }
        return null;
    }

}
