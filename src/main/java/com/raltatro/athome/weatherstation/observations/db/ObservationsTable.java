/*
 * Defines the observations table: its column names, the SQL that creates it through TableBuilder,
 * the upgrade step for databases older than version 2, and a shared notifier. Each row holds one
 * station's readings at one time in milliseconds. A row has indoor values, optional outdoor and
 * soil values gated by presence flags, and a broadcast flag. The unique (station_id, time_ms) pair
 * is what lets a repeated insert for the same station and time be ignored.
 */
package com.raltatro.athome.weatherstation.observations.db;

import android.database.sqlite.SQLiteDatabase;

import com.raltatro.athome.weatherstation.observations.db.utils.DbNotifier;
import com.raltatro.athome.weatherstation.observations.db.utils.SQLiteUtils;
import com.raltatro.athome.weatherstation.observations.db.utils.TableBuilder;

public class ObservationsTable {
    public static final String TABLE_NAME = "observations";

    /** Broadcast status */
    public static final Integer IS_BROADCAST_TRUE = 1;
    /**
     * Any value other than 0 in is_broadcast marks a row that UpdateRecentObservationsTask deletes
     * before storing fetched rows.
     */
    public static final Integer IS_BROADCAST_FALSE = 0;

    public static class Columns {
        public static final String ID = "_id";

        /** Station for this observation */
        public static final String STATION_ID = "station_id";

        /** Time of this observation (ms) */
        public static final String TIME_MS = "time_ms";

        /** Indoor Port values */
        public static final String INDOOR_TEMP_C = "in_temp_c";
        /**
         * Declared REAL in the schema, while Json2ContentValues writes an Integer or null here.
         */
        public static final String INDOOR_HUMIDITY_PERCENT = "in_humidity_percent";
        public static final String INDOOR_PRESSURE_MB = "in_pressure_mb";
        public static final String INDOOR_CO2 = "in_co2";
        public static final String INDOOR_NOISE_LEVEL_DB = "in_noise";

        /** Is there an outdoor port */
        public static final String OUTDOOR_PRESENT = "out_present";

        /** Outdoor port values */
        public static final String OUTDOOR_TEMP_C = "out_temp_c";
        public static final String OUTDOOR_HUMIDITY_PERCENT = "out_humidity_percent";
        public static final String OUTDOOR_SIGNAL_STRENGTH = "out_signal";
        public static final String OUTDOOR_LOW_BATTERY = "out_low_battery";

        /** Is there a soil port */
        public static final String SOIL_PRESENT = "soil_present";

        /** Soil port values */
        public static final String SOIL_TEMP_C = "soil_temp_c";
        public static final String SOIL_MOISTURE_PERCENT = "soil_moist_percent";
        public static final String SOIL_SIGNAL_STRENGTH = "soil_signal";
        public static final String SOIL_LOW_BATTERY = "soil_low_battery";

        /** Broadcast status @see ObservationsTable.IS_BROADCAST* */
        public static final String IS_BROADCAST = "is_broadcast";
    }

    /**
     * One notifier for the table, shared by every user of this class; UpdateRecentObservationsTask
     * calls scheduleNotify on it after inserting new rows.
     */
    public static final DbNotifier NOTIFIER = new DbNotifier(TABLE_NAME);

    public static void onCreate(SQLiteDatabase db) {
        // Presence and broadcast flags default to 0, so a row inserted without them reads as
        // having no outdoor or soil data and as not broadcast.
        String sql = new TableBuilder(TABLE_NAME)
                .column(Columns.ID, "INTEGER PRIMARY KEY AUTOINCREMENT")
                .column(Columns.STATION_ID, "TEXT NOT NULL")
                .column(Columns.TIME_MS, "INTEGER NOT NULL")

                        // values for indoor port
                .column(Columns.INDOOR_TEMP_C, "REAL")
                .column(Columns.INDOOR_HUMIDITY_PERCENT, "REAL")
                .column(Columns.INDOOR_PRESSURE_MB, "REAL")
                .column(Columns.INDOOR_CO2, "REAL")
                .column(Columns.INDOOR_NOISE_LEVEL_DB, "REAL")

                        // whether or not values for outdoor port are present
                .column(Columns.OUTDOOR_PRESENT, "INTEGER DEFAULT(0)")

                        // values for outdoor port
                .column(Columns.OUTDOOR_TEMP_C, "REAL")
                .column(Columns.OUTDOOR_HUMIDITY_PERCENT, "REAL")
                .column(Columns.OUTDOOR_SIGNAL_STRENGTH, "INTEGER")
                .column(Columns.OUTDOOR_LOW_BATTERY, "INTEGER")

                        // whether or not values for soil port are present
                .column(Columns.SOIL_PRESENT, "INTEGER DEFAULT(0)")

                        // values for soil port
                .column(Columns.SOIL_TEMP_C, "REAL")
                .column(Columns.SOIL_MOISTURE_PERCENT, "REAL")
                .column(Columns.SOIL_SIGNAL_STRENGTH, "INTEGER")
                .column(Columns.SOIL_LOW_BATTERY, "INTEGER")

                        // whether or not values for broadcasting
                .column(Columns.IS_BROADCAST, "INTEGER DEFAULT(0)")

                .uniqueConstraint(Columns.STATION_ID, Columns.TIME_MS)
                .getSql();
        db.execSQL(sql);
    }

    public static void onUpgrade(SQLiteDatabase db, int previousVersion, int newVersion) {
        // Runs only for databases created before version 2; they gain is_broadcast with default 0,
        // so existing rows count as not broadcast, while newer databases already have the column
        // from onCreate.
        if (previousVersion < 2) {
            SQLiteUtils.addColumn(db, TABLE_NAME, Columns.IS_BROADCAST, "INTEGER DEFAULT(0)");
        }
    }
}
