package com.raltatro.athome.weatherstation.observations.db;

import android.database.sqlite.SQLiteDatabase;

import com.raltatro.athome.weatherstation.observations.db.utils.TableBuilder;

/**
 * Holds one row per stored fetch: when it finished, and the time range and count of observations
 * it returned. The row is written in the same transaction as those observations. For an empty
 * result the range is Long.MAX_VALUE to 0.
 */
public class RequestHistoryTable {
    public static final String TABLE_NAME = "request_history";

    public static class Columns {
        public static final String ID = "_id";

        /** Station of request */
        public static final String STATION_ID = "station_id";

        /** System time for finishing this request */
        public static final String SYS_TIME = "sys_time";

        /** System uptime at the time for finishing this request */
        public static final String SYS_UPTIME = "sys_uptime";

        /** Minimum observation time in the result of this request */
        public static final String MIN_RESULT_TIME = "min_result_time";

        /** Maximum observation time in the result of this request */
        public static final String MAX_RESULT_TIME = "max_result_time";

        /** Number of items in the result of this request */
        public static final String RESULT_COUNT = "result_count";
    }

    public static void onCreate(SQLiteDatabase db) {
        String sql = new TableBuilder(TABLE_NAME)
                .column(Columns.ID, "INTEGER PRIMARY KEY AUTOINCREMENT")
                .column(Columns.STATION_ID, "TEXT NOT NULL")
                .column(Columns.SYS_TIME, "INTEGER NOT NULL")
                .column(Columns.SYS_UPTIME, "INTEGER NOT NULL")
                .column(Columns.MIN_RESULT_TIME, "INTEGER NOT NULL")
                .column(Columns.MAX_RESULT_TIME, "INTEGER NOT NULL")
                .column(Columns.RESULT_COUNT, "INTEGER NOT NULL").getSql();
        db.execSQL(sql);
    }

    /**
     * Nothing to migrate. The table is unchanged at version 2, but OpenHelper calls this on every
     * upgrade.
     */
    public static void onUpgrade(SQLiteDatabase db, int previousVersion, int newVersion) {
    }
}
