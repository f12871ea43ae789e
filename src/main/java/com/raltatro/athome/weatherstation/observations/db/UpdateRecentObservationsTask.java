/*
 * Runs a three-stage update for one station, each stage started from the previous stage's
 * callback. CheckUpdateRequirementsTask decides whether an update is due,
 * FetchRecentObservationsTask fetches recent observations, and an AsyncTask on DbThread.EXECUTOR
 * writes them. In one transaction the writer deletes the station's broadcast rows, inserts fetched
 * rows that do not clash with stored ones, and logs the request in request_history. It then
 * notifies on the main thread if any row was added.
 */
package com.raltatro.athome.weatherstation.observations.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import com.raltatro.athome.weatherstation.observations.db.CheckUpdateRequirementsTask.CheckUpdateRequirementsCallback;
import com.raltatro.athome.weatherstation.observations.db.CheckUpdateRequirementsTask.CheckUpdateRequirementsResult;
import com.raltatro.athome.weatherstation.observations.db.FetchRecentObservationsTask.FetchRecentCallback;
import com.raltatro.athome.weatherstation.observations.db.FetchRecentObservationsTask.QueryRecentResult;
import com.raltatro.athome.weatherstation.observations.db.utils.DbThread;

/**
 * Class for checking if the recent observations must be updated and updating
 * the recent database.
 */
public class UpdateRecentObservationsTask {

    private static final String TAG = "UpdateRecentObservationsTask";
    private static final boolean DBG = false;
    private final Context mContext;
    /**
     * Checked only before the fetch starts; a fetch or write already under way is not stopped.
     */
    private boolean mCancelled;
    private final String mStationId;
    /**
     * Matches this station's rows whose is_broadcast is anything but 0; the FALSE constant is
     * concatenated into the text, giving "is_broadcast!=0".
     */
    private static final String WHERE_OBS_BROADCAST = ObservationsTable.Columns.STATION_ID + "=? AND " + ObservationsTable.Columns.IS_BROADCAST + "!="
            + ObservationsTable.IS_BROADCAST_FALSE;

    public UpdateRecentObservationsTask(Context context, String stationId) {
        mContext = context;
        mStationId = stationId;
    }

    public void cancel() {
        mCancelled = true;
    }

    public void execute() {
        new CheckUpdateRequirementsTask(mContext, mStationId, mCheckUpdateRequirementsCallback).execute();
    }

    private final CheckUpdateRequirementsCallback mCheckUpdateRequirementsCallback = new CheckUpdateRequirementsCallback() {

        @Override
        public void onCheckUpdateRequired(CheckUpdateRequirementsResult result) {
            // Nothing further happens when cancelled or when no update is needed; the check's
            // latest web observation is passed on to the fetch.
            if (!mCancelled && result.needsUpdate()) {
                new FetchRecentObservationsTask(mContext, mStationId, result.latestWebObservation, mFetchRecentCallback).execute();
            }

        }

    };

    private final FetchRecentCallback mFetchRecentCallback = new FetchRecentCallback() {
        @Override
        public void onRecentResult(final QueryRecentResult result) {
            if (!result.hasError) {
                new AsyncTask<Void, Void, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean changed = false;
                        OpenHelper openHelper = OpenHelper.getInstance(result.context);
                        SQLiteDatabase db = openHelper.getWritableDatabase();
                        db.beginTransaction();
                        try {
                            // Broadcast rows go first, so a fetched row for the same time replaces
                            // them instead of being ignored.
                            removeObservationBroadcastData(db,mStationId);
                            for (ContentValues cv : result.list) {
                                // CONFLICT_IGNORE makes insert return -1 when a row for the same
                                // station and time exists, so stored rows are kept and changed
                                // turns true only if at least one row is new.
                                if (db.insertWithOnConflict(ObservationsTable.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                                    changed = true;
                                }
                            }
                            ContentValues cv = new ContentValues();
                            cv.put(RequestHistoryTable.Columns.STATION_ID, result.stationId);
                            cv.put(RequestHistoryTable.Columns.SYS_TIME, result.systemTime);
                            cv.put(RequestHistoryTable.Columns.SYS_UPTIME, result.systemUptime);
                            cv.put(RequestHistoryTable.Columns.MIN_RESULT_TIME, result.resultMinTime);
                            cv.put(RequestHistoryTable.Columns.MAX_RESULT_TIME, result.resultMaxTime);
                            // Counts the fetched rows, not the inserted ones; the history row is
                            // written even when nothing new was inserted.
                            cv.put(RequestHistoryTable.Columns.RESULT_COUNT, result.list.size());
                            db.insert(RequestHistoryTable.TABLE_NAME, null, cv);
                            db.setTransactionSuccessful();
                        } finally {
                            // Without setTransactionSuccessful, for example after an exception,
                            // endTransaction rolls back the delete and all inserts together.
                            db.endTransaction();
                        }
                        return changed;
                    }

                    @Override
                    protected void onPostExecute(Boolean changed) {
                        // Runs on the main thread; deleting broadcast rows alone does not trigger
                        // a notify.
                        if (changed) {
                            ObservationsTable.NOTIFIER.scheduleNotify();
                        }
                    };
                }.executeOnExecutor(DbThread.EXECUTOR);
            } else {
                // On a fetch error nothing is written, not even a request_history row.
                Toast.makeText(result.context, result.error.description, Toast.LENGTH_LONG).show();
            }
        }
    };

    private static int removeObservationBroadcastData(SQLiteDatabase db, String stationId) {
        // Returns the number of rows deleted, which the writer does not use.
        return db.delete(ObservationsTable.TABLE_NAME, WHERE_OBS_BROADCAST, new String[] { stationId });
    }

}
