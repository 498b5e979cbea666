package com.tencent.klevin.e.database;

/**
 * A row of a table: its id is the table's row id (-1 or 0 before the row is saved).
 */
public interface DbEntity {
    int getId();

    void setId(int id);
}
