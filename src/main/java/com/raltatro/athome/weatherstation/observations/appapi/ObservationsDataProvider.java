package com.raltatro.athome.weatherstation.observations.appapi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.androidplot.xy.XYSeries;
import com.raltatro.athome.weatherstation.IDataProvider;
import com.raltatro.athome.weatherstation.PlacePreferences;
import com.raltatro.athome.weatherstation.observations.db.ObservationsTable;
import com.raltatro.athome.weatherstation.observations.db.OpenHelper;
import com.raltatro.athome.weatherstation.observations.db.UpdateRecentObservationsTask;
import com.raltatro.athome.weatherstation.observations.units.Unit;
import com.raltatro.athome.weatherstation.observations.units.UnitCategory;
import com.raltatro.athome.weatherstation.observations.units.Units;
import com.raltatro.athome.weatherstation.stations.StationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Use this to access observations.
 */
public class ObservationsDataProvider implements IDataProvider {
    /**
     * Returned by the float and int value getters when no current observation exists. That is the
     * case before the first load, after an empty load, and when the newest row is older than
     * MAX_LAST_DATA_AVAILABLE_TIME.
     */
    public static final int NO_DATA_AVAILABLE = -500;
    /**
     * Returned by the unit getters under the same conditions as NO_DATA_AVAILABLE.
     */
    public static final int NO_UNIT_AVAILABLE = -1;

    private final Context mContext;
    private final StationManager mStationManager;
    private final String mStationId;
    private final LoaderManager mLoaderManager;
    private final long mFromTime; // lower bound for the time_ms column

    private final List<DataChangedListener> mListeners = new ArrayList<>();
    private List<Observation> mList;
    private Observation mData;
    private Reloader mReloader;
    boolean mRunning;

    /**
     * Passed as the SQL LIMIT, which SQLiteDatabase.query takes as a String. Because rows are
     * ordered newest first, at most the 2880 most recent rows are loaded.
     */
    private static final String MAX_POINTS = "2880";
    private static final String SELECTION = "station_id=? AND time_ms>=?";
    /**
     * 360000 ms = 6 minutes between refresh tasks.
     */
    private static final long UPDATE_DATA_TIME = 360000;
    /**
     * 900000 ms = 15 minutes. A newest row older than this is reported as no data.
     */
    private static final long MAX_LAST_DATA_AVAILABLE_TIME = 900000;

    public ObservationsDataProvider(Context context, LoaderManager loaderManager, String stationId, long fromTime) {
        mContext = context.getApplicationContext();
        mLoaderManager = loaderManager;
        mStationId = stationId;
        mStationManager = StationManager.getInstance(context);
        mFromTime = fromTime;
    }

    private static final int RANDOM_LOADER_ID = 6777;

    public void start() {
        if (mLoaderManager != null) {
            // The loader id is the station id's hash. initLoader reuses an existing loader with
            // the same id instead of creating a new one.
            mLoaderManager.initLoader(mStationId.hashCode(), null, mDbLoaderCallbacks);
        } else {
            // Without a LoaderManager, drive the loader directly
            Loader<List<Observation>> dbLoader = mDbLoaderCallbacks.onCreateLoader(0, null);
            // The result is forwarded to the same callbacks, so mList and mData are updated the
            // same way whether or not a LoaderManager is used.
            dbLoader.registerListener(mStationId.hashCode(), new Loader.OnLoadCompleteListener<List<Observation>>() {
                @Override
                public void onLoadComplete(Loader<List<Observation>> loader, List<Observation> list) {
                    mDbLoaderCallbacks.onLoadFinished(loader, list);
                }
            });
            dbLoader.startLoading();
        }
        // The timer keeps ticking every UPDATE_DATA_TIME until stop() cancels it.
        mReloader = new Reloader();
        mReloader.start();
        mRunning = true;
        Units.registerListener(mUnitListener);
    }


    public void stop() {
        // Cleared before cancelling, so a tick that still arrives does not start an update task.
        mRunning = false;
        mReloader.cancel();
        Units.unregisterListener(mUnitListener);
    }

    /**
     * Register a data changed listener.
     * @param listener listener to register
     */
    @Override
    public void addDataChangedListener(DataChangedListener listener) {
        // Duplicates are ignored, so each listener is notified once per change.
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    @Override
    public void removeDataChangedListener(DataChangedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Notification is synchronous and in registration order. Adding or removing listeners from
     * inside onDataChanged would modify the list while it is iterated.
     */
    private void notifyListeners() {
        for (DataChangedListener listener : mListeners) {
            listener.onDataChanged(this);
        }
    }

    /**
     * Pick the current time measure, whatever that is, for the
     * inside temperature.
     * @return A float, representing the temperature in it's unit that can be get using getInsideTemperatureUnit().
     */
    public float getInsideTemperature() {
        // Values are converted by Observation at read time using the context, so repeated calls
        // follow the current unit preference.
        return mData == null ? NO_DATA_AVAILABLE : mData.getInsideTemp(mContext);
    }
    /**
     * Pick the current time measure, whatever that is, for the
     * inside temperature.
     * @return A NO_UNIT_AVAILABLE or a value of {@link com.raltatro.athome.weatherstation.observations.units.UnitCategory.Type#TEMPERATURE}
     */
    public int getInsideTemperatureUnit() {
        return mData == null ? NO_UNIT_AVAILABLE : mData.getInsideTempUnit(mContext);
    }

    /**
     * Get the inside humidity.
     */
    public float getInsideHumidity() {
        return mData == null ? NO_DATA_AVAILABLE : mData.getInsideHumidity(mContext);
    }
    /**
     * Get the inside internal air pressure in it's current unit.
     */
    public float getInsidePressure() {
        return mData == null ? NO_DATA_AVAILABLE : mData.getInsidePressure(mContext);
    }
    /**
     * Get Unit of inside internal air pressure. Returns values of
     * {UnitCategory.Type#PRESSURE}.
     */
    public int getInsidePressureUnit() {
        return mData == null ? NO_UNIT_AVAILABLE : mData.getInsidePressureUnit(mContext);
    }

    /**
     * Get the noise level in decibels.
     */
    public float getInsideSoundLevel() {
        return mData == null ? NO_DATA_AVAILABLE : mData.getInsideSoundLevel(mContext);
    }

    /**
     * Get the current air quality as a number.
     */
    public int getInsideAirQuality() {
        return mData == null ? NO_DATA_AVAILABLE : mData.getInsideAirQuality(mContext);
    }

    /**
     * Pick the current time measure, whatever that is, for the
     * outside temperature.
     * @return A float, representing the temperature in it's unit that can be get using getOutsideTemperatureUnit().
     */
    public float getOutsideTemperature() {
        return mData == null ? NO_DATA_AVAILABLE : mData.getOutsideTemperature(mContext);
    }
    /**
     * Pick the current time measure, whatever that is, for the
     * outside temperature.
     * @return A NO_UNIT_AVAILABLE or a value of {@link com.raltatro.athome.weatherstation.observations.units.UnitCategory.Type#TEMPERATURE}
     */

    public int getOutsideTemperatureUnit() {
        return mData == null ? NO_UNIT_AVAILABLE : mData.getOutsideTempUnit(mContext);
    }

    /**
     * Get the outside humidity.
     */
    public float getOutsideHumidity() {
        return mData == null ? NO_DATA_AVAILABLE : mData.getOutsideHumidity(mContext);
    }

    /**
     * Pick the current time measure, whatever that is, for the
     * soil temperature.
     * @return A float, representing the temperature in it's unit that can be get using getSoilTemperatureUnit().
     */
    public float getSoilTemperature() {
        return mData == null ? NO_DATA_AVAILABLE : mData.getSoilTemperature(mContext);
    }
    /**
     * Pick the current time measure, whatever that is, for the
     * soil temperature.
     * @return A NO_UNIT_AVAILABLE or a value of {@link com.raltatro.athome.weatherstation.observations.units.UnitCategory.Type#TEMPERATURE}
     */
    public int getSoilTemperatureUnit() {
        return mData == null ? NO_UNIT_AVAILABLE : mData.getSoilTempUnit(mContext);
    }

    /**
     * Get the current soil humidity.
     */
    public float getSoilHumidity() {
        return mData == null ? NO_DATA_AVAILABLE : mData.getSoilHumidity(mContext);
    }

    /**
     * Get the list of the loaded Observations. Caller area advised not to modify this in any way.
     */
    public List<Observation> getList() {
        // Returns the loaded list itself, newest first. Before any load it returns an immutable
        // empty list.
        return mList == null ? Collections.<Observation>emptyList() : mList;
    }

    /**
     * Get the XYSeries of a given field.
     */
    public XYSeries getSeries(Observation.Field type) {
        // mList may still be null here; SeriesAdapter treats null as an empty list.
        return SeriesAdapter.toSeries(mList, type, mContext);
    }

    /**
     * Counts down from Long.MAX_VALUE ms, so in practice it never reaches onFinish and only ticks
     * every UPDATE_DATA_TIME.
     */
    private class Reloader extends CountDownTimer {

        private Reloader() {
            super(Long.MAX_VALUE, UPDATE_DATA_TIME);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (mRunning) {
                new UpdateRecentObservationsTask(mContext, mStationId).execute();
            }
        }

        @Override
        public void onFinish() {

        }
    }

    private final UnitCategory.UnitPreferenceListener mUnitListener = new UnitCategory.UnitPreferenceListener() {
        @Override
        public void onUnitPreferenceChange(UnitCategory category, Unit nowSelected) {
            // Nothing is re-read until something has been loaded. Afterwards listeners re-read the
            // getters, which convert into the newly selected unit.
            if (mData != null || mList != null)
                notifyListeners();
        }
    };

    private final LoaderManager.LoaderCallbacks<List<Observation>> mDbLoaderCallbacks
            = new LoaderManager.LoaderCallbacks<List<Observation>>() {

        @Override
        public Loader<List<Observation>> onCreateLoader(int id, Bundle args) {
            return new DbListLoader<Observation>(mContext, OpenHelper.getInstance(mContext),
                    ObservationsTable.NOTIFIER) {

                private PlacePreferences.PlaceLocation mStationLocation;

                @Override
                protected Cursor doQuery(SQLiteDatabase db) {

                    // The location is read on every query and then used by convertRow for each
                    // row, so doQuery must run before the rows are converted.
                    mStationLocation = mStationManager.getStationLocation(mStationId);
                    String[] args = {mStationId, String.valueOf(mFromTime)};

                    // Selects rows for this station with time_ms >= mFromTime, newest first,
                    // capped at MAX_POINTS.
                    return db.query("observations", null, SELECTION, args, null,
                            null, "time_ms DESC", MAX_POINTS);

                }

                @Override
                protected Observation convertRow(Cursor cursor) {
                    return Observation.fromCurrentRow(cursor, mStationLocation);
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<List<Observation>> loader, List<Observation> data) {
            mList = data;
            if (data.isEmpty()) {
                mData = null;
            } else {
                // The rows are ordered time_ms DESC, so index 0 is the newest observation.
                mData = data.get(0);
                // For example, a newest row 960000 ms old exceeds 900000, so the getters report no
                // data while getList() still returns the history.
                if (System.currentTimeMillis() - mData.getTime() > MAX_LAST_DATA_AVAILABLE_TIME) {
                    mData = null;
                }
            }

            notifyListeners();

        }

        @Override
        public void onLoaderReset(Loader<List<Observation>> loader) {

        }
    };
}
