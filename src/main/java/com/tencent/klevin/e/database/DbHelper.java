package com.tencent.klevin.e.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database file: its subclass creates, upgrades and downgrades the tables.
 */
public abstract class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    protected abstract void createTables(SQLiteDatabase db);

    protected abstract void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);

    protected abstract void downgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeDatabase(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        downgradeDatabase(db, oldVersion, newVersion);
    }

    /**
     * Ends one use of the database: closes the cursor. The database stays open, shared by all
     * tables and threads (the helper hands out the same instance), so one user cannot close it under another.
     */
    public void release(SQLiteDatabase db, Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
