/*
 * Converts between JSON weather-station observations and ContentValues rows of the observations
 * table, in both directions. The batch convert sorts a response's periods by timestamp and turns
 * each period into a row through addObservation. Each finished row becomes the "previous
 * observation" for the next period, which fixHumidity uses to replace missing or out-of-range
 * humidity. Validation goes through throwIfNull and throwIfNullOrEmpty, whose
 * IllegalArgumentException either drops one period or aborts the whole batch.
 * convertFromContentValues reverses the mapping and rebuilds sensors with ports 0, 1 and 2.
 */
package com.raltatro.athome.weatherstation.observations.db;

import android.content.ContentValues;
import android.util.Log;

import com.raltatro.athome.weatherstation.observations.db.ObservationsTable.Columns;
import com.raltatro.athome.weatherstation.observations.json.JsonObservation;
import com.raltatro.athome.weatherstation.observations.json.JsonPeriod;
import com.raltatro.athome.weatherstation.observations.json.JsonRecentData;
import com.raltatro.athome.weatherstation.observations.json.JsonSensor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Class which knows how to convert from JSON values into ContentValues.
 */
public class Json2ContentValues {
    private static final String TAG = "Json2ContentValues";

    /**
     * Orders periods oldest first by their observation timestamp in seconds; a null period,
     * observation or timestamp sorts as time 0, so it comes before every period with a positive
     * timestamp.
     */
    private static final Comparator<JsonPeriod> PERIOD_COMPARATOR = new Comparator<JsonPeriod>() {
        @Override
        public int compare(JsonPeriod lhs, JsonPeriod rhs)
        {
            long l = time(lhs);
            long r = time(rhs);

            // Compares explicitly instead of returning a difference, so very large or negative
            // timestamps cannot overflow into a wrong sign.
            return l<r ? -1 : l==r ? 0 : 1 ;
        }

        private long time(JsonPeriod p)
        {
           return p!=null && p.ob!=null && p.ob.timestamp!=null ? p.ob.timestamp : 0 ;
        }
    };

    /**
     * Written as 1 and 0 into the presence columns; convertFromContentValues reads them back with
     * getAsBoolean.
     */
    private static final Integer TRUE = 1;
    private static final Integer FALSE = 0;

    /**
     * Returned by the batch convert: the rows kept plus the smallest and largest observation time
     * in ms among them; if every period is dropped the list is empty, minResultTime stays
     * Long.MAX_VALUE and maxResultTime stays 0.
     */
    public static class Json2ContentValuesResult {
        public final List<ContentValues> list;
        public final long minResultTime;
        public final long maxResultTime;

        public Json2ContentValuesResult(List<ContentValues> list, long minResultTime, long maxResultTime) {
            this.list = list;
            this.minResultTime = minResultTime;
            this.maxResultTime = maxResultTime;
        }
    }

    /**
     * Rebuilds an observation from a stored row and converts time_ms back to seconds; the indoor
     * sensor is always added, and outdoor and soil sensors only when their presence flags read
     * true. A null row gives null.
     */
    public static JsonObservation convertFromContentValues(ContentValues cv) {
        JsonObservation result;
        if (cv == null) {
            result = null;
        } else {
            result = new JsonObservation();
            result.sensors = new ArrayList<>();
            // Truncates to whole seconds, e.g. 1,700,000,000,999 ms gives 1,700,000,000 s.
            result.timestamp = timeStampToS(cv.getAsLong(Columns.TIME_MS));
            result.sensors.add(extractIndoor(cv));
            if (cv.getAsBoolean(Columns.OUTDOOR_PRESENT)) {
                result.sensors.add(extractOutdoor(cv));
            }
            if (cv.getAsBoolean(Columns.SOIL_PRESENT)) {
                result.sensors.add(extractSoil(cv));
            }
        }
        return result;
    }

    private static JsonSensor extractIndoor(ContentValues cv) {
        JsonSensor result = new JsonSensor();
        // Port 0 is the only port addObservation recognises by number, so a row converted back to
        // JSON keeps its indoor data as indoor.
        result.port = 0;
        result.tempC = cv.getAsDouble(Columns.INDOOR_TEMP_C);
        result.humidity = cv.getAsInteger(Columns.INDOOR_HUMIDITY_PERCENT);
        result.pressureMB = cv.getAsInteger(Columns.INDOOR_PRESSURE_MB);
        result.noise = cv.getAsInteger(Columns.INDOOR_NOISE_LEVEL_DB);
        result.co2 = cv.getAsInteger(Columns.INDOOR_CO2);
        return result;
    }

    private static JsonSensor extractOutdoor(ContentValues cv) {
        JsonSensor result = new JsonSensor();
        // On the way in, ports other than 0 are not checked; addObservation classifies them by
        // which temperature field is set.
        result.port = 1;
        result.signal = cv.getAsInteger(Columns.OUTDOOR_SIGNAL_STRENGTH);
        result.lowBatt = cv.getAsBoolean(Columns.OUTDOOR_LOW_BATTERY);
        result.tempC = cv.getAsDouble(Columns.OUTDOOR_TEMP_C);
        result.humidity = cv.getAsInteger(Columns.OUTDOOR_HUMIDITY_PERCENT);
        return result;
    }

    private static JsonSensor extractSoil(ContentValues cv) {
        JsonSensor result = new JsonSensor();
        result.port = 2;
        result.signal = cv.getAsInteger(Columns.SOIL_SIGNAL_STRENGTH);
        result.lowBatt = cv.getAsBoolean(Columns.SOIL_LOW_BATTERY);
        result.soilTempC = cv.getAsDouble(Columns.SOIL_TEMP_C);
        result.soilMoisture = cv.getAsInteger(Columns.SOIL_MOISTURE_PERCENT);
        return result;
    }

    /**
     * Scans all periods and returns the observation with the smallest timestamp, skipping periods
     * without an observation or timestamp; on ties the first one found wins, and null is returned
     * when none qualifies.
     */
    public static JsonObservation getOldestObservation(JsonRecentData data) {
        JsonObservation result = null;
        if (data != null && data.periods != null && data.periods.size() > 0) {
            long minTimestamp = Long.MAX_VALUE;
            for (JsonPeriod period : data.periods) {
                if (period.ob != null && period.ob.timestamp != null && period.ob.timestamp < minTimestamp) {
                    result = period.ob;
                    minTimestamp = period.ob.timestamp;
                }
            }
        }
        return result;
    }

    /**
     * Converts the specified {@code JsonRecentData} instance into a list of
     * corresponding {@code ContentValues} instances to store in a database.
     *
     * @param recentData the {@code JsonRecentData} to convert
     * @param prevObservation the previous observation, used to fix invalid humidity values
     * @return the {@code Json2ContentValuesResult} instance with the values, or null in case of invalid data
     */
    public static Json2ContentValuesResult convert(JsonRecentData recentData, /*nullable*/ContentValues prevObservation) {
        // Sentinels chosen so the first kept row replaces both.
        long minResultTime = Long.MAX_VALUE;
        long maxResultTime = 0;
        List<ContentValues> result = new ArrayList<>();
        try {
            // A null id, or a null or empty period list, throws here and is caught below, so the
            // whole call returns null.
            String stationId = throwIfNull(recentData.id);
            List<JsonPeriod> periods = throwIfNullOrEmpty(recentData.periods);
            // Sorts the caller's list in place, oldest first, so that each row's previous
            // observation is the one just before it in time.
            Collections.sort(periods, PERIOD_COMPARATOR);
            Log.d(TAG, "Found " + periods.size() + " entries");
            for (final JsonPeriod period : periods) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put(Columns.STATION_ID, stationId);
                    // A failure from here on only drops this period: it is logged, and the loop
                    // continues with the same prevObservation.
                    JsonObservation ob = throwIfNull(period.ob);
                    long obTimeMs = addObservation(cv, ob, prevObservation);
                    // Only rows that converted without error become the humidity reference, so a
                    // run of bad humidity readings drifts from the last good value, e.g. 85 gives
                    // 95, then 99, then 99.
                    prevObservation = cv;
                    if (obTimeMs > maxResultTime) {
                        maxResultTime = obTimeMs;
                    }
                    if (obTimeMs < minResultTime) {
                        minResultTime = obTimeMs;
                    }
                    result.add(cv);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Invalid item", e);
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid data");
            return null;
        }
        return new Json2ContentValuesResult(result, minResultTime, maxResultTime);
    }

    /**
     * Single-observation variant; unlike the batch convert it does not catch
     * IllegalArgumentException, so invalid data reaches the caller as that exception.
     */
    public static ContentValues convert(String stationId, JsonObservation observation, /*nullable*/ContentValues prevObservation)
    {
        ContentValues dest = new ContentValues();
        dest.put(Columns.STATION_ID, stationId);
        addObservation(dest, observation,prevObservation);
        return dest;
    }

    private static long addObservation(ContentValues dest, JsonObservation ob,/*nullable*/ContentValues prevObservation) {
        // Seconds to milliseconds, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms;
        // TimeUnit.convert saturates at Long.MAX_VALUE instead of overflowing.
        Long timestamp = timeStampToMs(throwIfNull(ob.timestamp));
        dest.put(Columns.TIME_MS, timestamp);
        // Both flags start at 0 so a row without outdoor or soil sensors records that, and so
        // addAsOutdoor and addAsSoil can detect a second sensor of the same kind.
        dest.put(Columns.OUTDOOR_PRESENT, FALSE);
        dest.put(Columns.SOIL_PRESENT, FALSE);
        List<JsonSensor> sensors = throwIfNullOrEmpty(ob.sensors);
        for (JsonSensor sensor : sensors) {
            Integer port = throwIfNull(sensor.port);
            // Any other port counts as soil if it has a soil temperature, otherwise as outdoor if
            // it has an air temperature, so a sensor with both counts as soil.
            if (port == 0) {
                addAsIndoor(dest, sensor, prevObservation);
            } else if (sensor.soilTempC != null) {
                addAsSoil(dest, sensor);
            } else if (sensor.tempC != null) {
                addAsOutdoor(dest, sensor, prevObservation);
            } else {
                // A sensor matching none of the kinds makes throwIfNull throw, which drops the
                // whole observation.
                throwIfNull(null);
            }
        }
        return timestamp;
    }

    private static void addAsIndoor(ContentValues dest, JsonSensor sensor,/*nullable*/ContentValues prevObservation) {
        // A second port-0 sensor overwrites these values, because put replaces existing keys.
        dest.put(Columns.INDOOR_TEMP_C, throwIfNull(sensor.tempC));
        // A missing humidity becomes 255, which is above 100, so fixHumidity treats it like an
        // out-of-range reading.
        dest.put(Columns.INDOOR_HUMIDITY_PERCENT, fixHumidity((sensor.humidity!=null)?sensor.humidity:255,prevObservation));
        dest.put(Columns.INDOOR_PRESSURE_MB, throwIfNull(sensor.pressureMB));
        dest.put(Columns.INDOOR_NOISE_LEVEL_DB, throwIfNull(sensor.noise));
        dest.put(Columns.INDOOR_CO2, throwIfNull(sensor.co2));
    }

    private static void addAsOutdoor(ContentValues dest, JsonSensor sensor,/*nullable*/ContentValues prevObservation) {
        // A second outdoor-like sensor in the same observation is logged and ignored, and the
        // first one's values are kept.
        if (Boolean.TRUE.equals(dest.getAsBoolean(Columns.OUTDOOR_PRESENT))) {
            // Outdoor already set. Should not happen.
            Log.e(TAG, "Skipped additional outdoor sensor.");
        } else {
            dest.put(Columns.OUTDOOR_PRESENT, TRUE);
            dest.put(Columns.OUTDOOR_SIGNAL_STRENGTH, throwIfNull(sensor.signal));
            dest.put(Columns.OUTDOOR_LOW_BATTERY, throwIfNull(sensor.lowBatt));
            dest.put(Columns.OUTDOOR_TEMP_C, throwIfNull(sensor.tempC));
            dest.put(Columns.OUTDOOR_HUMIDITY_PERCENT, fixHumidity((sensor.humidity!=null)?sensor.humidity:255, prevObservation));
        }
    }

    /**
     * Values up to 100 pass through unchanged. For a value above 100, indoor or outdoor, the
     * result comes from the previous row's outdoor humidity: below 20 gives 1, 20 to 29 gives 15,
     * 30 to 80 is copied (45 stays 45), 81 to 90 gives 95, and 91 to 100 gives 99. No previous
     * row, or a previous value that is null or above 100, gives null, which is stored as a null
     * column.
     */
    private static Integer fixHumidity(Integer currentHumidity,/*nullable*/ContentValues previousObservation) {
        Integer result;
        if(currentHumidity > 100) {
            if(previousObservation == null) {
                result = null;
            } else {
                Integer humidity = previousObservation.getAsInteger(Columns.OUTDOOR_HUMIDITY_PERCENT);
                if(humidity == null || humidity > 100) {
                    result = null;
                } else if(humidity<20) {
                    result=1;
                } else if(humidity<30) {
                    result=15;
                } else if(humidity>90) {
                    result=99;
                } else if(humidity > 80) {
                    result=95;
                } else {
                    result = humidity;
                }
            }
        } else {
            result = currentHumidity;
        }
        return result;
    }

    private static void addAsSoil(ContentValues dest, JsonSensor sensor) {
        // Same duplicate rule as for outdoor: only the first soil-like sensor in an observation is
        // stored.
        if (Boolean.TRUE.equals(dest.getAsBoolean(Columns.SOIL_PRESENT))) {
            // Soil already set. Should not happen.
            Log.e(TAG, "Skipped additional soil sensor.");
        } else {
            dest.put(Columns.SOIL_PRESENT, TRUE);
            dest.put(Columns.SOIL_SIGNAL_STRENGTH, throwIfNull(sensor.signal));
            dest.put(Columns.SOIL_LOW_BATTERY, throwIfNull(sensor.lowBatt));
            dest.put(Columns.SOIL_TEMP_C, throwIfNull(sensor.soilTempC));
            dest.put(Columns.SOIL_MOISTURE_PERCENT, throwIfNull(sensor.soilMoisture));
        }
    }

    private static Long timeStampToMs(Long timestampS) {
        return TimeUnit.MILLISECONDS.convert(timestampS, TimeUnit.SECONDS);
    }

    private static Long timeStampToS(Long timestampMs) {
        return TimeUnit.SECONDS.convert(timestampMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Every validation failure in this class goes through these two helpers as an
     * IllegalArgumentException without a message, which is the exception type convert catches.
     */
    private static <T> T throwIfNull(T t) {
        if (t == null) {
            throw new IllegalArgumentException();
        }
        return t;
    }

    /**
     * An empty list is invalid too, so a response with no periods, or an observation with no
     * sensors, is rejected.
     */
    private static <T> List<T> throwIfNullOrEmpty(List<T> t) {
        if (t == null || t.isEmpty()) {
            throw new IllegalArgumentException();
        }
        return t;
    }
}
