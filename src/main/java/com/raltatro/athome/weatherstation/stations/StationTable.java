package com.raltatro.athome.weatherstation.stations;

import android.database.sqlite.SQLiteDatabase;

/**
 * Table containing all the stations accessible by this app
 */
public class StationTable {

    public static final String TABLE_NAME = "stations";

    public static class Columns {

        public static final String ID = "_id";
        public static final String STATION_ID = "station_id";
        public static final String STATION_NAME = "station_name";
        public static final String STATION_KEY = "station_key";
        public static final String LOCATION_NAME = "location_name";
        public static final String LOCATION_LATITUDE = "location_latitude";
        public static final String LOCATION_LONGITUDE = "location_longitude";
        public static final String LOCATION_ALTITUDE = "location_altitude";
        public static final String SENSOR_SLOT0 = "slot0";
        public static final String SENSOR_SLOT1 = "slot1";
        public static final String SENSOR_SLOT2 = "slot2";
        public static final String SENSOR_SLOT3 = "slot3";

        /**
         * Readers look columns up with getColumnIndexOrThrow, so this order does not matter to
         * them, but every column read must be listed here.
         */
        public static final String[] ALL_COLUMNS = {ID,STATION_ID,STATION_NAME,STATION_KEY,LOCATION_NAME,LOCATION_LATITUDE,LOCATION_LONGITUDE,LOCATION_ALTITUDE,SENSOR_SLOT0,SENSOR_SLOT1,SENSOR_SLOT2,SENSOR_SLOT3};
    }

    public static void onCreate(SQLiteDatabase db) {
        // UNIQUE(station_id) is what lets addStation replace a row rather than duplicate it. _id
        // as INTEGER PRIMARY KEY is the rowid, so it is reassigned on every replace.
        String sql = "CREATE TABLE "+TABLE_NAME+" ("+
                Columns.ID+" INTEGER PRIMARY KEY,"+
                Columns.STATION_ID+" TEXT NOT NULL, "+
                Columns.STATION_NAME+" TEXT, "+
                Columns.STATION_KEY+" TEXT, "+
                Columns.LOCATION_NAME+" TEXT, "+
                Columns.LOCATION_LATITUDE+" REAL, "+
                Columns.LOCATION_LONGITUDE+" REAL, "+
                Columns.LOCATION_ALTITUDE+" REAL, "+
                Columns.SENSOR_SLOT0+" TEXT, "+
                Columns.SENSOR_SLOT1+" TEXT, "+
                Columns.SENSOR_SLOT2+" TEXT, "+
                Columns.SENSOR_SLOT3+" TEXT "+
                ", UNIQUE (" + Columns.STATION_ID + ")" +
                ")";
        db.execSQL(sql);
    }

    /**
     * Called whenever the DB is upgraded so that the missing columns are added to the table.
     *
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step runs when oldVersion is below it, so upgrading from version 1 applies all of
        // them in order. Altitude defaults to 0 so older rows read 0.0; the columns added later
        // start as null.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + Columns.LOCATION_ALTITUDE + " REAL DEFAULT 0" );
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + Columns.STATION_KEY + " TEXT" );
        }
        // Upgrades from version 4 or later reach the else branch. Inside onUpgrade db.getVersion()
        // still returns oldVersion, so the throw fires for any such upgrade until a new step is
        // added here.
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + Columns.SENSOR_SLOT0 + " TEXT" );
            db.execSQL("ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + Columns.SENSOR_SLOT1 + " TEXT" );
            db.execSQL("ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + Columns.SENSOR_SLOT2 + " TEXT" );
            db.execSQL("ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + Columns.SENSOR_SLOT3 + " TEXT" );
        } else {
        /*
         * We want to make sure that when we mess with the db structure, we
         * don't accidentally forget to handle db upgrade. For that purpose,
         * each change of db version needs to be taken into account here
         */
            if (newVersion > db.getVersion())
                throw new IllegalStateException("Hey developper, you" + " must implement DB version upgrade here!");
        }
    }
}
