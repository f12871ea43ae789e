/*
 * Decides, once per station id for each checker instance, whether a station sending UDP broadcasts
 * needs its key pushed to it. check() takes the id and key from a parsed broadcast and records
 * each id in mStationStates: CHECKING while a server lookup is pending, CHECKED when handled. Ids
 * already recorded are ignored. For a station StationManager knows whose broadcast key fails its
 * validity test, the key stored locally is posted to the station. If that stored key is also
 * invalid, the key is fetched through the shared Retrofit SessionService and the returned key is
 * posted instead.
 */
package com.raltatro.athome.weatherstation.observations.broadcast;

import android.content.Context;
import android.util.Log;

import com.raltatro.athome.weatherstation.wizard.WizardActivity2;
import com.raltatro.athome.weatherstation.stations.StationManager;
import com.raltatro.athome.weatherstation.utils.HttpsUtils;
import com.raltatro.athome.weatherstation.utils.JsonUtils;
import com.raltatro.retrofit.SessionService;
import com.raltatro.retrofit.obj.Station;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StationKeyChecker {
    private static final boolean DBG = false;

    private static final String TAG = "StationKeyChecker";

    private static final boolean TEST_SEND_A_WRONG_KEY_TO_STATION = false;
    private static final boolean TEST_WRONG_KEY_IN_BROADCAST = false;

    /**
     * Built once when the class loads and shared by every instance, pointed at
     * WizardActivity2.RALTATRO_SERVER.
     */
    private static final RestAdapter sRestAdapter = new RestAdapter.Builder()
            .setEndpoint(WizardActivity2.RALTATRO_SERVER).build();
    private static final SessionService sSessionService = sRestAdapter
            .create(SessionService.class);

    private enum StationCheckState {CHECKING, CHECKED};

    /**
     * Keyed by station id, and an absent entry means the id was never seen. Nothing in this class
     * removes entries, so once an id is recorded it is skipped by every later check() on this
     * instance.
     */
    HashMap<String, StationCheckState> mStationStates = new HashMap<String, StationCheckState>();

    private final Context mApplicationContext;

    public StationKeyChecker(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    /**
     * A null parserResult is a no-op, matching UdpBroadcastParser.parse returning null for a
     * message that does not match its pattern. stationAddress is the host the key is posted to.
     */
    public void check(final UdpBroadcastParser.UdpParserResult parserResult, final String stationAddress) {
        if (parserResult == null) {
            return;
        }
        final String stationId = parserResult.stationId;
        final String stationKey = parserResult.stationKey;
        StationCheckState state = mStationStates.get(stationId);
        if (state == null) {
            // Recorded before any lookup, so broadcasts for the same id that arrive while this
            // check is unresolved return early at the CHECKING branch.
            mStationStates.put(stationId, StationCheckState.CHECKING);
        } else if (state == StationCheckState.CHECKING) {
            // Callback has not yet returned
            if (DBG && TEST_SEND_A_WRONG_KEY_TO_STATION) {
                Log.v(TAG, "Already retrieved key-check for " + stationId);
            }
            return;
        } else if (state == StationCheckState.CHECKED) {
            // Already checked
            return;
        }

        // try to send the key to the station to determine its validity

        if (!StationManager.getInstance(mApplicationContext).isStationKnown(stationId)) {
            if (DBG && TEST_SEND_A_WRONG_KEY_TO_STATION) {
                Log.v(TAG, "not known station " + stationId);
            }
            // An unknown station is marked CHECKED, so it is not examined again by this instance
            // even if StationManager learns it later.
            mStationStates.put(stationId, StationCheckState.CHECKED);
            return;
        }
        if (DBG && TEST_SEND_A_WRONG_KEY_TO_STATION) {
            Log.v(TAG, "known station " + stationId);
        }

        if (!StationManager.isStationKeyValid(stationKey)) {
            if (DBG && TEST_SEND_A_WRONG_KEY_TO_STATION) {
                Log.v(TAG, "stationKey is not valid");
            }
            final String keyInDb = StationManager.getInstance(mApplicationContext)
                    .getStationKey(stationId);
            if (DBG) {
                Log.v(TAG, "got key in db");
            }
            if (!StationManager.isStationKeyValid(keyInDb)) {
                // Left as CHECKING until the server callback succeeds, so broadcasts arriving
                // during the request return early.
                mStationStates.put(stationId, StationCheckState.CHECKING);
                getStationKeyFromServer(stationId, stationAddress);
            } else {
                // A valid key stored locally is posted to the station without asking the server.
                sendKeyToStation(stationAddress, keyInDb);
                // do send it just in case
                final String authjson = JsonUtils.authJson(keyInDb);
                HttpsUtils httpsUtils = new HttpsUtils();
                httpsUtils.postConfiguration(stationAddress, authjson,
                        mApplicationContext);
                mStationStates.put(stationId, StationCheckState.CHECKED);
            }
        } else {
            // The broadcast already carries a valid key, so nothing is sent.
            mStationStates.put(stationId, StationCheckState.CHECKED);
        }
    }


    /**
     * Wraps the key with JsonUtils.authJson and posts it to the station address through a new
     * HttpsUtils, using the application context.
     */
    private void sendKeyToStation(String stationAddress, final String key) {
        if (DBG) {
            Log.v(TAG, "sending station key from database");
        }
        final String authJson = JsonUtils.authJson(key);
        HttpsUtils httpsUtils = new HttpsUtils();
        httpsUtils.postConfiguration(stationAddress, authJson,
                mApplicationContext);
    }

    /**
     * Asynchronous: the request is queued and this method returns at once; the outcome arrives
     * only through the callback below.
     */
    private void getStationKeyFromServer(final String stationId, final String stationAddress) {
        if (DBG) {
            Log.v(TAG, "get station keys from server");
        }
        if (DBG) {
            Log.v(TAG, "get station" + stationId);
        }
        Callback<Station> getStationCallback = new Callback<Station>() {

            @Override
            public void failure(RetrofitError error) {
                if (DBG || TEST_SEND_A_WRONG_KEY_TO_STATION) {
                    if (error != null) {
                        if (error.getResponse() != null) {
                            if (error.getResponse().getStatus() != 200) {
                                Log.e(TAG, "get failure " + error);
                            }
                        }
                    }
                }
            }

            @Override
            public void success(Station result, Response response) {
                if (DBG || TEST_SEND_A_WRONG_KEY_TO_STATION) {
                    Log.v(TAG, "get success " + response);
                }
                // A reply for another station id sends nothing and leaves the state as CHECKING.
                if (!stationId.equals(result.stationId)) {
                    if (DBG || TEST_SEND_A_WRONG_KEY_TO_STATION) {
                        Log.e(TAG, "not same stationId");
                    }
                } else {
                    if (TEST_WRONG_KEY_IN_BROADCAST) {
                        // Runs only when the compile-time test flag is on; it appends "1" so that
                        // a wrong key is sent.
                        result.key += "1";
                    }
                    sendKeyToStation(stationAddress, result.key);
                    // CHECKED is set only after the server's key has been posted to the station.
                    mStationStates.put(stationId, StationCheckState.CHECKED);
                }
            }
        };
        sSessionService.getStation(stationId,
                getStationCallback);
    }

}
