/*
 * Maps AppInfo objects to rows of the app-info table and back, using BaseDao's generic query and
 * delete helpers. On write, each URL list becomes one comma-separated column, and on read it is
 * split back into a list. Callers look rows up by package name and remove rows whose load time is
 * more than three hours old.
 */
package com.tencent.klevin.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.klevin.e.database.BaseDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * AppInfo表数据操作
 */
public class AppInfoTable extends BaseDao<AppInfo> {

    @Override
    protected String getTableName() {
        return AppInfoSchema.TABLE_NAME;
    }

    @Override
    protected String getIdColumn() {
        return "id";
    }

    /**
     * fromCursor reads these by position, 0 for id through 5 for installTrackUrls, so this array
     * and fromCursor must change together.
     */
    private String[] getColumns() {
        return new String[]{
                "id",
                "packageName",
                "appName",
                "imageUrl",
                "downloadTrackUrls",
                "installTrackUrls",
        };
    }

    private String joinUrls(List<String> urls) {
        // A null or empty list gives an empty string; otherwise each URL is followed by a comma
        // and the final comma is deleted, so [a, b] becomes a,b.
        if (urls == null || urls.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String url : urls) {
            sb.append(url);
            sb.append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }


    @Override
    protected ContentValues toContentValues(AppInfo entity) {
        ContentValues cv = new ContentValues();
        // A null entity yields empty ContentValues instead of throwing.
        if (entity == null) {
            return cv;
        }
        cv.put("packageName", entity.getPackageName());
        cv.put("appName", entity.getAppName());
        cv.put("imageUrl", entity.getImageUrl());
        cv.put("downloadTrackUrls", joinUrls(entity.getDownloadTrackUrls()));
        cv.put("installTrackUrls", joinUrls(entity.getInstallTrackUrls()));
        cv.put("loadTime", entity.getLoadTime());
        return cv;
    }

    private List<String> splitUrls(String urls) {
        // Reverses joinUrls: null or empty text gives an immutable empty list, otherwise a mutable
        // ArrayList, so a,b gives [a, b].
        if (urls == null || urls.length() == 0) {
            return Collections.emptyList();
        }
        String[] sp = urls.split(",");
        List<String> list = new ArrayList<>(sp.length);
        list.addAll(Arrays.asList(sp));
        return list;
    }

    @Override
    protected AppInfo fromCursor(Cursor cursor) {
        AppInfo app = new AppInfo();
        app.setId(cursor.getInt(0));
        app.setPackageName(cursor.getString(1));
        app.setAppName(cursor.getString(2));
        app.setImageUrl(cursor.getString(3));
        app.setDownloadTrackUrls(splitUrls(cursor.getString(4)));
        app.setInstallTrackUrls(splitUrls(cursor.getString(5)));
        return app;
    }

    @Override
    public void createTable(SQLiteDatabase database) {
        AppInfoSchema.createTable(database);
    }

    @Override
    public void upgradeTable(SQLiteDatabase db) {
        AppInfoSchema.upgradeTable(db);
    }

    /**
     * 删除loadTime早于3小时前的记录
     */
    public int deleteExpired() {
        // 10800000 ms is 3 × 60 × 60 × 1000; at now = 20000000, every row with loadTime below
        // 9200000 is deleted and the deleted count is returned.
        return super.deleteRows("loadTime<?",
                new String[]{String.valueOf(System.currentTimeMillis() - 10800000L)});
    }

    private AppInfo findLastWhere(String column, String value) {
        // No ordering is passed, so when several rows match, the result is whichever row the query
        // returns last; when none match, the result is null.
        List<AppInfo> list = query(getColumns(), column + "=?",
                new String[]{value}, null);
        if (list != null && list.size() > 0) {
            return list.get(list.size() - 1);
        }
        return null;
    }

    public AppInfo findByPackageName(String packageName) {
        return findLastWhere("packageName", packageName);
    }
}
