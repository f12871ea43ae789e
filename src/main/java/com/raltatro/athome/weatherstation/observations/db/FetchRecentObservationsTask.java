/*
 * Downloads a station's recent observations from the Aeris RECENT endpoint, converts them into
 * observation rows and hands them to a callback on the UI thread. The lower bound is the latest
 * known observation time converted to seconds, or 30 days back when there is none. Each request
 * asks for up to 1000 periods. A full page triggers another request, capped at the previous page's
 * oldest timestamp, until a page is short, an error occurs or at least 2880 rows have been
 * gathered. Before each page is converted, the station's stored row just older than that page's
 * oldest observation is read so Json2ContentValues can diff against it.
 */
package com.raltatro.athome.weatherstation.observations.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.raltatro.athome.weatherstation.observations.json.JsonEndpoints;
import com.raltatro.athome.weatherstation.observations.json.JsonObservation;
import com.raltatro.athome.weatherstation.observations.json.JsonRecentData;
import com.raltatro.athome.weatherstation.observations.json.JsonRecentResponse;
import com.hamweather.aeris.communication.AerisCustomCommunicationTask;
import com.hamweather.aeris.communication.AerisRequest;
import com.hamweather.aeris.communication.parameter.FromParameter;
import com.hamweather.aeris.communication.parameter.PLimitParameter;
import com.hamweather.aeris.communication.parameter.ToParameter;
import com.hamweather.aeris.model.AerisError;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Only observations from the web.
 */
public class FetchRecentObservationsTask extends AsyncTask<Void, Void, FetchRecentObservationsTask.QueryRecentResult> {

    private static final boolean DBG = false;

    private static final String TAG = "FetchRecentObservationsTask";

    /**
     * LIMIT_PERIODS must equal this request limit, because a page of that size is taken to mean
     * more data remains.
     */
    private static final PLimitParameter P_LIMIT_1000 = new PLimitParameter(1000);

    private static final int LIMIT_PERIODS = 1000;

    // Not more than 2880 periods, to avoid flood
    private static final int MAX_PERIODS = 2880;

    public interface FetchRecentCallback {
        public void onRecentResult(QueryRecentResult recentResult);
    }

    public static class QueryRecentResult {
        public final List<ContentValues> list;
        public final boolean hasError;
        public final AerisError error;
        public final Context context;
        public final long systemTime;
        public final long systemUptime;
        public final long resultMinTime;
        public final long resultMaxTime;
        public final String stationId;

        public QueryRecentResult(List<ContentValues> list, boolean hasError, AerisError error, Context context,
                long systemTime, long systemUptime, long resultMinTime, long resultMaxTime, String stationId) {
            super();
            this.list = list;
            this.hasError = hasError;
            this.error = error;
            this.context = context;
            this.systemTime = systemTime;
            this.systemUptime = systemUptime;
            this.resultMinTime = resultMinTime;
            this.resultMaxTime = resultMaxTime;
            this.stationId = stationId;
        }
    }

    private final Context mContext;
    private final String mStationId;
    private final FetchRecentCallback mCallback;

    private final long mLatestKnownObservation;

    /**
     * Both clocks are sampled when the task is constructed, not when it runs, and are returned
     * unchanged in the result.
     */
    private final long mSystemTime = System.currentTimeMillis();
    private final long mSystemUptime = SystemClock.elapsedRealtime();

    /**
     * Start an asynchronous recent query.
     * @param context Context
     * @param listener call back, onRecentResult() will be called when done.
     */
    public FetchRecentObservationsTask(Context context, String stationId, long latestKnownObservation, FetchRecentCallback listener) {
        mContext = context;
        mStationId = stationId;
        mCallback = listener;
        mLatestKnownObservation = latestKnownObservation;
    }

    public void execute() {
        if (DBG) {
            Log.d(TAG, "execute()");
        }
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Example: now 3,000,000,000,000 ms minus 2,592,000,000 ms (30 days) gives 2,997,408,000,000
     * ms.
     */
    private static long getDefaultFromTime() {
        long now = System.currentTimeMillis();
        long thirtyDaysMs = TimeUnit.DAYS.toMillis(30);
        return now - thirtyDaysMs;
    }

    @Override
    protected QueryRecentResult doInBackground(Void... params) {
        // Computed once, so the first request and every follow-up page share the same lower bound.
        final long defaultFromTimeInSeconds = TimeUnit.SECONDS.convert(getDefaultFromTime(), TimeUnit.MILLISECONDS);

        boolean hasError;
        AerisError error;

        List<ContentValues> list;
        long minResultTimeInMs;
        long maxResultTimeInMs;

        AerisRequest request;
        // A value of 0 or below means no known observation. The millisecond value is truncated to
        // seconds, e.g. 1,500,000,000,999 ms becomes 1,500,000,000.
        if (mLatestKnownObservation > 0) {
            long latestInSeconds = TimeUnit.SECONDS.convert(mLatestKnownObservation, TimeUnit.MILLISECONDS);
            request = new AerisRequest(JsonEndpoints.RECENT, mStationId,
                    P_LIMIT_1000, new FromParameter(String.valueOf(latestInSeconds)));
            if (DBG) Log.d(TAG, "request from last known broadcast observation");
        } else {
            request = new AerisRequest(JsonEndpoints.RECENT, mStationId,
                    P_LIMIT_1000, new FromParameter(String.valueOf(defaultFromTimeInSeconds)));
            if (DBG) Log.d(TAG, "request from last 30 days");
        }

        AerisCustomCommunicationTask task = new AerisCustomCommunicationTask(mContext, request);
        // Blocks this background thread until the response arrives.
        String json = task.executeSyncTask();
        JsonRecentResponse response = new JsonRecentResponse();
        response.fromJSON(json);

        // A page counts as failed if the success flag is false or an error object is present.
        hasError = !response.success || response.error != null;
        error = response.getError();
        if (DBG && hasError) Log.d(TAG, "Error: " + error.description);
        if (!hasError) {
            JsonRecentData r = response.getFirstResponse();
            ContentValues previous = null;
            // The page's oldest observation anchors the lookup of the preceding stored row; when
            // it is null, previous stays null and no query runs.
            JsonObservation oldestObservation = Json2ContentValues.getOldestObservation(r);
            if (oldestObservation != null) {
                SQLiteDatabase db = OpenHelper.getInstance(mContext).getWritableDatabase();
                previous = FindPreviousTask.findPrevious(db, mStationId, oldestObservation);
            }
            Json2ContentValues.Json2ContentValuesResult converted = Json2ContentValues.convert(r, previous);
            list = converted.list;
            minResultTimeInMs = converted.minResultTime;
            maxResultTimeInMs = converted.maxResultTime;

            // The loop continues while the last page was full and the rows gathered stay under
            // 2880. Example: if each page converts to 1000 rows, the third page still runs (2000 <
            // 2880), giving 3000 rows before the loop stops.
            while (r.periods.size() >= LIMIT_PERIODS && list.size() < MAX_PERIODS) {
                // Effectively more results
                JsonObservation o = Json2ContentValues.getOldestObservation(r);

                if (mLatestKnownObservation > 0) {
                    long latestInSeconds = TimeUnit.SECONDS.convert(mLatestKnownObservation, TimeUnit.MILLISECONDS);
                    request = new AerisRequest(JsonEndpoints.RECENT, mStationId,
                            P_LIMIT_1000, new FromParameter(String.valueOf(latestInSeconds)),
                            new ToParameter(String.valueOf(o.timestamp)));
                    if (DBG) Log.d(TAG, "request next from last known broadcast observation");
                } else {
                    request = new AerisRequest(JsonEndpoints.RECENT, mStationId,
                            P_LIMIT_1000, new FromParameter(String.valueOf(defaultFromTimeInSeconds)),
                            new ToParameter(String.valueOf(o.timestamp)));
                    if (DBG) Log.d(TAG, "request next from last 30 days");
                }

                if (DBG) Log.d(TAG, "Next request (to " + o.timestamp + " sec.): JSON part: " + list.size() + " entries so far");
                task = new AerisCustomCommunicationTask(mContext, request);
                json = task.executeSyncTask();
                response = new JsonRecentResponse();
                response.fromJSON(json);

                hasError = !response.success || response.error != null;
                error = response.getError();
                if (!hasError) {
                    r = response.getFirstResponse();
                    previous = null;
                    JsonObservation newOldestObservation = Json2ContentValues.getOldestObservation(r);
                    if (newOldestObservation != null) {
                        SQLiteDatabase db = OpenHelper.getInstance(mContext).getWritableDatabase();
                        previous = FindPreviousTask.findPrevious(db, mStationId, newOldestObservation);
                    }
                    converted = Json2ContentValues.convert(r, previous);

                    // Rows are appended and the min/max range is widened to cover this page as
                    // well.
                    list.addAll(converted.list);
                    if (minResultTimeInMs > converted.minResultTime) {
                        minResultTimeInMs = converted.minResultTime;
                    }
                    if (maxResultTimeInMs < converted.maxResultTime) {
                        maxResultTimeInMs = converted.maxResultTime;
                    }
                } else {
                    if (DBG) Log.d(TAG, "Error: " + error.description);
                    // Report Error.
                    Log.e(TAG, "ERROR from aeris: " + error.code + " - " + error.description);
                    // Stops paging; rows gathered so far are kept and returned together with
                    // hasError set and the error.
                    break;
                }
            }
        } else {
            // An immutable empty list with a 0/0 time range is returned when the first request
            // fails.
            list = Collections.emptyList();
            minResultTimeInMs = 0;
            maxResultTimeInMs = 0;

            // Report Error.
            Log.e(TAG, "ERROR from aeris: " + error.code + " - " + error.description);
        }

        if (DBG) Log.d(TAG, "Finished! Total entries=" + list.size());

        return new QueryRecentResult(list, hasError, error, mContext, mSystemTime, mSystemUptime,
                minResultTimeInMs, maxResultTimeInMs, mStationId);
    }

    @Override
    protected void onPostExecute(QueryRecentResult result) {
        mCallback.onRecentResult(result);
    }


}
