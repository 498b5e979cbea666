/*
 * Wraps one log-report message with the nanoTime string that ReportRecordTable uses as its delete
 * key, plus a saved flag that makes insertRecords skip records already stored.
 */
package com.tencent.klevin.core.db;

import com.tencent.klevin.e.database.DbEntity;
import com.tencent.klevin.protocol.logreport.nano.Logreport;

public class ReportRecord implements DbEntity {
    private int id;
    private String nanoTime;
    private Logreport.MsgItem msgItem;
    /**
     * Set to true by ReportRecordTable.fromCursor and after a committed insertRecords batch.
     */
    private boolean saved = false;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    public void setMsgItem(Logreport.MsgItem msgItem) {
        this.msgItem = msgItem;
    }

    public void setNanoTime(String nanoTime) {
        this.nanoTime = nanoTime;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public Logreport.MsgItem getMsgItem() {
        return msgItem;
    }

    public String getNanoTime() {
        return nanoTime;
    }

    public boolean isSaved() {
        return saved;
    }
}
