/*
 * Gives process-wide access to one SQLite helper for the stations database. The helper is created
 * lazily, and schema creation and upgrades are handed to StationTable.
 */
package com.raltatro.athome.weatherstation.stations;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OpenHelper extends SQLiteOpenHelper {

    private static final String NAME = "stations.db";

    /**
     * On the next open of an existing database, a higher number makes SQLiteOpenHelper call
     * onUpgrade with the old and new versions.
     */
    private static final int VERSION = 4; //increase to change schema

    private static OpenHelper sInstance;

    /**
     * synchronized so that two concurrent first calls cannot build two helpers; later calls return
     * the same instance whatever context they pass.
     */
    public synchronized static OpenHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OpenHelper(context.getApplicationContext()); //prevent leaking activities
        }
        return sInstance;
    }

    private OpenHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        StationTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        StationTable.onUpgrade(db, oldVersion, newVersion);
    }
}
