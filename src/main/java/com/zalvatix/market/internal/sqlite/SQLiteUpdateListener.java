/*
 * Callback receiving the change kind, database, table and row id.
 */
package com.zalvatix.market.internal.sqlite;

public interface SQLiteUpdateListener {
    void onUpdate(Type type, String database, String table, long rowId);

    public static enum Type {
        INSERT, DELETE, UPDATE
    }
}
