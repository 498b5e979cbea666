/*
 * Generic data-access base class: subclasses give the table name, the id column and the mapping
 * between an entity and ContentValues or a Cursor. The base class then runs insert, update, delete
 * and query through DbUtils. setDbHelper must be called before any of these. An entity id of -1
 * marks a row not yet stored: saveOrUpdate inserts such entities and updates all others by id.
 */
package com.tencent.klevin.e.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

public abstract class BaseDao<T extends DbEntity> {
    protected DbHelper dbHelper;

    public abstract void createTable(SQLiteDatabase sqLiteDatabase);

    protected abstract T fromCursor(Cursor cursor);

    protected abstract String getIdColumn();

    protected abstract String getTableName();

    public abstract void upgradeTable(SQLiteDatabase sqLiteDatabase);

    protected abstract ContentValues toContentValues(T dbEntity);

    public void setDbHelper(DbHelper helper) {
        this.dbHelper = helper;
    }

    /**
     * Returns -1 for a null entity. It returns 0 when toContentValues gives null or DbUtils fails,
     * and SQLite's own -1 when the insert is refused. Only a positive row id is written back to
     * the entity, narrowed to int.
     */
    public long save(T dbEntity) {
        if (dbEntity == null) {
            return -1;
        }
        long id = 0;
        ContentValues cv = toContentValues(dbEntity);
        if (cv != null) {
            id = insertRow(cv);
            if (id > 0) {
                dbEntity.setId((int) id);
            }
        }
        return id;
    }

    /**
     * For an existing entity it returns the id when exactly one row changed, and otherwise the row
     * count. If the row no longer exists it returns 0 and does not insert it again.
     */
    public long saveOrUpdate(T dbEntity) {
        if (dbEntity == null) {
            return -1;
        }
        long ret;
        if (dbEntity.getId() != -1) {
            int rows = update(dbEntity);
            if (rows == 1) {
                ret = dbEntity.getId();
            } else {
                ret = rows;
            }
            return ret;
        } else {
            return save(dbEntity);
        }
    }

    public int update(T dbEntity) {
        if (dbEntity != null && dbEntity.getId() != -1) {
            String idColumn = getIdColumn();
            if (!TextUtils.isEmpty(idColumn)) {
                int rows = 0;
                ContentValues cv = toContentValues(dbEntity);
                if (cv != null) {
                    int id = dbEntity.getId();
                    // The id is written back into its own column with the same value, so the row
                    // keeps its key.
                    cv.put(idColumn, id);
                    String selection = idColumn + " = ?";
                    String[] ids = new String[]{id + ""};
                    // The id is bound as a "?" argument in its string form, for example 7 becomes
                    // "7".
                    rows = DbUtils.update(this.dbHelper, getTableName(), cv, selection, ids);
                }
                return rows;
            }
        }
        return 0;
    }

    protected long insertRow(ContentValues cv) {
        return DbUtils.insert(this.dbHelper, getTableName(), cv);
    }

    protected int deleteRows(String selection, String[] selectionArgs) {
        // SQLite deletes every row when the where clause is null, so an empty selection is refused
        // here and returns 0.
        if (TextUtils.isEmpty(selection)) {
            return 0;
        }
        return DbUtils.delete(this.dbHelper, getTableName(), selection, selectionArgs);
    }

    protected List<T> query(String[] columns, String selection, String[] selectionArgs, String orderBy) {
        // There is no grouping or having clause. Rows that fromCursor maps to null are left out by
        // DbUtils.
        return DbUtils.query(this.dbHelper, getTableName(), columns, selection, selectionArgs, null, null, orderBy, new CursorMapper());
    }

    /**
     * An inner, non-static class, so each mapper reaches the fromCursor of the DAO that created
     * it.
     */
    private class CursorMapper implements DbUtils.RowMapper<T> {
        private CursorMapper() {
        }

        @Override
        public T mapRow(Cursor cursor) {
            return BaseDao.this.fromCursor(cursor);
        }
    }
}
