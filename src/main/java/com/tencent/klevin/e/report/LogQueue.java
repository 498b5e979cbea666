/*
 * Process-wide in-memory queue of report records, backed by a database table that getStore opens
 * lazily. Records enter with add, leave in batches of at most maxBatchSize through drain or fill,
 * and can be put back with restore. persist, saveRecord and deleteEntries mirror records into the
 * store, and loadFromStore copies stored rows into the queue once, guarded by pendingLoad. Every
 * method that touches the queue synchronizes on the class, so the handler thread and upload
 * callbacks do not interleave.
 */
package com.tencent.klevin.e.report;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.protocol.logreport.nano.Logreport;
import com.tencent.klevin.core.db.AdDatabaseHelper;
import com.tencent.klevin.core.db.ReportRecord;
import com.tencent.klevin.core.db.ReportRecordTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LogQueue {
    private static volatile ReportRecordTable logStore;
    /**
     * Stays true until the first loadFromStore.
     */
    private static volatile boolean pendingLoad = true;
    /**
     * Removing by index from this list also deletes the record from the store.
     */
    private static final LinkedList<ReportRecord> queue = new BoundedQueue();
    /**
     * Default batch size. The server may replace it through setMaxBatchSize.
     */
    private static int maxBatchSize = 30;

    public static synchronized List<ReportRecord> drain() {
        return fill(new ArrayList<ReportRecord>());
    }

    public static synchronized void setMaxBatchSize(int maxBatchSize) {
        // -1 means the server sent no value, so the current size stays.
        if (maxBatchSize == -1) {
            return;
        }
        LogQueue.maxBatchSize = maxBatchSize;
    }

    public static synchronized void persist(List<ReportRecord> records) {
        getStore().insertRecords(records);
    }

    public static synchronized int size() {
        return queue.size();
    }

    public static synchronized void add(ReportRecord record) {
        queue.add(record);
        // Caps the queue at 1500 records. Each overflow drops the oldest record through remove(0),
        // which also deletes it from the store; for example, adding the 1501st record removes the
        // head.
        while (queue.size() > 1500) {
            queue.remove(0);
        }
    }

    public static synchronized void deleteEntries(List<ReportRecord> records) {
        getStore().deleteByNanoTimes(records);
    }

    public static synchronized boolean needsLoad() {
        return pendingLoad;
    }

    public static synchronized List<ReportRecord> fill(List<ReportRecord> batch) {
        if (batch == null) {
            batch = new ArrayList<ReportRecord>();
        }
        if (batch.size() >= maxBatchSize) {
            return batch;
        }
        // Tops the batch up from the head of the queue. A batch already holding 1 record with a
        // limit of 30 takes at most 29 more.
        int n = Math.min(queue.size(), maxBatchSize - batch.size());
        int i = 0;
        while (i < n) {
            // pollFirst does not go through the overridden remove(int), so records taken here stay
            // in the store.
            batch.add(queue.pollFirst());
            i++;
        }
        return batch;
    }

    public static synchronized void saveRecord(ReportRecord record) {
        // The saved flag makes repeat calls for the same record write only once.
        if (record.isSaved()) {
            return;
        }
        record.setSaved(true);
        getStore().save(record);
    }

    public static synchronized void loadFromStore() {
        if (pendingLoad) {
            List<ReportRecord> storedRecords = getStore().queryAll();
            // Stored rows are appended after whatever is already queued.
            queue.addAll(storedRecords);
            pendingLoad = false;
        }
    }

    public static synchronized void restore(List<ReportRecord> records) {
        if (records != null && !records.isEmpty()) {
            for (ReportRecord record : records) {
                // Puts records back at the tail, behind newer ones, without applying the 1500 cap.
                queue.addLast(record);
            }
        }
    }

    private static void deleteEntry(ReportRecord record) {
        if (record == null) {
            return;
        }
        getStore().deleteByNanoTime(record.getNanoTime());
    }

    private static synchronized ReportRecordTable getStore() {
        if (logStore == null) {
            AdDatabaseHelper helper = AdDatabaseHelper.getInstance(KlevinSdk.getInstance().getContext());
            // Tables are set up before the report table is fetched.
            helper.initTablesOnce();
            logStore = helper.getReportRecordTable();
        }
        return logStore;
    }

    public static List<Logreport.MsgItem> toMsgItems(List<ReportRecord> entries) {
        if (entries == null || entries.isEmpty()) {
            // Returns an immutable empty list for null or empty input.
            return Collections.emptyList();
        }
        List<Logreport.MsgItem> items = new ArrayList<>();
        for (ReportRecord entry : entries) {
            if (!(entry == null || entry.getMsgItem() == null)) {
                items.add(entry.getMsgItem());
            }
        }
        return items;
    }

    // Removing an entry from the in-memory queue also deletes it from the store
    private static class BoundedQueue extends LinkedList<ReportRecord> {
        private BoundedQueue() {
        }

        @Override
        public ReportRecord remove(int location) {
            ReportRecord removed = super.remove(location);
            LogQueue.deleteEntry(removed);
            return removed;
        }
    }
}
