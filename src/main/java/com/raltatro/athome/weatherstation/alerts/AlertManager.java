/*
 * Keeps a single shared store of weather-station alerts in SQLite and builds, per station, the map
 * of alert field keys to the descriptions used to convert and show their values. The field map is
 * rebuilt from the station's sensor slots on every getAlertTypes or getAlertTypesSparseArray call
 * and kept in one shared field, so it always reflects the station asked about last. addAlert
 * validates ids, converts values through the matching description, trims the station's rows to the
 * size cap and inserts, then tells registered listeners. Callers close the cursors that the query
 * methods return.
 */
package com.raltatro.athome.weatherstation.alerts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import com.raltatro.athome.weatherstation.PlacePreferences;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.stations.StationManager;
import com.raltatro.athome.weatherstation.stations.client.obj.Alert;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AlertManager {

    private static final String TAG = "AlertManager";
    private static final boolean DBG = false;

    /**
     * Field keys stored in the sensor_type column; the outdoor and soil keys are templates whose
     * %d is filled with a 1-based sensor slot number, e.g. slot index 0 gives "outdoor.1.temp".
     */
    static final String FIELD_INDOOR_TEMPERATURE = "indoor.temp";
    static final String FIELD_INDOOR_HUMIDITY = "indoor.rh";
    static final String FIELD_INDOOR_PRESSURE = "indoor.pressure";
    static final String FIELD_INDOOR_AIR_QUALITY = "indoor.co2";
    static final String FIELD_INDOOR_NOISE = "indoor.noise";
    static final String FIELD_OUTDOOR_TEMPERATURE = "outdoor.%d.temp";
    static final String FIELD_OUTDOOR_HUMIDITY = "outdoor.%d.rh";
    static final String FIELD_SOIL_HUMIDITY = "outdoor.%d.soilMoisture";
    static final String FIELD_SOIL_TEMPERATURE = "outdoor.%d.soilTemp";

    // we want to avoid having an ever growing of alerts in a single station
    private static final int MAX_DATABASE_ROWS_BY_STATION = 200;

    // alert id: two 12 digit hexadecimal parts
    private static final int ALERT_ID_LENGTH = 24;

    /**
     * Called from addAlert after each insert; clearing rows or marking them read does not notify.
     */
    public interface AlertTableListener {
        public void onAlertTableChanged(String stationId);
    }

    /**
     * A plain list: registering one listener twice makes it called twice, and unregister removes
     * only one occurrence.
     */
    private List<AlertTableListener> mListeners = new ArrayList<AlertTableListener>();

    public void registerListener(AlertTableListener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(AlertTableListener listener) {
        mListeners.remove(listener);
    }
    private void notifyListeners(String stationId) {
        for (AlertTableListener listener : mListeners) {
            listener.onAlertTableChanged(stationId);
        }
    }

    /**
     * Null until the first updateAlertsSensorSlots call, then replaced with a new map on each
     * call; insertion order matters because getAlertTypesSparseArray numbers entries in that
     * order.
     */
    private Map<String, AlertDescription> mAlertTypes;

    private final Context mContext;
    private final SQLiteDatabase mDb;

    private static AlertManager INSTANCE = null;

    private AlertManager(Context context) {
        mContext = context;
        mDb = AlertDbOpenHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Lazily creates the one instance bound to the application context, so the manager does not
     * keep an Activity alive; the database is opened writable once here and reused by every
     * method.
     */
    public static AlertManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new AlertManager(context.getApplicationContext());
        }
        return INSTANCE;
    }

    /**
     * Rebuilds mAlertTypes for a station: the five indoor fields always, plus outdoor and soil
     * fields numbered from the first slot of type 1 and of type 2. With slots {2, 1}, soil is
     * found at index 0 giving "outdoor.1.soilTemp" and "outdoor.1.soilMoisture", and outdoor at
     * index 1 giving "outdoor.2.temp" and "outdoor.2.rh". Null or missing slots leave only the
     * indoor fields.
     */
    public void updateAlertsSensorSlots(String stationId) {
        int[] sensorSlots = StationManager.getInstance(mContext).getStationSensorSlots(stationId);

        // first slot holding an outdoor sensor (type 1)
        int outdoorSensorSlot = -1;
        if (sensorSlots != null)
            for (int i = 0; i < sensorSlots.length; i++)
                if (sensorSlots[i] == 1) {
                    outdoorSensorSlot = i;
                    break;
                }

        // first slot holding a soil sensor (type 2)
        int soilSensorSlot = -1;
        if (sensorSlots != null)
            for (int i = 0; i < sensorSlots.length; i++)
                if (sensorSlots[i] == 2) {
                    soilSensorSlot = i;
                    break;
                }

        mAlertTypes = new LinkedHashMap<String, AlertDescription>();
        mAlertTypes.put(FIELD_INDOOR_TEMPERATURE, new AlertDescription(R.string.field_indoor_temperature, R.string.unit_temperature, R.drawable.ic_temperature2, AlertDescription.Field.INSIDE_TEMPERATURE));
        mAlertTypes.put(FIELD_INDOOR_HUMIDITY, new AlertDescription(R.string.field_indoor_humidity, R.string.unit_humidity, R.drawable.ic_humidity2, AlertDescription.Field.INSIDE_HUMIDITY));
        mAlertTypes.put(FIELD_INDOOR_PRESSURE, new AlertDescription(R.string.field_indoor_pressure, R.string.unit_pressure, R.drawable.ic_pressure2, AlertDescription.Field.INSIDE_PRESSURE));
        mAlertTypes.put(FIELD_INDOOR_AIR_QUALITY, new AlertDescription(R.string.field_indoor_air_quality, R.string.unit_air_quality, R.drawable.ic_air2, AlertDescription.Field.INSIDE_AIR_QUALITY));
        mAlertTypes.put(FIELD_INDOOR_NOISE, new AlertDescription(R.string.field_indoor_noise, R.string.unit_sound_level, R.drawable.ic_sound2, AlertDescription.Field.INSIDE_SOUND_LEVEL));

        if (outdoorSensorSlot != -1) {
            int alertIndex = outdoorSensorSlot + 1; // sensor slots start at 0, but alert fields are numbered from 1
            String outdoorFieldTemperature = String.format(Locale.US, FIELD_OUTDOOR_TEMPERATURE, alertIndex);
            String outdoorFieldHumidity = String.format(Locale.US, FIELD_OUTDOOR_HUMIDITY, alertIndex);
            mAlertTypes.put(outdoorFieldTemperature, new AlertDescription(R.string.field_outdoor_temperature, R.string.unit_temperature, R.drawable.ic_temperature2, AlertDescription.Field.OUTSIDE_TEMPERATURE));
            mAlertTypes.put(outdoorFieldHumidity, new AlertDescription(R.string.field_outdoor_humidity, R.string.unit_humidity, R.drawable.ic_humidity2, AlertDescription.Field.OUTSIDE_HUMIDITY));
        }

        if(soilSensorSlot!=-1) {
            int alertIndex = soilSensorSlot + 1;
            String soilFieldTemperature = String.format(Locale.US, FIELD_SOIL_TEMPERATURE, alertIndex);
            String soilFieldHumidity = String.format(Locale.US, FIELD_SOIL_HUMIDITY, alertIndex);
            mAlertTypes.put(soilFieldTemperature, new AlertDescription(R.string.field_soil_temperature, R.string.unit_temperature, R.drawable.ic_temperature2, AlertDescription.Field.SOIL_TEMPERATURE));
            mAlertTypes.put(soilFieldHumidity, new AlertDescription(R.string.field_soil_humidity, R.string.unit_humidity, R.drawable.ic_humidity2, AlertDescription.Field.SOIL_HUMIDITY));
        }

    }

    /**
     * Returns the shared map itself, not a copy, so a later call for another station replaces what
     * the caller reads through this field.
     */
    public Map<String, AlertDescription> getAlertTypes(String stationId) {
        updateAlertsSensorSlots(stationId);
        return mAlertTypes;
    }

    /**
     * Keys are numbered 0..n-1 in map order: 0 to 4 are the indoor fields, then outdoor
     * temperature and humidity, then soil temperature and humidity when present.
     */
    public SparseArray<String> getAlertTypesSparseArray(String stationId) {
        updateAlertsSensorSlots(stationId);
        //gen sparse string array from alert type keys
        SparseArray<String> alertTypes = new SparseArray<String>();
        int i = 0;
        for (String alertType : mAlertTypes.keySet()) {
           alertTypes.put(i++, alertType);
        }
        return alertTypes;
    }

    /**
     * Counts by fetching every row of the station and reading the cursor's row count.
     */
    private int getAlertsCountByStation(String stationId) {
        String where = " WHERE " + AlertTable.Columns.STATION_ID + "=?";
        Cursor countCursor = mDb.rawQuery("SELECT * FROM " + AlertTable.TABLE_NAME + where, new String[]{stationId});
        final int count = countCursor.getCount();
        countCursor.close();
        return count;
    }

    /**
     * Sorts the station's rows by timestamp ascending, so the first row is the oldest; SQLite
     * places null timestamps first. Returns 0 when the station has no rows, which addAlert treats
     * as "nothing to delete".
     */
    private long getOldestAlertRowIdOfStation(String stationId) {
        String where = " WHERE " + AlertTable.Columns.STATION_ID + "=?";
        // sorting by last val time stamp and limit to 1 to keep only the oldest one
        Cursor cursor = mDb.rawQuery("SELECT " + AlertTable.Columns.ID
                + " FROM " + AlertTable.TABLE_NAME + where + " ORDER BY " + AlertTable.Columns.LAST_VAL_TIME_STAMP + " LIMIT 1", new String[]{stationId});
        long id = 0;
        if (cursor.moveToFirst()) {
            id = cursor.getLong(cursor.getColumnIndex(AlertTable.Columns.ID));
        }
        cursor.close();
        return id;
    }

    /**
     * Validates the alert id (IllegalArgumentException if malformed), converts the values, makes
     * room under the per-station cap, inserts the row and notifies listeners.
     */
    public void addAlert(String stationId, double lastVal, double lastValTimeStamp, Alert alert) {
        StationManager.throwIfStationIdNotValid(stationId);
        throwIfAlertIdNotValid(alert.getId());

        PlacePreferences.PlaceLocation loc = StationManager.getInstance(mContext).getStationLocation(stationId);
        // Rebuilds the field map for this station; a field absent from it, such as an outdoor key
        // when the station has no outdoor slot, gives null and the raw values are stored
        // unconverted.
        AlertDescription description = getAlertTypes(stationId).get(alert.getField());

        // The current value is converted with rescale false and kept as a double; the three
        // thresholds are converted with rescale true and narrowed with longValue() to fit the
        // INTEGER columns.
        double tLastVal = (description!=null) ? description.transformValue(lastVal, loc, false).doubleValue() : lastVal;
        long tMinVal = (description!=null) ? description.transformValue(alert.getMin(), loc, true).longValue() : alert.getMin();
        long tMaxVal = (description!=null) ? description.transformValue(alert.getMax(), loc, true).longValue() : alert.getMax();
        long tEqVal = (description!=null) ? description.transformValue(alert.getEqual(), loc, true).longValue() : alert.getEqual();

        ContentValues cv = new ContentValues();
        cv.put(AlertTable.Columns.STATION_ID, stationId);
        cv.put(AlertTable.Columns.ALERT_ID, alert.getId());
        cv.put(AlertTable.Columns.ALERT_NAME, alert.getName());
        cv.put(AlertTable.Columns.LAST_VAL, tLastVal);
        cv.put(AlertTable.Columns.LAST_VAL_TIME_STAMP, lastValTimeStamp);
        cv.put(AlertTable.Columns.SENSOR_TYPE, alert.getField());
        // New rows start unread; getUnreadAlertByStation selects 0 and setAlertHasBeenRead sets 1.
        cv.put(AlertTable.Columns.HAS_BEEN_READ, 0);

        cv.put(AlertTable.Columns.TRIGGER_TYPE, alert.getType());
        cv.put(AlertTable.Columns.MIN_VAL, tMinVal);
        cv.put(AlertTable.Columns.MAX_VAL, tMaxVal);
        cv.put(AlertTable.Columns.EQ_VAL, tEqVal);

        // we want to avoid having an ever growing of alerts in single station
        while (getAlertsCountByStation(stationId) >= MAX_DATABASE_ROWS_BY_STATION) {
            final long rowId = getOldestAlertRowIdOfStation(stationId);
            if (rowId == 0) {
                break;
            }
            final String where =  AlertTable.Columns.ID + "=\"" + rowId + "\"";
            mDb.delete(AlertTable.TABLE_NAME, where ,null);
        }

        // replace mode allow to force adding one row even if it already exist
        mDb.insertWithOnConflict(AlertTable.TABLE_NAME,  null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        // Listeners run synchronously on the calling thread, after the row is written.
        notifyListeners(stationId);
    }


    /**
     * Newest alerts first across all stations.
     */
    public Cursor getAllAlerts() {
        return mDb.query(AlertTable.TABLE_NAME,
                AlertTable.Columns.ALL_COLUMNS,
                null,
                null,
                null,
                null,
                AlertTable.Columns.LAST_VAL_TIME_STAMP+" DESC");
    }

    public Cursor getAlertsByStation(String stationId) {
        StationManager.throwIfStationIdNotValid(stationId);

        String where = AlertTable.Columns.STATION_ID + "=?";
        return mDb.query(AlertTable.TABLE_NAME,
                AlertTable.Columns.ALL_COLUMNS,
                where,
                new String[]{stationId},
                null,
                null,
                AlertTable.Columns.LAST_VAL_TIME_STAMP+" DESC");
    }

    /**
     * Removes every station's alerts without notifying listeners.
     */
    public void clearAllAlerts() {
        mDb.delete(AlertTable.TABLE_NAME, null, null);
    }

    public void clearAlertsByStation(String stationId) {
        StationManager.throwIfStationIdNotValid(stationId);

        String where = AlertTable.Columns.STATION_ID + "=?";
        mDb.delete(AlertTable.TABLE_NAME, where, new String[]{stationId});
    }

    public Cursor getUnreadAlertByStation(String stationId) {
        StationManager.throwIfStationIdNotValid(stationId);

        String where = AlertTable.Columns.STATION_ID + "=?" + " AND " + AlertTable.Columns.HAS_BEEN_READ + " = 0";
        return mDb.query(AlertTable.TABLE_NAME,
                AlertTable.Columns.ALL_COLUMNS,
                where,
                new String[]{stationId},
                null,
                null,
                AlertTable.Columns.LAST_VAL_TIME_STAMP+" DESC");
    }

    /**
     * Marks every alert of the station as read at once; there is no per-alert update.
     */
    public void setAlertHasBeenRead(String stationId) {
        StationManager.throwIfStationIdNotValid(stationId);

        ContentValues cv = new ContentValues();
        cv.put(AlertTable.Columns.HAS_BEEN_READ, 1);

        String where = AlertTable.Columns.STATION_ID + "=?";
        mDb.update(AlertTable.TABLE_NAME, cv, where, new String[]{stationId});
    }

    public static void throwIfAlertIdNotValid(String alertId) {
        if (!isAlertIdValid(alertId)) {
            throw new IllegalArgumentException("Invalid alertId: " + alertId);
        }
    }

    /**
     * Accepts exactly 24 characters made of two 12-digit hexadecimal halves; each half is checked
     * by prefixing "0x" and calling Long.decode, and 12 hex digits (48 bits) always fit in a long.
     * Each rejection is logged before returning false.
     */
    public static boolean isAlertIdValid(String alertId) {
        // null check
        if (alertId == null) {
            Log.e(TAG, "invalid null alert id");
            return false;
        }

        // length check
        if (alertId.length() != ALERT_ID_LENGTH) {
            Log.e(TAG, "invalid alert id length (" + alertId.length() + "): " + alertId);
            return false;
        }

        // Alert unique id check: an Hexa String
        try {
            Long.decode("0x" + alertId.substring(0, 12));
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "alert station id, must be an Hexa value: " + alertId);
            return false;
        }

        // Alert identifier check: an Hexa String
        try {
            // The length check above guarantees this second half is also exactly 12 characters.
            Long.decode("0x" + alertId.substring(12));
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "alert station id, must be an Hexa value: " + alertId);
            return false;
        }

        return true;
    }
}
