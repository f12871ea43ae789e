/*
 * Decides whether a station's observations should be fetched from the web again. On the thread
 * pool, the task reads three things for one station: the time of its newest web observation, the
 * time of its newest broadcast observation, and the sys_time and sys_uptime of its latest
 * request_history row. Anything not found stays -1. It hands these to the callback on the UI
 * thread in a CheckUpdateRequirementsResult, whose needsUpdate() applies the timing rules.
 */
package com.raltatro.athome.weatherstation.observations.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.raltatro.athome.weatherstation.observations.broadcast.ObservationBroadcastManager;

import java.util.concurrent.TimeUnit;

public class CheckUpdateRequirementsTask extends
        AsyncTask<Void, Void, CheckUpdateRequirementsTask.CheckUpdateRequirementsResult> {

    public interface CheckUpdateRequirementsCallback {
        public void onCheckUpdateRequired(CheckUpdateRequirementsResult result);
    }

    private static final boolean DBG = false;

    private static final boolean PURE_BROADCAST_MODE = false;

    private static final String TAG = "CheckUpdateRequirementsTask";

    /**
     * Rows are split by is_broadcast: nonzero for broadcast rows, zero for web rows. Ordering by
     * time_ms DESC with limit 1 returns only the newest.
     */
    private static final String LATEST_WHERE_BROADCAST = "station_id=? AND is_broadcast!=0";
    private static final String LATEST_WHERE_WEB = "station_id=? AND is_broadcast=0";
    private static final String[] LATEST_COLUMNS = new String[] { "time_ms" };
    private static final String LATEST_ORDER = "time_ms DESC";
    private static final String LATEST_LIMIT = "1";

    private static final String STATS_WHERE = "station_id=?";
    private static final String[] STATS_COLUMNS = new String[] { "sys_time", "sys_uptime" };
    /**
     * The newest request_history row is chosen by _id (insertion order), not by its stored time.
     */
    private static final String STATS_ORDER = "_id DESC";
    private static final String STATS_LIMIT = "1";

    private Context mContext;
    private CheckUpdateRequirementsCallback mCallback;
    private String mStationId;

    public CheckUpdateRequirementsTask(Context context, String stationId,
            CheckUpdateRequirementsCallback listener) {
        mContext = context;
        mStationId = stationId;
        mCallback = listener;
    }

    /**
     * Uses the parallel thread pool rather than AsyncTask's serial default executor.
     */
    public void execute() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected CheckUpdateRequirementsResult doInBackground(Void... params) {
        final SQLiteDatabase db = OpenHelper.getInstance(mContext).getWritableDatabase();
        final String[] whereStation = { mStationId };

        // -1 means no row was found; needsUpdate() treats any negative value as missing.
        long latestWebObservation = -1;
        long latestBrObservation = -1;
        long latestWebSysTime = -1;
        long latestWebSysUptime = -1;

        // Latest observation from the web
        Cursor cursor = db.query("observations", LATEST_COLUMNS, LATEST_WHERE_WEB, whereStation, null, null, LATEST_ORDER, LATEST_LIMIT);
        if (cursor.moveToFirst()) {
            latestWebObservation = cursor.getLong(0);
        }
        cursor.close();

        // Latest observation from the broadcast
        cursor = db.query("observations", LATEST_COLUMNS, LATEST_WHERE_BROADCAST, whereStation, null, null, LATEST_ORDER, LATEST_LIMIT);
        if (cursor.moveToFirst()) {
            latestBrObservation = cursor.getLong(0);
        }
        cursor.close();

        // Latest web call information
        cursor = db.query("request_history", STATS_COLUMNS, STATS_WHERE, whereStation, null, null, STATS_ORDER, STATS_LIMIT);
        if (cursor.moveToFirst()) {
            latestWebSysTime = cursor.getLong(0);
            latestWebSysUptime = cursor.getLong(1);
        }
        cursor.close();

        return new CheckUpdateRequirementsResult(mStationId,
                latestWebObservation, latestBrObservation,
                latestWebSysTime, latestWebSysUptime);
    }

    @Override
    protected void onPostExecute(CheckUpdateRequirementsResult result) {
        mCallback.onCheckUpdateRequired(result);
    }

    public static class CheckUpdateRequirementsResult {

        /**
         * 4 minutes is 240,000 ms; the constant below is 300,000 + 10,000 = 310,000 ms.
         */
        private static final long UPDATE_INTERVAL = TimeUnit.MILLISECONDS.convert(4, TimeUnit.MINUTES);

        // 5 minutes + 10 seconds, for clock slides and others
        private static final long FIVE_MINUTES_PLUS_MARGIN = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES) + 10000;

        public final long latestWebObservation;
        public final long latestBroadcastObservation;
        public final long latestWebSysTime;
        public final long latestWebSysUptime;
        /**
         * Both snapshots are taken when the result is constructed, at the end of doInBackground.
         */
        public final long currentSysTime = System.currentTimeMillis(); // Snapshot for info
        public final long currentSysUptime = SystemClock.elapsedRealtime();
        public final String stationId;

        protected CheckUpdateRequirementsResult(String stationId, long latestWebObservation, long latestBroadcastObservation,
                long latestSysTime, long latestSysUptime) {
            this.latestWebObservation = latestWebObservation;
            this.latestBroadcastObservation = latestBroadcastObservation;
            this.latestWebSysTime = latestSysTime;
            this.latestWebSysUptime = latestSysUptime;
            this.stationId = stationId;
        }

        public boolean needsUpdate() {
            // Validate times (never observed though).
            if (latestWebObservation < 0 || latestWebSysTime < 0 || latestWebSysUptime < 0 || currentSysTime < latestWebSysTime) {
                return true;
            }

            // Simple test against clock slides
            final long currentSystimeDiff = currentSysTime - currentSysUptime;
            final long latestSystimeDiff = latestWebSysTime - latestWebSysUptime;
            if (Math.abs(currentSystimeDiff - latestSystimeDiff) > 500) {
                return true;
            }

            // Example: a broadcast row at T with now at T+300,000 gives T+310,000 > now, so no
            // fetch is needed.
            if (latestBroadcastObservation + FIVE_MINUTES_PLUS_MARGIN > currentSysTime) {
                // We have an accurate observation in the db.
                return false;
            }

            // Broadcasts are expected but none is recent, so fetch unless the last web request was
            // within 310,000 ms.
            if (PURE_BROADCAST_MODE || ObservationBroadcastManager.getInstance().isReceivingBroadcastsFor(stationId)) {
                // Expect regular updates from the broadcast.
                // Have we just received an update from the website less than 5 minutes ago?
                if (latestWebSysTime + FIVE_MINUTES_PLUS_MARGIN > currentSysTime) {
                    return false;
                } else {
                    return true;
                }
            }

            // Not in broadcast mode, or if the broadcast appears to be lost. Relying on the UPDATE_INTERVAL (i.e 4 minutes).
            final long nextUpdateAllowed = latestWebSysTime + UPDATE_INTERVAL;
            if (currentSysTime <= nextUpdateAllowed) {
                return false;
            }

            return true;
        }

    }

}
