/*
 * Simulates a weather station: while started, the handler records a synthetic observation every
 * UPDATE_PERIOD_MS, built from smooth sine curves, and notifies each registered listener.
 * startUpdates must run first, since it binds the selected station, watches the preferences whose
 * changes force an immediate tick, and arms the timer. stopUpdates ends the loop only once no
 * listeners remain. Recorded observations hold the raw curve values, while the public getters
 * convert to the user's current units, so the list and the live readings can differ.
 */
package com.raltatro.athome.weatherstation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.androidplot.xy.XYSeries;
import com.raltatro.athome.weatherstation.observations.appapi.Observation;
import com.raltatro.athome.weatherstation.observations.appapi.SeriesAdapter;
import com.raltatro.athome.weatherstation.observations.units.PressureUnits;
import com.raltatro.athome.weatherstation.observations.units.TemperatureUnits;
import com.raltatro.athome.weatherstation.stations.StationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class FakeDataProvider implements IDataProvider {
    protected static final String TAG = "FakeDataProvider";

    /**
     * Created eagerly when the class loads, so the class must not be touched before
     * BaseApplication.onCreate has stored the application context.
     */
    private static FakeDataProvider sSingleton = new FakeDataProvider();

    private static final int UPDATE_MSG = 97421;
    private static final int UPDATE_PERIOD_MS = 5000;
    private String mStationID;
    private PlacePreferences.PlaceLocation mPlaceLocation;
    private SharedPreferences mStationPrefs;
    /**
     * Computed from the station altitude, again after each startUpdates.
     */
    private float mPressureCorrectionFactor = -1; //<0 means not yet computed
    /**
     * Appended at each tick on the handler's thread; getList and getSeries both read this same
     * list.
     */
    private List<Observation> mList = new ArrayList<>();
    private HashSet<DataChangedListener> mDataChangedListeners = new HashSet<DataChangedListener>();
    /**
     * Created with no Looper argument, so it runs on the looper of the thread that initializes the
     * class; ticks, list additions and listener calls all happen there.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_MSG) {
                addFakeObservation();
                for (DataChangedListener listener : mDataChangedListeners) {
                    listener.onDataChanged(FakeDataProvider.this);
                }
                // Rescheduling from inside the handler keeps the loop going; startUpdates and
                // stopUpdates remove pending messages to restart or end it.
                sendEmptyMessageDelayed(UPDATE_MSG, UPDATE_PERIOD_MS);
            }
        }
    };
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences sharedPreferences, String key) {
            // Removing the pending tick before sending a new one keeps a single loop running, so a
            // preference change records a reading at once and restarts the five-second cycle.
            mHandler.removeMessages(UPDATE_MSG);
            mHandler.sendEmptyMessage(UPDATE_MSG);
        }
    };

    private Context mContext;

    private FakeDataProvider() {
        mContext = BaseApplication.getAppContext();
    }

    public static FakeDataProvider getSingleton() {
        return sSingleton;
    }

    public void startUpdates() {
        mStationID = StationManager.getInstance(mContext).getSelectedStation();
        mPlaceLocation = StationManager.getInstance(mContext).getSelectedStationLocation();
        // Resets the cached factor so the next pressure read recomputes it for the newly selected
        // station's altitude.
        mPressureCorrectionFactor = -1;
        mStationPrefs = PreferenceManager.getDefaultSharedPreferences(StationManager.getInstance(mContext).getContext());
        mStationPrefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        // Drops any pending tick so repeated calls don't start parallel loops; the first new
        // reading comes one full period later.
        mHandler.removeMessages(UPDATE_MSG);
        mHandler.sendEmptyMessageDelayed(UPDATE_MSG, UPDATE_PERIOD_MS);
    }

    public void stopUpdates() {
        // Does nothing while any listener is still registered, so callers remove their listener
        // before calling this.
        if (mDataChangedListeners.isEmpty()) {
            mStationPrefs.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
            mHandler.removeMessages(UPDATE_MSG);
        }
    }

    @Override
    public void addDataChangedListener(DataChangedListener listener) {
        if (!mDataChangedListeners.contains(listener)) {
            mDataChangedListeners.add(listener);
        }
    }

    @Override
    public void removeDataChangedListener(DataChangedListener listener) {
        mDataChangedListeners.remove(listener);
    }

    /**
     * Adds a fake observation for the current station to the list.
     */
    private void addFakeObservation() {
        long time = System.currentTimeMillis();

        // Inside (main station)
        float temperatureIn = getInsideTemperatureInternal();
        float humidityIn = getInsideHumidity();
        float pressure = getInsidePressureInternal();
        float sound = getInsideSoundLevel();
        int quality = getInsideAirQuality();

        // Outside (remote station)
        boolean hasOutside = true;
        int signalStrengthOut = 0;
        int batteryLowOut = 0;
        float temperatureOut = getOutsideTemperatureInternal();
        float humidityOut = getOutsideHumidity();

        // Soil (remote sensor)
        boolean hasSoil = true;
        int soilSignalStrength = 0;
        int soilBatteryLow = 0;
        float soilTemperature = getSoilTemperatureInternal();
        float soilHumidity = getSoilHumidity();

        // Stores the untransformed curve values; unit conversion, the inside temperature offset
        // and the pressure correction are applied only by the public getters.
        Observation obs = new Observation(mStationID, mPlaceLocation, time, temperatureIn,
                humidityIn, pressure, sound, quality,
                hasOutside, signalStrengthOut, batteryLowOut, temperatureOut, humidityOut,
                hasSoil, soilSignalStrength, soilBatteryLow, soilTemperature, soilHumidity);

        mList.add(obs);
    }

    @Override
    public float getInsideTemperature() {
        // Reports one degree below the recorded inside temperature curve, before converting to the
        // current unit.
        float f = getInsideTemperatureInternal() - 1;
        return TemperatureUnits.INSTANCE.getCurrentUnit(mContext).transform(f).floatValue();
    }

    private float getInsideTemperatureInternal() {
        return getSinusValue(18, 21, 10);
    }

    @Override
    public float getInsideHumidity() {
        return getSinusValue(40, 70, 15);
    }

    @Override
    public float getInsidePressure() {
        float f = getInsidePressureInternal() * getPressureCorrectionFactor();
        return PressureUnits.INSTANCE.getCurrentUnit(mContext).transform(f).floatValue();
    }

    private float getInsidePressureInternal() {
        return getSinusValue(990, 1030, 20);
    }

    private float getPressureCorrectionFactor() {
        // A negative value marks the factor as not yet computed; with no station location, a
        // factor of 1 applies no correction.
        if (mPressureCorrectionFactor < 0) {
            if (mPlaceLocation==null)
                mPressureCorrectionFactor=1f;
            else
                mPressureCorrectionFactor = Observation.calculatePressureCorrectionFactor(mPlaceLocation.getAltitude());
        }
        return mPressureCorrectionFactor;
    }

    @Override
    public float getInsideSoundLevel() {
        return getSinusValue(30, 60, 10);
    }

    @Override
    public int getInsideAirQuality() {
        // The cast truncates, giving whole values from 100 to 800.
        return (int) getSinusValue(100, 800, 50);
    }

    @Override
    public float getOutsideTemperature() {
        return TemperatureUnits.INSTANCE.getCurrentUnit(mContext).transform(getOutsideTemperatureInternal()).floatValue();
    }

    private float getOutsideTemperatureInternal() {
        return getSinusValue(1, 30, 20);
    }

    @Override
    public float getOutsideHumidity() {
        return getSinusValue(30, 90, 30);
    }

    @Override
    public float getSoilTemperature() {
        return TemperatureUnits.INSTANCE.getCurrentUnit(mContext).transform(getSoilTemperatureInternal()).floatValue();
    }

    private float getSoilTemperatureInternal() {
        return getSinusValue(10, 20, 30);
    }

    @Override
    public float getSoilHumidity() {
        return getSinusValue(5, 15, 25);
    }

    /**
     * Returns min + (max - min) * 0.5 * (1 - sin(t / (π * period * 1000))), where t is the
     * milliseconds since boot, so every curve follows the clock rather than the start of updates.
     * For 18..21 the value is 19.5 when the sine is 0, 18 at its peak and 21 at its trough. One
     * full cycle takes 2π·π·period seconds, about 19.7 times periodInSeconds, so roughly 197 s for
     * a period of 10.
     */
    private float getSinusValue(float min, float max, int periodInSeconds) {
        double frequency = Math.PI * periodInSeconds * 1000.0;

        double value = (max - min) * 0.5 * (1.0 - Math.sin(SystemClock.elapsedRealtime() / frequency));
        return (float) (min + value);
    }

    @Override
    public List<Observation> getList() {
        // mList is assigned at construction and never reassigned, so this returns the live list,
        // and later ticks show up in it.
        return mList == null ? Collections.<Observation>emptyList() : mList;
    }

    @Override
    public XYSeries getSeries(Observation.Field type) {
        return SeriesAdapter.toSeries(mList, type, mContext);
    }

    /*
     * Helper functions returning the resource of the unit currently in use
     */
    @Override
    public int getInsideTemperatureUnit() {
        return TemperatureUnits.INSTANCE.getCurrentUnit(mContext).getUnitResId();
    }

    @Override
    public int getInsidePressureUnit() {
        return PressureUnits.INSTANCE.getCurrentUnit(mContext).getUnitResId();
    }

    /**
     * Uses the same single temperature unit setting as the inside and soil helpers, so all three
     * return the same resource.
     */
    @Override
    public int getOutsideTemperatureUnit() {
        return TemperatureUnits.INSTANCE.getCurrentUnit(mContext).getUnitResId();
    }

    @Override
    public int getSoilTemperatureUnit() {
        return TemperatureUnits.INSTANCE.getCurrentUnit(mContext).getUnitResId();
    }
}
