/*
 * Stores each observation announced by ObservationBroadcastManager as a row of the observations
 * table. A process-wide singleton owns the database helper; start() registers a listener and
 * stop() unregisters it. Between those calls, each broadcast becomes a DbTask run on
 * DbThread.EXECUTOR. That task reads the station's previous row, converts the observation relative
 * to it with Json2ContentValues, flags the row as a broadcast and inserts it. After a successful
 * insert, the ObservationsTable notifier is scheduled on the UI thread.
 */
package com.raltatro.athome.weatherstation.observations.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.raltatro.athome.weatherstation.observations.broadcast.ObservationBroadcastManager;
import com.raltatro.athome.weatherstation.observations.db.utils.DbThread;
import com.raltatro.athome.weatherstation.observations.json.JsonObservation;

/**
 * The observations from the broadcast are added to the database with this manager.
 */
public class BroadcastDbManager {

    private static final boolean DBG = false;

    private static final String TAG = "BroadcastDb";

    private static BroadcastDbManager sInstance;

    private final OpenHelper mDb;

    /**
     * Synchronized so that concurrent first calls create a single instance. It keeps the
     * application context rather than the caller's, so the singleton does not hold an Activity.
     */
    public static synchronized BroadcastDbManager getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new BroadcastDbManager(context.getApplicationContext());
            System.out.println("New instance!");
        }
        return sInstance;
    }

    private BroadcastDbManager(final Context context) {
        mDb = OpenHelper.getInstance(context);
    }

    public void start() {
        ObservationBroadcastManager.getInstance().addListener(mBroadcastListener);
    }

    public void stop() {
        ObservationBroadcastManager.getInstance().removeListener(mBroadcastListener);
    }

    private class DbTask extends AsyncTask<Void, Void, Boolean> {

        private final String mStationId;
        private final JsonObservation mObservation;

        public DbTask(String stationId, JsonObservation observation) {
            mStationId = stationId;
            mObservation = observation;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on DbThread.EXECUTOR, not the UI thread, so database access here does not block
            // the UI.
            final SQLiteDatabase db = mDb.getWritableDatabase();

            // Find previous
            ContentValues previous = FindPreviousTask.findPrevious(db, mStationId, mObservation);

            // Do the diff!
            ContentValues row = Json2ContentValues.convert(mStationId, mObservation, previous);

            // Insert in db
            row.put("is_broadcast", ObservationsTable.IS_BROADCAST_TRUE);
            // SQLiteDatabase.insert returns -1 on failure, so a positive row id means a row was
            // written.
            long rowId = db.insert("observations", null, row);
            return rowId > 0;
        }

        @Override
        protected void onPostExecute(Boolean change) {
            // Observers are notified only when a row was actually inserted.
            if (change) {
                ObservationsTable.NOTIFIER.scheduleNotify();
            }
        }

        public void start() {
            executeOnExecutor(DbThread.EXECUTOR);
        }
    }

    /**
     * A single listener object held in a field, so stop() removes exactly the instance that
     * start() added.
     */
    private final ObservationBroadcastManager.ObservationBroadcastListener mBroadcastListener = new ObservationBroadcastManager.ObservationBroadcastListener() {

        @Override
        public void onObservationBroadcast(final String stationId, final JsonObservation observation) {
            new DbTask(stationId, observation).start();
        }

    };
}
