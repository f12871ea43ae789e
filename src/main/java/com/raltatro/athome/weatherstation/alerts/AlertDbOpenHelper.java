/*
 * Opens the alerts SQLite database through a single process-wide helper, handing table creation
 * and schema upgrades to AlertTable.
 */
package com.raltatro.athome.weatherstation.alerts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlertDbOpenHelper extends SQLiteOpenHelper {
    private static final String NAME = "alerts.db";
    /**
     * Raising this number makes the framework call onUpgrade on existing databases.
     */
    private static final int VERSION = 4;

    private static AlertDbOpenHelper sInstance;
    /**
     * Synchronized so concurrent first calls build only one helper; using the application context
     * keeps it from holding a shorter-lived context.
     */
    public static synchronized AlertDbOpenHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AlertDbOpenHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private AlertDbOpenHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AlertTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AlertTable.onUpgrade(db, oldVersion, newVersion);
    }
}
