package com.melribex.brickguide.util;

import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Row counts of SQLite tables.
 */
public class DBUtils {
    private static final String TAG = "DBUtils";

    /** The number of rows in the table, or -1 if the query fails (for example, no such table). */
    public static int getRecordCount(SQLiteDatabase db, String table) {
        return getRecordCount(db, table, null);
    }

    /**
     * The number of rows in the table that match the WHERE clause (given without "WHERE"), or -1
     * if the query fails.
     */
    public static int getRecordCount(SQLiteDatabase db, String table, String where) {
        try {
            return (int) DatabaseUtils.queryNumEntries(db, table, where);
        } catch (SQLException e) {
            Log.e(TAG, "getRecordCount: " + table, e);
            return -1;
        }
    }
}
