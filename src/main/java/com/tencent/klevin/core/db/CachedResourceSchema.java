/*
 * Defines the cached_resource table. One enum holds the column names and read indexes, the create
 * statement is built from them, and an upgrade drops the table.
 */
package com.tencent.klevin.core.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Downloaded resources such as web templates (CachedResourceTable).
 */
public class CachedResourceSchema {
    public static final String TABLE_NAME = "cached_resource";

    /**
     * The columns, in the order CachedResourceTable queries and reads them.
     */
    public enum Column {
        /**
         * Each index must match the column's position in the projection used for reads. Reordering
         * constants without updating their indexes makes cursor reads pick the wrong column.
         */
        ID("id", 0),
        URL("url", 1),
        CONTENT("content", 2),
        ETAG("etag", 3),
        CONTENT_SIZE("content_size", 4);

        public final String columnName;
        public final int index;

        Column(String columnName, int index) {
            this.columnName = columnName;
            this.index = index;
        }
    }

    public static void createTable(SQLiteDatabase db) {
        // Built from the enum names, so renaming a column changes new tables only. An existing
        // table keeps the old names until upgradeTable drops it.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + Column.ID.columnName + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Column.URL.columnName + " TEXT, "
                + Column.CONTENT.columnName + " TEXT, "
                + Column.ETAG.columnName + " TEXT, "
                + Column.CONTENT_SIZE.columnName + " INTEGER)");
    }

    public static void upgradeTable(SQLiteDatabase db) {
        // Drops every cached row; createTable must run afterwards before the table is used.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
