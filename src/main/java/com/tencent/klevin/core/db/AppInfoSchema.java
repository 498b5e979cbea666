/*
 * DDL for the app_info table: createTable makes it if missing, and upgradeTable drops it with all
 * its rows.
 */
package com.tencent.klevin.core.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Apps downloaded from ads, kept for install tracking (AppInfoTable).
 */
public class AppInfoSchema {
    public static final String TABLE_NAME = "app_info";

    public static void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS makes repeat calls leave an existing table and its rows untouched.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, packageName TEXT, appName TEXT, imageUrl TEXT, "
                + "downloadTrackUrls TEXT, installTrackUrls TEXT, loadTime INTEGER)");
    }

    public static void upgradeTable(SQLiteDatabase db) {
        // Only drops the table; createTable must run afterwards to have it again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
