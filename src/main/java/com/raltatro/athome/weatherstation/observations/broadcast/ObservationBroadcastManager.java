/*
 * Listens for UDP broadcasts while the app is in the foreground and turns each station's new
 * encoded observation into a JsonObservation for registered listeners. Each message is parsed,
 * marks its station as recently heard and goes to the key checker, and it is decoded only when its
 * encoded text differs from the last one seen for that station. The single shared instance keeps
 * per-station state in three maps. Going to the background stops the receiver and clears the
 * latest-message and history maps, so the first broadcast after returning counts as a first
 * broadcast again and is not announced.
 */
package com.raltatro.athome.weatherstation.observations.broadcast;

import android.app.Application;
import android.util.Log;

import com.raltatro.athome.weatherstation.observations.json.JsonObservation;
import com.raltatro.athome.weatherstation.utils.AppState;
import com.raltatro.athome.weatherstation.utils.MultiList;
import com.raltatro.athome.weatherstation.utils.TimeoutState;
import com.raltatro.athome.weatherstation.utils.UdpBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObservationBroadcastManager {

    /**
     * Created eagerly; the private constructor leaves this as the only instance.
     */
    private static final ObservationBroadcastManager INSTANCE = new ObservationBroadcastManager();

    private static final String TAG = "BroadcastManager";
    private static final boolean DBG = false;

    /** station id -> last encoded observation */
    private final Map<String, String> mLatestBroadcast = new HashMap<>();
    /**
     * Per-station freshness window of BROADCAST_VALID_INTERVAL ms, refreshed on every recognized
     * message even when its content repeats.
     */
    private final Map<String, TimeoutState> mBroadcastActive = new HashMap<>();

    /**
     * Decoded observations per station, trimmed to the newest two after each add.
     */
    private final MultiList<String, JsonObservation> mBroadcastHistory = new MultiList<>();
    private final List<ObservationBroadcastListener> mListeners = new ArrayList<>();
    /**
     * Replaced with a new checker on every foreground-state change.
     */
    StationKeyChecker mStationKeyChecker;

    public static ObservationBroadcastManager getInstance() {
        return INSTANCE;
    }

    private ObservationBroadcastManager() {
    }

    public void addListener(ObservationBroadcastListener l) {
        if (!mListeners.contains(l)) mListeners.add(l);
    }

    public void removeListener(ObservationBroadcastListener l) {
        mListeners.remove(l);
    }

    // Entries in mBroadcastActive are never removed; the number of stations is assumed to be small.
    private static final long BROADCAST_VALID_INTERVAL = 6000;

    /**
     * Broadcasts are only received while the app is in the foreground.
     *
     * @return true If any broadcast message was received in a reasonable time for given station.
     */
    public boolean isReceivingBroadcastsFor(String stationMac) {
        // A station never heard from has no state and reports false.
        final TimeoutState state = mBroadcastActive.get(stationMac);
        return state != null && state.isValid();
    }

    private final UdpBroadcastReceiver.UdpBroadcastListener mBroadcastListener = new UdpBroadcastReceiver.UdpBroadcastListener() {
        @Override
        public void onUdpDeath(UdpBroadcastReceiver source, Exception deathCause) {
            Log.e(TAG, "Failure", deathCause);
        }

        @Override
        public void onUdpMessage(UdpBroadcastReceiver source, UdpBroadcastReceiver.UdpMessage msg) {
            final UdpBroadcastParser.UdpParserResult res = UdpBroadcastParser.parse(msg.string);
            // Messages the parser does not recognize come back null and are dropped without
            // marking any station.
            if (res == null)
                return;
            final String stationMac = res.stationId;
            // Marked before the duplicate check, so an unchanged repeated message still keeps the
            // station counted as receiving.
            setBroadcastActive(stationMac);

            if (mStationKeyChecker != null)
                mStationKeyChecker.check(res, "https:/" + msg.source.getAddress().toString());

            final String lastBroadcast = mLatestBroadcast.get(stationMac);

            // Calling equals on the new string tolerates a null lastBroadcast, so a station's
            // first message always counts as new.
            if (!res.encodedObservation.equals(lastBroadcast)) {
                if (DBG) Log.d(TAG, "New broadcast message for station " + stationMac + ": " + res.encodedObservation);
                // Stored before parsing, so a string that fails to parse is not parsed again when
                // the same string arrives again.
                mLatestBroadcast.put(stationMac, res.encodedObservation);
                try {
                    JsonObservation ob = EncodedObservationParser.parse(res.encodedObservation, System.currentTimeMillis());

                    mBroadcastHistory.add(stationMac, ob);
                    mBroadcastHistory.trimToLengthKillStart(stationMac, 2);

                    if (lastBroadcast != null) { // only notify on changes after the first broadcast of a station
                        for (ObservationBroadcastListener l : mListeners) {
                            l.onObservationBroadcast(stationMac, ob);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "woops, failed to parse " + res.encodedObservation, e);
                }
            }
        }
    };

    /**
     * Creates the station's TimeoutState on its first message, then refreshes it on this and every
     * later one.
     */
    private void setBroadcastActive(String stationMac) {
        TimeoutState state = mBroadcastActive.get(stationMac);
        if (state == null) {
            state = new TimeoutState(BROADCAST_VALID_INTERVAL);
            mBroadcastActive.put(stationMac, state);
        }
        state.makeValid();
    }

    public interface ObservationBroadcastListener {
        void onObservationBroadcast(String observationMac, JsonObservation observation);
    }

    public void onApplicationCreate(Application app) {
        AppState.getInstance().addForegroundStateListener(mForegroundStateListener);
    }

    /**
     * Field initializers run in declaration order, so mBroadcastListener must stay declared above
     * this field or the receiver would be built with null.
     */
    private final UdpBroadcastReceiver mUdpReceiver = new UdpBroadcastReceiver(65529, mBroadcastListener);

    private final AppState.ForegroundStateListener mForegroundStateListener = new AppState.ForegroundStateListener() {
        @Override
        public void onForegroundState(Application app, boolean foreground) {
            mStationKeyChecker = new StationKeyChecker(app.getApplicationContext());
            if (foreground) {
                mUdpReceiver.start();
            } else {
                mUdpReceiver.stop();

                // After this clear, each station's next broadcast is a first broadcast that
                // updates state but notifies no listener; mBroadcastActive is left as is.
                mBroadcastHistory.clearAll();
                mLatestBroadcast.clear();
            }
        }

    };


}
