/*
 * Keeps the app's local list of weather stations and the currently selected one, using a SQLite
 * table described by StationTable plus shared preferences, and keeps that list in step with a
 * remote server through Retrofit and the stored GCM token. The single instance is built from the
 * application context and runs three checks in order: a local one that repairs the selected id,
 * one that registers for a GCM token when none is stored, and a background remote check. The
 * remote check either pushes a changed token to the server or re-fetches each local station and
 * rewrites its row. Stations are written with insert-or-replace keyed on the unique station id.
 * Selecting a station stores the id in memory and in preferences, and broadcasts a forecast
 * request marked dirty.
 */
package com.raltatro.athome.weatherstation.stations;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.raltatro.athome.weatherstation.wizard.RegistrationFragment;
import com.raltatro.athome.weatherstation.wizard.WizardActivity2;
import com.raltatro.athome.weatherstation.MainActivity2;
import com.raltatro.athome.weatherstation.PlacePreferences;
import com.raltatro.athome.weatherstation.forecasts.RequestForecastUpdateReceiver;
import com.raltatro.retrofit.SessionService;
import com.raltatro.retrofit.obj.DatastoreKey;
import com.raltatro.retrofit.obj.Station;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 *  Class used to represent all the {@link Station}s available.
 *  Get the instance via {@link #getInstance}
 */
public class StationManager {

    /**
     * Gates the verbose logging in the remote-check callbacks; while false, get-station failures
     * are not logged at all.
     */
    private static final boolean DBG = false;
    private static final String TAG = "StationManager";
    /**
     * Created on the first getInstance call and reused afterwards, so the constructor's checks run
     * once per process.
     */
    private static StationManager INSTANCE = null;

    // Shared prefs keys
    private static final String PREF_KEY_SELECTED_STATION_ID = TAG+"_SELECTED_STATION_ID";
    /**
     * Holds the GCM token last saved by saveGcmToken; while it is absent, startRemoteSanityCheck
     * does nothing.
     */
    private static final String PREF_KEY_GCM_TOKEN = TAG+"_GCM_TOKEN";

    // Local DB
    private final SQLiteDatabase mDb;
    /**
     * Null when no station is selected; setSelectedStation copies it into preferences under
     * PREF_KEY_SELECTED_STATION_ID.
     */
    private String mSelectedStationId;

    // Fields
    private final Context mContext;

    /**
     * Get an instance of this StationManager and sanity check the internal state
     *
     * @param context
     */
    public static StationManager getInstance(Context context) {
        if (INSTANCE == null) {
            // The application context is kept so the long-lived instance does not hold on to the
            // caller's context.
            INSTANCE = new StationManager(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private StationManager(Context context) {
        mContext = context;
        // Every query and write in this class goes through this one writable database taken from
        // OpenHelper.
        mDb = OpenHelper.getInstance(context).getWritableDatabase();

        // Get selected station
        mSelectedStationId = PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREF_KEY_SELECTED_STATION_ID, null);

        // The local check runs first so that the selected id points at a stored row before any
        // remote work starts.
        localSanityCheck();

        gcmSanityCheck();

        // The token is read at the moment of this call, so if the registration thread started just
        // before has not saved one yet, the remote check is skipped for this instance.
        startRemoteSanityCheck();
    }

    /**
     * Check internal state is consistent
     */
    private void localSanityCheck() {
        // The format check must come first because isStationKnown goes through getStationById,
        // which throws IllegalArgumentException on a malformed id.
        if (isStationIdValid(mSelectedStationId) && !isStationKnown(mSelectedStationId)) {
            mSelectedStationId = null;
        }

        if (mSelectedStationId == null) {
            // no more selected station -> select the first one in table
            Cursor c = getStations();
            // Takes the first row in the query's unordered result; if the table is empty the
            // selection stays null.
            if (c.moveToNext()) {
                String firstStation = c.getString(c.getColumnIndexOrThrow(StationTable.Columns.STATION_ID));
                // Throws if a malformed id was stored in the table, rather than selecting it.
                throwIfStationIdNotValid(firstStation);
                setSelectedStation(firstStation);
            }
            c.close();
        }
        if (mSelectedStationId == null) {
        }
    }

    /**
     * Check GCM token
     */
    private void gcmSanityCheck() {
        // Registration does blocking network I/O, so it runs on its own thread; on IOException
        // nothing is saved and the token stays absent.
        if (getGcmToken() == null) {
            new Thread() {

                @Override
                public void run() {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);

                    try {
                        String GCMToken = gcm.register(RegistrationFragment.GCM_SENDER_ID);
                        // save token to pref
                        saveGcmToken(GCMToken);
                    } catch (IOException e) {
                        Log.e(TAG, "gcmSanityCheck failed", e);
                    }
                }
            }.start();
        }
    }

    /**
     * Launch a task to check that all local stations are OK with cloud datastore
     * <br>
     * <ul>
     *      <li>Check if the current GCM token changed and update it in the cloud.</li>
     *      <li>Synchronize the local station db with its cloud version</li>
     *      <li>Broadcast when a local station is no longer registered in the cloud</li>
     * </ul>
     */
    private void startRemoteSanityCheck() {
        // Shadows the class TAG so that log lines from the background thread carry their own
        // label.
        final String TAG = "RemoteSanityCheckThread";

        final String storedGCMToken = getGcmToken();
        if (storedGCMToken != null) {
            new Thread() {

                @Override
                public void run() {
                    boolean gcmTokenChanged;

                    // A new Retrofit adapter and service are built on each run, pointed at the
                    // endpoint defined by WizardActivity2.
                    RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(WizardActivity2.RALTATRO_SERVER).build();
                    final SessionService sessionService = restAdapter.create(SessionService.class);

                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                    try {
                        // perform this request in the current thread run method
                        String registeredGCMToken = gcm.register(RegistrationFragment.GCM_SENDER_ID);

                        // For example, with "A" stored and "B" registered, the token counts as
                        // changed and updateRemote(A, B) is sent. "B" is saved only in the success
                        // callback, so after a failure "A" stays stored and the next run compares
                        // again.
                        gcmTokenChanged = !storedGCMToken.equals(registeredGCMToken);

                        if (gcmTokenChanged) {
                            // update the remote with the new token
                            final String newGCMToken = registeredGCMToken;

                            Callback<Void> updateRemoteCallback = new Callback<Void>() {

                                @Override
                                public void success(Void result, Response response) {
                                    if (DBG) Log.v(TAG, "updateRemoteCallback success");
                                    saveGcmToken(newGCMToken);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    if (error != null && error.getResponse() != null) {
                                        Log.e(TAG, "updateRemoteCallback failure getReason()="+error.getResponse().getReason());
                                        Log.e(TAG, "updateRemoteCallback failure getStatus()="+error.getResponse().getStatus());
                                    } else {
                                        Log.e(TAG, "updateRemoteCallback failure error="+error);
                                    }
                                }
                            };

                            // This is the asynchronous Retrofit form: the call returns at once and
                            // the callback runs later, so the station loop below does not wait for
                            // it.
                            sessionService.updateRemote(storedGCMToken, newGCMToken, updateRemoteCallback);
                        }

                    } catch (IOException e) {
                        // A failed registration is treated as an unchanged token, so the station
                        // sync still runs with the stored token.
                        gcmTokenChanged = false;
                        Log.e(TAG, "startRemoteSanityCheck: failed to get (maybe new) GCM token", e);
                    }

                    final Cursor c = getStations();
                    // When the token changed, this run skips the station sync entirely. Otherwise
                    // one asynchronous getStation request is sent per local row; three rows give
                    // three requests.
                    while (!gcmTokenChanged && c.moveToNext()) {
                        // Captured as final so each callback knows which local station its answer
                        // belongs to.
                        final String stationId = c.getString(c.getColumnIndexOrThrow(StationTable.Columns.STATION_ID));
                        Callback<Station> getStationCallback = new Callback<Station>() {

                            @Override
                            public void success(Station station, Response response) {
                                if (DBG) Log.v(TAG, "callback success station="+station);
                                if (station != null) {
                                    // A returned station without its id set is taken to mean the
                                    // server no longer has it. Receivers of the broadcast get the
                                    // id in the STATION_ID extra, and the local row is not removed
                                    // here.
                                    if (!station.isStationIdSet()) {
                                        if (DBG) Log.v(TAG, "callback success station IS NOT ANYMORE in DB station="+station);

                                        // notify that the station is no longer registered
                                        Intent intent = new Intent(MainActivity2.ACTION_STATION_NOT_REGISTERED_ANYMORE);
                                        intent.putExtra("STATION_ID",stationId);
                                        mContext.sendBroadcast(intent);
                                    } else {
                                        if (DBG) Log.v(TAG, "callback success station IS IN DATABASE station="+station);
                                        // call addStation anyway to keep local cache in Sync with its server version
                                        addStation(station.stationId, station.name, station.key, station.locationName, station.stationLocation.latitude, station.stationLocation.longitude, station.altitude, station.slot0, station.slot1, station.slot2, station.slot3);

                                        List<DatastoreKey> remotes = station.remotes;
                                    boolean thisDeviceFoundAmongRemotes = false;
                                    if (remotes != null) {
                                        for (DatastoreKey r : remotes) {
                                            if (storedGCMToken.equals(r.getName())) {
                                                thisDeviceFoundAmongRemotes = true;
                                            }
                                        }
                                     }
                                    }
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Failures are only logged, and only when DBG is on; no retry is
                                // scheduled.
                                if (error != null && error.getResponse() != null) {
                                    if (DBG) Log.v(TAG, "updateRemoteCallback failure getReason()="+error.getResponse().getReason());
                                    if (DBG) Log.v(TAG, "updateRemoteCallback failure getStatus()="+error.getResponse().getStatus());
                                }
                            }

                        };

                        sessionService.getStation(stationId, getStationCallback);
                    }
                    // Closing here does not affect pending callbacks, because they use only the
                    // captured id and never the cursor.
                    c.close();
                }
            }.start();
        }
    }

    public Context getContext() {
        return mContext;
    }

    public String getSelectedStation() {
        return mSelectedStationId;
    }

    public int getStationCount() {
        // Counts rows by running a full query over all columns.
        Cursor c = getStations();
        int count = c.getCount();
        c.close();
        return count;
    }

    public PlacePreferences.PlaceLocation getSelectedStationLocation() {
        return getStationLocation(mSelectedStationId);
    }

    public PlacePreferences.PlaceLocation getStationLocation(String stationId) {
        PlacePreferences.PlaceLocation place = null;

        // A malformed or unknown id yields null rather than an exception; the format check avoids
        // getStationById's throw.
        if (isStationIdValid(stationId)) {
            Cursor c = getStationById(stationId);

            if (c.moveToFirst()) {
                double latitude = c.getDouble(c.getColumnIndexOrThrow(StationTable.Columns.LOCATION_LATITUDE));
                double longitude = c.getDouble(c.getColumnIndexOrThrow(StationTable.Columns.LOCATION_LONGITUDE));
                double altitude = c.getDouble(c.getColumnIndexOrThrow(StationTable.Columns.LOCATION_ALTITUDE));
                String name = c.getString(c.getColumnIndexOrThrow(StationTable.Columns.LOCATION_NAME));

                place = new PlacePreferences.PlaceLocation(latitude, longitude, altitude, name);
            }
            c.close();
        }

        return place;
    }

    public void addStation(String stationId, String stationName, String stationKey, String locationName, double locationLatitude, double locationLongitude, double locationAltitude, String sensorSlot0, String sensorSlot1, String sensorSlot2, String sensorSlot3) {
        // Throws IllegalArgumentException for a malformed id, so nothing is written.
        throwIfStationIdNotValid(stationId);

        ContentValues v = new ContentValues();
        v.put(StationTable.Columns.STATION_ID, stationId);
        v.put(StationTable.Columns.STATION_NAME, stationName);
        v.put(StationTable.Columns.STATION_KEY, stationKey);
        v.put(StationTable.Columns.LOCATION_NAME, locationName);
        v.put(StationTable.Columns.LOCATION_LATITUDE, locationLatitude);
        v.put(StationTable.Columns.LOCATION_LONGITUDE, locationLongitude);
        v.put(StationTable.Columns.LOCATION_ALTITUDE, locationAltitude);
        v.put(StationTable.Columns.SENSOR_SLOT0, sensorSlot0);
        v.put(StationTable.Columns.SENSOR_SLOT1, sensorSlot1);
        v.put(StationTable.Columns.SENSOR_SLOT2, sensorSlot2);
        v.put(StationTable.Columns.SENSOR_SLOT3, sensorSlot3);
        // StationTable makes station_id UNIQUE, so an existing row with the same id is replaced,
        // which makes this both insert and update; the replaced row gets a new _id because none is
        // supplied.
        mDb.insertWithOnConflict(StationTable.TABLE_NAME, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeStation(String stationId) {
        String[] selectionArgs = new String[1];
        selectionArgs[0] = stationId;
        // Deleting an id that is not in the table removes no rows and leaves the selection
        // untouched.
        mDb.delete(StationTable.TABLE_NAME, StationTable.Columns.STATION_ID+"=?", selectionArgs);

        // If the removed station was selected, the first remaining row is selected, which persists
        // it and requests a forecast. When none remain, only the field is cleared and the stale
        // preference is left behind; the next localSanityCheck drops it because that id is no
        // longer in the table.
        if (mSelectedStationId != null && mSelectedStationId.equals(stationId)) {
            Cursor c = getStations();
            if (c.getCount() > 0 ) {
                c.moveToFirst();
                String id = c.getString(c.getColumnIndexOrThrow(StationTable.Columns.STATION_ID));
                setSelectedStation(id);
            } else {
                mSelectedStationId = null;
            }
            c.close();
        }
    }

    public boolean setSelectedStation(String stationId) {
        // A malformed id throws inside isStationKnown, so false here means a well-formed id that
        // is not stored.
        if (!isStationKnown(stationId)) {
            return false;
        } else {
            mSelectedStationId = stationId;

            // request forecast immediately (the request is tagged dirty)
            Intent intent = new Intent(mContext, RequestForecastUpdateReceiver.class);
            // Marks the request dirty so that the receiver treats it as a forced forecast update.
            intent.putExtra(RequestForecastUpdateReceiver.FORECAST_UPDATE_DIRTY_EXTRA, true);
            mContext.sendBroadcast(intent);

            // apply() writes in the background; the field is already set, so getSelectedStation
            // returns the new id at once.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(PREF_KEY_SELECTED_STATION_ID, mSelectedStationId).apply();
            return true;
        }
    }

    /**
     * Returns every column of every row in no set order; the caller must close the cursor.
     */
    public Cursor getStations() {
        return mDb.query(StationTable.TABLE_NAME, StationTable.Columns.ALL_COLUMNS, null, null, null, null, null);
    }

    private Cursor getStationById(String stationId) {
        throwIfStationIdNotValid(stationId);
        String[] selectionArgs = new String[1];
        selectionArgs[0] = stationId;
        // The id is bound as a parameter instead of being spliced into the SQL text.
        return mDb.query(StationTable.TABLE_NAME, StationTable.Columns.ALL_COLUMNS, StationTable.Columns.STATION_ID+"=?", selectionArgs, null, null, null);
    }

    public String getSelectedStationName() {
        String ret = null;
        Cursor c = getStationById(getSelectedStation());
        if (c != null) {
            // An unknown id returns null.
            if (c.getCount() < 1) {
                c.close();
            } else {
                c.moveToFirst();
                ret = c.getString(c.getColumnIndexOrThrow(StationTable.Columns.STATION_NAME));
                c.close();
            }
        }
        return ret;
    }

    public String getStationName(String stationId) {
        String ret = null;
        Cursor c = getStationById(stationId);
        if (c != null) {
            if (c.getCount() < 1) {
                c.close();
            } else {
                c.moveToFirst();
                ret = c.getString(c.getColumnIndexOrThrow(StationTable.Columns.STATION_NAME));
                c.close();
            }
        }
        return ret;
    }

    /**
     * Get all Sensors attached to a Station
     *
     * @param stationId String
     * @return the sensor slot values, or null if the station is unknown
     */
    public int[] getStationSensorSlots(String stationId) {
        int[] ret = null;
        Cursor c = getStationById(stationId);
        if (c != null) {
            if (c.getCount() < 1) {
                c.close();
            } else {
                c.moveToFirst();
                // Always four entries, one per slot column, defaulting to 0.
                ret = new int[4];

                String[] columns = {StationTable.Columns.SENSOR_SLOT0,
                        StationTable.Columns.SENSOR_SLOT1,
                        StationTable.Columns.SENSOR_SLOT2,
                        StationTable.Columns.SENSOR_SLOT3};

                for (int n=0; n<4; n++) {
                    String slotString = c.getString(c.getColumnIndexOrThrow(columns[n]));
                    if (slotString != null) {
                        try {
                            // Integer.decode accepts decimal, hexadecimal with "0x" or "#", and
                            // octal with a leading 0: "12" gives 12, "0x1A" gives 26, "010" gives
                            // 8, and "abc" gives 0 through the catch below.
                            ret[n] = Integer.decode(slotString);
                        } catch(NumberFormatException nfe) {
                            ret[n] = 0;
                        }
                    } else {
                        // A NULL slot column, as in rows created before the slot columns were
                        // added, reads as 0.
                        ret[n] = 0;
                    }
                }
                c.close();
            }
        }
        return ret;
    }

    public String getStationKey(String stationId) {
        String ret = null;
        throwIfStationIdNotValid(stationId);
        String[] selectionArgs = new String[1];
        selectionArgs[0] = stationId;
        Cursor c = mDb.query(StationTable.TABLE_NAME, StationTable.Columns.ALL_COLUMNS, StationTable.Columns.STATION_ID+"=?", selectionArgs, null, null, null);
        // An unknown id returns null, while a stored row whose key column is NULL returns "", so
        // callers can tell the two cases apart.
        if (c.getCount() < 1) {
            c.close();
        } else {
            c.moveToFirst();
            ret = c.getString(c.getColumnIndexOrThrow(StationTable.Columns.STATION_KEY));
            if (ret == null) ret = "";
            c.close();
        }
        return ret;
    }

    /**
     * Return true if the stationId can be found in the local db
     *
     * @param stationId String
     * @return boolean
     */
    public boolean isStationKnown(String stationId) {
        // Throws for a malformed id instead of returning false.
        Cursor c = getStationById(stationId);
        boolean ret = c.getCount() > 0;
        c.close();
        return ret;
    }

    public static void throwIfStationIdNotValid(String stationId) {
        if (!isStationIdValid(stationId)) {
            throw new IllegalArgumentException("Invalid stationId: " + stationId);
        }
    }

    /**
     * @param stationId
     * @return true if valid, false otherwise
     */
    public static boolean isStationIdValid(String stationId) {
        boolean is_valid = false;

        if (stationId == null) {
            Log.e(TAG, "invalid null station id");
        } else if (stationId.length() != 12) {
            Log.e(TAG, "invalid station id length (" + stationId.length() + "): " + stationId);
        } else {
            try {
                // The "0x" prefix makes Long.decode parse the id as hexadecimal, and 12 hex digits
                // are 48 bits, which always fit in a long. "0123456789ag" fails because 'g' is not
                // a hex digit.
                Long.decode("0x" + stationId);
                is_valid = true;
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "invalid station id, must be an Hexa value: " + stationId);
            }
        }
        return is_valid;
    }

    /**
     * @param key
     * @return true if valid, false otherwise
     */
    public static boolean isStationKeyValid(String key) {
        boolean is_valid = false;

        if (key == null) {
            Log.e(TAG, "invalid null key");
        } else if (key.length() <= 12) {
            Log.e(TAG, "invalid key length (" + key.length() + ")");
        } else {
            is_valid = true;
        }
        return is_valid;
    }

    public void saveGcmToken(String GCMtoken) {
        // Written asynchronously with apply(); a null argument is stored as-is.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(PREF_KEY_GCM_TOKEN, GCMtoken).apply();
    }

    public String getGcmToken() {
        // Returns null until a token has been saved, which is what both the GCM check and the
        // remote check test for.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREF_KEY_GCM_TOKEN, null);
    }

}
