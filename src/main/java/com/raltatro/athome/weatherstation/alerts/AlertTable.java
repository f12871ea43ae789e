/*
 * Declares the SQLite "alerts" table: its column names, the statement that creates the current
 * schema, and the upgrade steps that add the columns later schema versions need. AlertManager
 * reads and writes rows only through these column constants.
 */
package com.raltatro.athome.weatherstation.alerts;

import android.database.sqlite.SQLiteDatabase;

public class AlertTable {

    public static final String TABLE_NAME = "alerts";

    public static class Columns {
        static public final String ID = "_id";
        static public final String STATION_ID = "station_id";
        static public final String ALERT_ID = "alert_id";
        static public final String ALERT_NAME = "alert_name";
        public static final String LAST_VAL = "last_val";
        static public final String LAST_VAL_TIME_STAMP = "last_val_time_stamp";
        static public final String SENSOR_TYPE = "sensor_type";
        static public final String HAS_BEEN_READ = "has_been_read";
        static public final String TRIGGER_TYPE = "trigger_type";
        static public final String MIN_VAL = "min_val";
        static public final String MAX_VAL = "max_val";
        static public final String EQ_VAL = "eq_val";

        /**
         * Same order as the CREATE TABLE statement; used as the projection for every AlertManager
         * query.
         */
        static public final String[] ALL_COLUMNS = {
                ID, STATION_ID, ALERT_ID, ALERT_NAME, LAST_VAL, LAST_VAL_TIME_STAMP, SENSOR_TYPE, HAS_BEEN_READ, TRIGGER_TYPE, MIN_VAL, MAX_VAL, EQ_VAL
        };
    }

    /**
     * _id is an INTEGER PRIMARY KEY, so SQLite assigns it as the row id when an insert leaves it
     * unset, as addAlert does; no other column is declared unique.
     */
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + Columns.ID + " INTEGER PRIMARY KEY,"
                + Columns.STATION_ID + " TEXT NOT NULL, "
                + Columns.ALERT_ID + " TEXT NOT NULL, "
                + Columns.ALERT_NAME + " TEXT, "
                + Columns.LAST_VAL + " REAL, "
                + Columns.LAST_VAL_TIME_STAMP + " REAL, "
                + Columns.SENSOR_TYPE + " TEXT,"
                + Columns.HAS_BEEN_READ + " INTEGER,"
                + Columns.TRIGGER_TYPE + " TEXT,"
                + Columns.MIN_VAL + " INTEGER,"
                + Columns.MAX_VAL + " INTEGER,"
                + Columns.EQ_VAL + " INTEGER"
                + ")");
    }

    /**
     * Steps run cumulatively from the stored version: from 1 all four blocks apply, from 3 only
     * the version 4 columns are added. An upgrade starting at version 4 or later throws
     * IllegalStateException whenever newVersion exceeds db.getVersion(), so each new schema
     * version needs its own step here.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Columns.SENSOR_TYPE + " TEXT");
        }
        if (oldVersion < 3) {
            // The DEFAULT 0 makes rows that existed before the upgrade count as unread.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Columns.HAS_BEEN_READ + " INTEGER DEFAULT 0");
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Columns.TRIGGER_TYPE + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Columns.MIN_VAL + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Columns.MAX_VAL + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + Columns.EQ_VAL + " INTEGER DEFAULT 0");
        } else if (newVersion > db.getVersion()) {
            throw new IllegalStateException("Hey developper, you must implement DB version upgrade here!");
        }
    }

}
