package com.selnotro.cache.android;

import android.database.sqlite.SQLiteDatabase;

final class SQLUtility {

    private SQLUtility() {
    }

    /**
     * Create the table with the given column definitions.
     *
     * @param db      database
     * @param table   table name
     * @param columns column definitions, separated by commas
     */
    static void createTable(SQLiteDatabase db, String table, String columns) {
        // IF NOT EXISTS makes a repeat call on an existing table do nothing.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
    }
}
