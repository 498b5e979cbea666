/*
 * Opens the SDK's ad database through DbHelper and keeps one DAO for each of the report-record,
 * cached-resource and app-info tables, keyed by table name. getInstance builds one helper per
 * process, and initTablesOnce must then run so each DAO is given this helper before it reads or
 * writes. On create, every DAO's createTable runs inside one transaction. On any version change,
 * up or down, every DAO's upgradeTable runs in its own transaction and then the tables are created
 * again. The typed getters hand the DAOs out to callers.
 */
package com.tencent.klevin.core.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.klevin.base.log.KlevinLogger;
import com.tencent.klevin.e.database.BaseDao;
import com.tencent.klevin.e.database.DbHelper;

import java.util.HashMap;
import java.util.Map;

public class AdDatabaseHelper extends DbHelper {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * helper.
     */
    private static volatile AdDatabaseHelper instance;

    /**
     * Filled only by the constructor; HashMap iteration order decides the order in which tables
     * are created and upgraded, so that order is not fixed.
     */
    private Map<String, BaseDao> tableHelpers = new HashMap<>(4);
    /**
     * Static while the DAOs belong to the instance; the first initTablesOnce call clears it.
     */
    private static volatile boolean initPending = true;

    /**
     * 构造方法, 创建AdDatabaseHelper
     *
     * @param context context
     */
    private AdDatabaseHelper(Context context) {
        // The application context is kept rather than the caller's, so the process-wide singleton
        // does not pin an Activity.
        super(context.getApplicationContext(), "klevin_ad.db", null, 4);

        tableHelpers.put(ReportRecordSchema.TABLE_NAME, new ReportRecordTable());
        tableHelpers.put(CachedResourceSchema.TABLE_NAME, new CachedResourceTable());
        tableHelpers.put(AppInfoSchema.TABLE_NAME, new AppInfoTable());
    }

    /**
     * Only the context from the first call is used; later contexts are ignored once the instance
     * exists.
     */
    public static AdDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (AdDatabaseHelper.class) {
                if (instance == null) {
                    instance = new AdDatabaseHelper(context);
                }
            }
        }
        return instance;
    }

    private void dropTables(SQLiteDatabase db) {
        if (db == null) {
            KlevinLogger.warn("KLEVINSDK_db", "db is null");
            return;
        }
        try {
            db.beginTransaction();
            // If any upgradeTable throws, setTransactionSuccessful is skipped, so the
            // endTransaction below rolls back every table's changes together.
            for (BaseDao helper : tableHelpers.values()) {
                helper.upgradeTable(db);
            }
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            KlevinLogger.error("KLEVINSDK_db", "upgrade tables failed, rolled back", t);
        }
        db.endTransaction();
    }

    private void endTransactionSafely(SQLiteDatabase db) {
        try {
            db.endTransaction();
        } catch (Exception endException) {
            KlevinLogger.error("KLEVINSDK_db", "endTransaction exception", endException);
        }
    }

    @Override
    protected void createTables(SQLiteDatabase db) {
        if (db == null) {
            KlevinLogger.warn("KLEVINSDK_db", "createTables failed, db is null");
            return;
        }
        try {
            db.beginTransaction();
            for (BaseDao helper : tableHelpers.values()) {
                helper.createTable(db);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            KlevinLogger.error("KLEVINSDK_db", "createTables failed: " + e.getMessage(), e);
        } finally {
            endTransactionSafely(db);
        }
    }

    @Override
    protected void downgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both version hooks ignore oldVersion and newVersion, so a move from 3 to 4 takes exactly
        // the same steps as a move from 5 to 4.
        dropTables(db);
        createTables(db);
    }

    @Override
    protected void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        KlevinLogger.info("KLEVINSDK_db", "upgradeDatabase oldVersion: " + oldVersion + ", newVersion: " + newVersion);
        dropTables(db);
        createTables(db);
    }

    public AppInfoTable getAppInfoTable() {
        // The constructor stores an AppInfoTable under this key, so the null branch is reached
        // only if the map holds some other type here.
        BaseDao helper = tableHelpers.get(AppInfoSchema.TABLE_NAME);
        if (helper instanceof AppInfoTable) {
            return (AppInfoTable) helper;
        }
        return null;
    }

    public ReportRecordTable getReportRecordTable() {
        BaseDao helper = tableHelpers.get(ReportRecordSchema.TABLE_NAME);
        if (helper instanceof ReportRecordTable) {
            return (ReportRecordTable) helper;
        }
        return null;
    }

    public CachedResourceTable getCachedResourceTable() {
        if (tableHelpers.containsKey(CachedResourceSchema.TABLE_NAME)) {
            BaseDao helper = tableHelpers.get(CachedResourceSchema.TABLE_NAME);
            if (helper instanceof CachedResourceTable) {
                return (CachedResourceTable) helper;
            }
        }
        return null;
    }

    public void initTablesOnce() {
        // Later calls return at once; until this has run, each DAO's dbHelper is unset, and
        // ReportRecordTable.insertRecords, for one, returns 0.
        if (!initPending) {
            return;
        }
        for (BaseDao helper : tableHelpers.values()) {
            if (helper != null) {
                helper.setDbHelper(this);
            }
        }
        initPending = false;
    }

}
