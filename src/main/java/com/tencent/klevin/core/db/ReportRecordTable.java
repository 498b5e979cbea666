/*
 * Stores log-report messages as rows of the report-record table. Each MsgItem field gets its own
 * column, alongside the flattened position fields and the nanoTime key. BaseDao's ContentValues
 * path handles single rows, while insertRecords compiles one INSERT and binds each unsaved record
 * inside a single transaction. Rows read back are marked saved. Deletes target either one nanoTime
 * or an IN list of them.
 */
package com.tencent.klevin.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.klevin.e.database.BaseDao;
import com.tencent.klevin.protocol.logreport.nano.Logreport;
import com.tencent.klevin.protocol.sspservice.nano.Sspservice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 操作ReportRecordTable.
 */
public class ReportRecordTable extends BaseDao<ReportRecord> {
    @Override
    protected String getTableName() {
        return ReportRecordSchema.TABLE_NAME;
    }

    @Override
    protected String getIdColumn() {
        return "id";
    }

    private String[] getColumns() {
        // Positions match fromCursor: id 0, msgtimestamp 1 through reportState 10, costTime 11,
        // posId 12, adCount 13, adRewardTrigger 14, nanoTime 15; buildInsertSql uses the same
        // array, so bind index i fills column i-1.
        return new String[]{
                "id",
                "msgtimestamp",
                "module",
                "requestId",
                "cmd",
                "resultCode",
                "errMsg",
                "param",
                "logLevel",
                "message",
                "reportState",
                "costTime",
                "posId",
                "adCount",
                "adRewardTrigger",
                "nanoTime",
        };
    }

    private void endTransactionQuietly(SQLiteDatabase db, String tag) {
        // Runs from insertRecords' finally even when beginTransaction was never reached, as when
        // compileStatement threw; an exception from endTransaction is only logged, so it cannot
        // replace the earlier outcome.
        try {
            if (db != null) {
                db.endTransaction();
            }
        } catch (Exception endE) {
            Log.e("FullLinkTableHelper", " endTransaction " + tag + " failed", endE);
        }
    }

    private void putPosition(Sspservice.Position position, ContentValues cv) {
        // With no position, posId, adCount and adRewardTrigger are left out of the values.
        if (position == null) {
            return;
        }
        cv.put("posId", position.posId);
        cv.put("adCount", position.adCount);
        cv.put("adRewardTrigger", position.adRewardTrigger);
    }

    @Override
    protected ContentValues toContentValues(ReportRecord entity) {
        ContentValues cv = new ContentValues();
        // A record without a MsgItem still produces a row holding only nanoTime.
        if (entity.getMsgItem() != null) {
            Logreport.MsgItem msg = entity.getMsgItem();
            cv.put("msgtimestamp", msg.msgTimestamp);
            cv.put("module", msg.module);
            cv.put("requestId", msg.requestId);
            cv.put("cmd", msg.cmd);
            cv.put("resultCode", msg.resultCode);
            cv.put("errMsg", msg.errMsg);
            cv.put("param", msg.param);
            cv.put("logLevel", msg.logLevel);
            cv.put("message", msg.message);
            cv.put("reportState", msg.reportState);
            putPosition(msg.positions, cv);
            cv.put("costTime", msg.costTime);
        }
        cv.put("nanoTime", entity.getNanoTime());

        return cv;
    }

    private Sspservice.Position readPosition(Cursor cursor) {
        // Always returns a Position object, never null, even for a row stored without one.
        Sspservice.Position position = new Sspservice.Position();
        position.posId = cursor.getLong(12);
        position.adCount = cursor.getInt(13);
        position.adRewardTrigger = cursor.getInt(14);
        return position;
    }

    @Override
    protected ReportRecord fromCursor(Cursor cursor) {
        ReportRecord entity = new ReportRecord();
        entity.setId(cursor.getInt(0));
        Logreport.MsgItem msg = new Logreport.MsgItem();
        msg.msgTimestamp = cursor.getLong(1);
        msg.module = cursor.getString(2);
        msg.requestId = cursor.getString(3);
        msg.cmd = cursor.getString(4);
        msg.resultCode = cursor.getString(5);
        msg.errMsg = cursor.getString(6);
        msg.param = cursor.getString(7);
        msg.logLevel = cursor.getInt(8);
        msg.message = cursor.getString(9);
        msg.reportState = cursor.getString(10);
        msg.positions = readPosition(cursor);
        // costTime sits at index 11, ahead of the three position columns, matching getColumns.
        msg.costTime = cursor.getInt(11);
        entity.setMsgItem(msg);
        entity.setNanoTime(cursor.getString(15));
        // Marked saved so that passing these records back to insertRecords does not write
        // duplicate rows.
        entity.setSaved(true);
        return entity;
    }

    private static String buildInsertSql(String table, String[] columns) {
        // Arrays.toString gives [id, cmd], and dropping the brackets leaves the column list, so
        // {id, cmd} builds INSERT INTO t(id, cmd)values(?,?) once the trailing comma becomes ')'.
        StringBuilder builder = new StringBuilder(Arrays.toString(columns));
        StringBuilder sql = new StringBuilder("INSERT INTO ");
        sql.append(table).append('(');
        sql.append(builder.substring(1, builder.length() - 1));
        sql.append(")values(");
        for (int i = 0; i < columns.length; i++) {
            sql.append("?,");
        }
        sql.setCharAt(sql.length() - 1, ')');
        return sql.toString();
    }

    /**
     * 通过nanoTime删除消息
     */
    public int deleteByNanoTime(String nanoTime) {
        // A null or empty nanoTime deletes nothing and returns 0.
        if (TextUtils.isEmpty(nanoTime)) {
            return 0;
        }
        return super.deleteRows("nanoTime=?", new String[]{nanoTime});
    }

    private String buildNanoTimeInClause(List<ReportRecord> list) {
        // For nanoTimes 12 and o'k this builds nanoTime in ('12','o''k'), and a null nanoTime
        // becomes the text 'null'. The list must be non-empty, because the last comma is what gets
        // replaced by ')'.
        StringBuilder builder = new StringBuilder();
        builder.append("nanoTime");
        builder.append(" in ");
        builder.append('(');
        for (ReportRecord entity : list) {
            builder.append("'");
            // 转义单引号, 防止SQL注入
            builder.append(String.valueOf(entity.getNanoTime()).replace("'", "''"));
            builder.append("'");
            builder.append(",");
        }
        builder.setCharAt(builder.length() - 1, ')');
        return builder.toString();
    }

    public int deleteByNanoTimes(List<ReportRecord> entities) {
        if (entities == null || entities.isEmpty()) {
            return 0;
        }

        // No selection arguments are passed because buildNanoTimeInClause writes the values into
        // the clause itself.
        return super.deleteRows(buildNanoTimeInClause(entities), null);
    }

    public int insertRecords(List<ReportRecord> entities) {
        // dbHelper is set by AdDatabaseHelper.initTablesOnce; without it, nothing can be written.
        if (dbHelper == null || entities == null || entities.size() <= 0) {
            return 0;
        }
        String sql = buildInsertSql(getTableName(), getColumns());
        SQLiteDatabase db = null;
        SQLiteStatement statement = null;
        // ReportRecord keeps Object identity equality, so this set drops the same object listed
        // twice, but not two distinct records with equal fields.
        Set<ReportRecord> inserted = new HashSet<>();
        int count = 0;
        try {
            db = dbHelper.getWritableDatabase();
            statement = db.compileStatement(sql);
            db.beginTransaction();
            for (ReportRecord entity : entities) {
                // Skipped entries are not counted, so a list of three with one already saved
                // returns 2 on success.
                if (entity == null || entity.isSaved() || inserted.contains(entity) || entity.getMsgItem() == null) {
                    continue;
                }
                inserted.add(entity);
                Logreport.MsgItem msg = entity.getMsgItem();
                // Index 1, the id, is never bound and so stays NULL; bindString throws on a null
                // string, which aborts the batch, rolls it back and returns 0.
                statement.bindLong(2, msg.msgTimestamp);
                statement.bindString(3, msg.module);
                statement.bindString(4, msg.requestId);
                statement.bindString(5, msg.cmd);
                statement.bindString(6, msg.resultCode);
                statement.bindString(7, msg.errMsg);
                statement.bindString(8, msg.param);
                statement.bindLong(9, msg.logLevel);
                statement.bindString(10, msg.message);
                statement.bindString(11, msg.reportState);
                statement.bindLong(12, msg.costTime);
                // NULL is bound explicitly when there is no position, because the reused statement
                // would otherwise keep the previous record's values at 13 to 15.
                if (msg.positions != null) {
                    statement.bindLong(13, msg.positions.posId);
                    statement.bindLong(14, msg.positions.adCount);
                    statement.bindLong(15, msg.positions.adRewardTrigger);
                } else {
                    statement.bindNull(13);
                    statement.bindNull(14);
                    statement.bindNull(15);
                }
                statement.bindString(16, entity.getNanoTime());
                statement.executeInsert();
                count++;
            }
            db.setTransactionSuccessful();
            // Marked only once the batch commits: a failed batch rolls back and stays unsaved.
            for (ReportRecord entity : inserted) {
                entity.setSaved(true);
            }
        } catch (Throwable t) {
            // Any failure returns 0 even if some rows were executed, because the uncommitted
            // transaction is rolled back.
            count = 0;
            Log.e("FullLinkTableHelper", " insert to " + getTableName() + " failed", t);
        } finally {
            if (statement != null) {
                statement.close();
            }
            endTransactionQuietly(db, getTableName());
            dbHelper.release(db, null);
        }

        return count;
    }

    @Override
    public void createTable(SQLiteDatabase database) {
        ReportRecordSchema.createTable(database);
    }

    @Override
    public void upgradeTable(SQLiteDatabase db) {
        ReportRecordSchema.upgradeTable(db);
    }

    public List<ReportRecord> queryAll() {
        // Null selection, arguments and ordering select every row in the table.
        return query(getColumns(), null, null, null);
    }
}
