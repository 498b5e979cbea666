/*
 * DDL for report_record, which holds log records waiting for upload. createTable makes it if
 * missing, and upgradeTable drops it.
 */
package com.tencent.klevin.core.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The log records waiting for upload (ReportRecordTable).
 */
public class ReportRecordSchema {
    public static final String TABLE_NAME = "report_record";

    public static void createTable(SQLiteDatabase db) {
        // nanoTime is stored as TEXT, while msgtimestamp, costTime and the counters are INTEGER.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, msgtimestamp INTEGER, module TEXT, requestId TEXT, "
                + "cmd TEXT, resultCode TEXT, errMsg TEXT, param TEXT, logLevel INTEGER, message TEXT, "
                + "reportState TEXT, costTime INTEGER, posId INTEGER, adCount INTEGER, adRewardTrigger INTEGER, "
                + "nanoTime TEXT)");
    }

    public static void upgradeTable(SQLiteDatabase db) {
        // Dropping the table discards any records that were not yet uploaded.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
