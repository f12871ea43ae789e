/*
 * Keeps one process-wide SQLiteOpenHelper for observations.db and routes creation and upgrades to
 * the observations and request-history tables, in that order.
 */
package com.raltatro.athome.weatherstation.observations.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OpenHelper extends SQLiteOpenHelper {

    private static final String NAME = "observations.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, so each table's
     * onUpgrade must handle the new step.
     */
    private static final int VERSION = 2;

    private static OpenHelper sInstance;

    public static synchronized OpenHelper getInstance(Context context) {
        if (sInstance == null) {
            // Stores the application context, so the singleton does not keep the first caller's
            // context alive.
            sInstance = new OpenHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private OpenHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ObservationsTable.onCreate(db);
        RequestHistoryTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int previousVersion, int newVersion) {
        ObservationsTable.onUpgrade(db, previousVersion, newVersion);
        RequestHistoryTable.onUpgrade(db, previousVersion, newVersion);
    }
}
