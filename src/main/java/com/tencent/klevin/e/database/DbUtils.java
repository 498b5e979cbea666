/*
 * Static wrappers around SQLiteDatabase update, delete, insert and query. Each one gets the
 * database from a DbHelper, logs any Throwable instead of throwing it, and returns a neutral
 * value: 0 or a list. In finally it always passes the database, and for queries the cursor, to
 * dbHelper.release. A failure therefore looks the same to callers as a result with no rows.
 */
package com.tencent.klevin.e.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.tencent.klevin.base.log.KlevinLogger;

import java.util.ArrayList;
import java.util.List;

public class DbUtils {

    /**
     * Maps the cursor's current row. Returning null skips that row.
     */
    public interface RowMapper<T> {
        T mapRow(Cursor cursor);
    }

    /**
     * Returns 0 when the helper is null, the table name is empty or the values are null.
     */
    public static int update(DbHelper dbHelper, String tableName, ContentValues contentValues, String selections, String[] args) {
        int rows = 0;
        if (!(dbHelper == null || TextUtils.isEmpty(tableName) || contentValues == null)) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                if (db != null) {
                    rows = db.update(tableName, contentValues, selections, args);
                }
            } catch (Throwable e) {
                KlevinLogger.error("KLEVINSDK_db", "update to table " + tableName + " failed", e);
            } finally {
                // Runs even when the database was never obtained, in which case db is still null.
                dbHelper.release(db, null);
            }
        }
        return rows;
    }

    public static int delete(DbHelper dbHelper, String tableName, String selections, String[] args) {
        int rows = 0;
        if (!(dbHelper == null || TextUtils.isEmpty(tableName))) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                // A null selection deletes every row in the table.
                rows = db.delete(tableName, selections, args);
            } catch (Throwable e) {
                KlevinLogger.error("KLEVINSDK_db", "delete from " + tableName + " failed", e);
            } finally {
                dbHelper.release(db, null);
            }
        }
        return rows;
    }

    public static long insert(DbHelper dbHelper, String tableName, ContentValues contentValues) {
        long rowId = 0;
        if (!(dbHelper == null || TextUtils.isEmpty(tableName) || contentValues == null)) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                // SQLite returns the new row id, or -1 when it refuses the row without throwing.
                // An exception or a failed guard leaves 0.
                rowId = db.insert(tableName, null, contentValues);
            } catch (Throwable e) {
                KlevinLogger.error("KLEVINSDK_db", " insert to " + tableName + " failed", e);
            } finally {
                dbHelper.release(db, null);
            }
        }
        return rowId;
    }

    public static <T> List<T> query(DbHelper dbHelper, String tableName, String[] columns, String selections, String[] args, String groupBy, String having, String orderBy, RowMapper<T> mapper) {
        List<T> list = new ArrayList<>();
        if (!(dbHelper == null || TextUtils.isEmpty(tableName) || mapper == null)) {
            Cursor cursor = null;
            SQLiteDatabase db = null;
            try {
                // A read-only handle is enough for querying.
                db = dbHelper.getReadableDatabase();
                if (db != null) {
                    cursor = db.query(tableName, columns, selections, args, groupBy, having, orderBy);
                    if (null != cursor) {
                        // A new cursor sits before the first row, so moveToNext visits every row
                        // starting with the first.
                        while (cursor.moveToNext()) {
                            T row = mapper.mapRow(cursor);
                            if (null != row) {
                                list.add(row);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Rows mapped before the failure stay in the list that is returned.
                KlevinLogger.error("KLEVINSDK_db", "query " + tableName + " failed", e);
            } finally {
                // Closes or returns the cursor as well as the database, whether or not the query
                // failed.
                dbHelper.release(db, cursor);
            }
        }
        return list;
    }
}
