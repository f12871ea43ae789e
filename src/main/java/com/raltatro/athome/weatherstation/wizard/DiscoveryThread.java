/*
 * Finds weather stations on the local network and keeps a live list of them for the wizard's
 * listeners. The thread's run loop receives UDP packets and records each new sender IP. A Wi-Fi
 * scan receiver adds access points with the station SSID, keyed by BSSID. Both paths refresh the
 * last-seen time of entries already known. Each new broadcast entry has its configuration fetched
 * over HTTPS through HttpsUtils; the reply arrives in update(), supplies the station ID and starts
 * a server lookup of its registration, while a Handler runs the periodic scans and the pruning of
 * stale entries.
 */
package com.raltatro.athome.weatherstation.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.raltatro.athome.weatherstation.stations.StationManager;
import com.raltatro.athome.weatherstation.utils.HttpsUtils;
import com.raltatro.athome.weatherstation.utils.StationSensorConfig;
import com.raltatro.athome.weatherstation.utils.WifiUtils;
import com.raltatro.retrofit.SessionService;
import com.raltatro.retrofit.obj.Station;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Singleton thread that finds stations in two ways. It listens for UDP broadcasts on
 * DISCOVERY_PORT, and while access-point scanning is on it also looks for Wi-Fi scan results with
 * SSID "RaltatroWeather". Stations are keyed by address: the sender IP for broadcasts, the BSSID for
 * AP mode.
 */
public class DiscoveryThread extends Thread implements Observer {
    protected final static String TAG = "DiscoveryThread";
    private static final boolean DBG = false;

    /**
     * The receive socket binds to this port on all interfaces, so only packets sent to this port
     * reach the loop.
     */
    protected final static int DISCOVERY_PORT = 65530;

    private final Context mApplicationContext;
    private final WifiManager mWifiManager;
    private final Handler mHandler;
    private WifiManager.MulticastLock mMulticastLock;
    private DatagramSocket mSocket;
    /**
     * Volatile because abort() and getInstance write it from other threads while the run loop
     * reads it; the loop rechecks it at least once per socket timeout.
     */
    private volatile boolean mAbort = false;
    /**
     * Gates both scan-result handling and the rescheduling of scans. It is off by default, so the
     * one scan posted by the constructor finds nothing until setAccessPointScanning(true).
     */
    private boolean mAccessPointScanning = false;

    private Set<Listener> mListeners;
    HttpsUtils mHttpsUtils;

    /**
     * Used here only to parse configuration replies into StationSensorConfig.
     */
    private final Gson mGson = new GsonBuilder().serializeNulls().create();

    // Written by this thread and by the handler's thread, so iterations see a stable copy.
    private List<DiscoveredStation> mFoundStations = new CopyOnWriteArrayList<DiscoveredStation>();

    /**
     * Inner class so that queryConfiguration can reach the outer HttpsUtils, context and
     * listeners. The address is fixed at creation and serves as the lookup key; the last-seen time
     * starts at creation and drives pruning.
     */
    public class DiscoveredStation {
        private final boolean mAPmode;
        private final String mAddress;
        private String mID;
        /**
         * Counts every call to queryConfiguration, the first request included.
         */
        private int mGetConfigTrials = 0;
        private boolean mQueryConfigurationError = false;
        private Station mRegistrationData = null;
        private long mLastBroadcastTime;

        DiscoveredStation(boolean AP, String address) {
            mAPmode = AP;
            mAddress = address;
            mLastBroadcastTime = System.currentTimeMillis();
        }

        public boolean isAPmode() {
            return mAPmode;
        }

        public String getAddress() {
            return mAddress;
        }

        public void setId(String id) {
            mID = id;
        }

        public String getId() {
            return mID;
        }

        /**
         * AP-mode entries are always valid. A broadcast entry becomes valid only once a non-empty
         * ID has arrived and no query error has been flagged.
         */
        public boolean isValid() {
            if (mAPmode) {
                return true;
            }

            return !(mQueryConfigurationError || mID == null || mID.isEmpty());
        }

        public boolean hasQueryError() {
            return mQueryConfigurationError;
        }

        public void setQueryError() {
            mQueryConfigurationError = true;
        }

        public void setRegistrationData(Station registrationData) {
            mRegistrationData = registrationData;
        }

        public Station getRegistrationData() {
            return mRegistrationData;
        }

        public long getLastBroadcastTime() {
            return mLastBroadcastTime;
        }

        public void updateLastBroadcastTime() {
            mLastBroadcastTime = System.currentTimeMillis();
        }

        /**
         * Called once on discovery and again by update() after each failed request. With a limit
         * of 20, the 21st call stops retrying: it flags the error and notifies listeners instead
         * of sending a request. The reply arrives asynchronously in update() and is matched by URL
         * host.
         */
        public void queryConfiguration() {
            mGetConfigTrials += 1;
            if (mGetConfigTrials > NUMBER_OF_TRIALS_TO_GET_STATION_ID) {
                mQueryConfigurationError = true;
                notifyUpdateToAllListeners();
            } else {
                mHttpsUtils.getConfiguration("https://" + mAddress, mApplicationContext);
            }
        }
    }

    public interface Listener {
        public void onUpdate();

        public void onError(int requestId, String errorMsg, Exception ex);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Returns a snapshot copy, so callers can iterate or modify it without touching the internal
     * list.
     */
    public List<DiscoveredStation> getFoundStations() {
        return new ArrayList<DiscoveredStation>(mFoundStations);
    }

    /**
     * Replaces the singleton with a new, started thread when none exists or the previous one has
     * left run() after an abort or socket error; otherwise it reuses the existing one. Clearing
     * mAbort cancels a pending abort while the old loop is still running.
     */
    public static DiscoveryThread getInstance(Context applicationContext) {
        if ((sDiscoveryThread == null) || (!sDiscoveryThread.isAlive())) {
            sDiscoveryThread = new DiscoveryThread(applicationContext);
            sDiscoveryThread.start();
        }
        sDiscoveryThread.mAbort = false;
        return sDiscoveryThread;
    }

    /**
     * Runs on the caller's thread, so the Handler, and with it the scan and pruning runnables, use
     * that thread's Looper. It posts one immediate scan and the first pruning pass; run() removes
     * the receiver, observer and pruning when it exits.
     */
    private DiscoveryThread(Context applicationContext) {
        mApplicationContext = applicationContext;

        WifiManager wifi = (WifiManager) mApplicationContext.getSystemService(Context.WIFI_SERVICE);
        mMulticastLock = wifi.createMulticastLock("RaltatroWeather:DiscoveryThread");

        mListeners = new CopyOnWriteArraySet<Listener>();

        mHttpsUtils = new HttpsUtils();
        mHttpsUtils.addObserver(this);

        mApplicationContext.registerReceiver(mWifiManagerReceiver, new IntentFilter(WifiManager
                .SCAN_RESULTS_AVAILABLE_ACTION));
        mWifiManager = (WifiManager) mApplicationContext.getSystemService(Context.WIFI_SERVICE);

        mHandler = new Handler();
        mHandler.post(mScanRunnable);
        mHandler.postDelayed(mStationGarbageCollectionRunnable, INACTIVITY_CHECK_PERIOD_MS);
    }

    /**
     * Passed to listeners as the requestId of onError.
     */
    protected final static int ERROR_ROOT = 100;
    protected final static int ERROR_SOCKET_IO = 101;
    protected final static int ERROR_GET_STATION = 102;

    @Override
    public void run() {
        // The multicast lock lets the Wi-Fi stack deliver broadcast packets to this socket;
        // finally releases it.
        mMulticastLock.acquire();
        try {
            // If binding fails, for example because the port is taken, the IOException path ends
            // the thread and reports ERROR_SOCKET_IO.
            mSocket = new DatagramSocket(DISCOVERY_PORT, InetAddress.getByName("0.0.0.0"));
            mSocket.setBroadcast(true);
            // The timeout makes receive() return every second, so the loop sees mAbort without
            // waiting for a packet.
            mSocket.setSoTimeout(SOCKECT_READ_TIME_OUT_MS);

            // One buffer is reused for every packet; only the sender address is read, never the
            // payload.
            byte[] recvBuf = new byte[15000];
            DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);

            while (!mAbort) {
                try {
                    mSocket.receive(packet);
                    String address = packet.getAddress().getHostAddress();
                    // A new sender IP gets an entry and a configuration query. A known one only
                    // refreshes its last-seen time, which keeps pruning from removing it.
                    DiscoveredStation foundDevice = getStationFromSetIfItExists(address);
                    if (foundDevice == null) {
                        DiscoveredStation discoveredStation = new DiscoveredStation(false,
                                address);
                        mFoundStations.add(discoveredStation);
                        discoveredStation.queryConfiguration();
                        notifyUpdateToAllListeners();
                    } else {
                        foundDevice.updateLastBroadcastTime();
                    }
                } catch (SocketTimeoutException ex) {
                }
            }

        } catch (IOException ex) {
            notifyErrorToAllListeners(ERROR_SOCKET_IO, null, ex);
        } finally {
            if (mMulticastLock != null && mMulticastLock.isHeld()) {
                mMulticastLock.release();
            }
            if (mSocket != null) {
                mSocket.close();
            }
            if (mHttpsUtils != null) {
                mHttpsUtils.deleteObserver(this);
            }
            if (mHandler != null) {
                mHandler.removeCallbacks(mStationGarbageCollectionRunnable);
            }
            // getInstance makes a new thread, which registers its own receiver.
            mApplicationContext.unregisterReceiver(mWifiManagerReceiver);
        }
    }

    /**
     * Linear search by address, matching IPs and BSSIDs alike because both kinds share one list.
     */
    private DiscoveredStation getStationFromSetIfItExists(final String searchedItemAddress) {
        for (DiscoveredStation item : mFoundStations) {
            if (item.getAddress().equals(searchedItemAddress)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Listeners are called on whichever thread made the change, which may be this discovery thread
     * or the Handler's thread.
     */
    private void notifyUpdateToAllListeners() {
        for (Listener l : mListeners) {
            l.onUpdate();
        }
    }

    private void notifyErrorToAllListeners(int requestId, String errorMsg, Exception ex) {
        for (Listener l : mListeners) {
            l.onError(requestId, errorMsg, ex);
        }
    }

    /**
     * Only sets the flag. The receive loop exits within about one socket timeout, and the scan
     * receiver ignores results from then on.
     */
    public void abort() {
        mAbort = true;
    }

    /**
     * Removing before posting keeps a single scan chain. Turning scanning off drops the pending
     * scan, and the receiver stops rescheduling.
     */
    public void setAccessPointScanning(boolean active) {
        if (mAccessPointScanning != active) {
            mAccessPointScanning = active;
            if (mAccessPointScanning) {
                mHandler.removeCallbacks(mScanRunnable);
                mHandler.post(mScanRunnable);
            } else {
                mHandler.removeCallbacks(mScanRunnable);
            }
        }
    }

    /**
     * Only GET_CONFIG replies are handled. A reply with a valid ID stores it and starts the
     * registration lookup. A reply with an invalid ID marks the entry as failed. A reply carrying
     * only an exception retries, and queryConfiguration gives up after the trial limit.
     */
    @Override
    public void update(Observable observable, Object data) {
        Message msg = (Message) data;
        switch (msg.what) {
        case HttpsUtils.GET_CONFIG:
            HttpsUtils.Response response = (HttpsUtils.Response) msg.obj;
            if (response.getReply() != null) {
                // JSON parser
                StationSensorConfig config = mGson.fromJson(response.getReply(),
                        StationSensorConfig.class);
                String address = response.getURL().getHost();
                String id = config.ID;
                if (StationManager.isStationIdValid(id)) {
                    updateStationID(address, id);
                } else {
                    DiscoveredStation d = getStationFromSetIfItExists(address);
                    if (d != null) {
                        d.setQueryError();
                    }
                    notifyUpdateToAllListeners();
                }
            } else if (response.getException() != null) {
                String address = response.getURL().getHost();
                DiscoveredStation d = getStationFromSetIfItExists(address);
                if (d != null) {
                    // retry
                    d.queryConfiguration();
                }
            }
        }
    }

    /**
     * Updates every entry with this address; run() adds an address only after checking it is
     * absent, so this is normally one entry.
     */
    private void updateStationID(String address, String id) {
        for (DiscoveredStation s : mFoundStations) {
            if (address.equals(s.getAddress())) {
                updateStationID(s, id);
            }
        }
    }

    /**
     * Also used for AP-mode entries, whose ID comes straight from the scan result.
     */
    private void updateStationID(DiscoveredStation s, String id) {
        s.setId(id);
        notifyUpdateToAllListeners();
        getStationRegistration(id);
    }

    /**
     * Asynchronous Retrofit call; the callback runs after this method returns.
     */
    private void getStationRegistration(String id) {
        Callback<Station> getStationCallback = new Callback<Station>() {
            @Override
            public void failure(RetrofitError error) {
                String reason = null;
                // Errors without an HTTP response, such as network failures, leave the reason
                // null.
                if (error != null && error.getResponse() != null) {
                    reason = error.getResponse().getReason();
                }
                notifyErrorToAllListeners(ERROR_GET_STATION, reason, null);
            }

            @Override
            public void success(Station result, Response response) {
                updateRegistrationData(result);
            }
        };
        sSessionService.getStation(id, getStationCallback);
    }

    private void updateRegistrationData(Station registrationData) {
        for (DiscoveredStation s : mFoundStations) {
            // Only a result with its station ID set is applied, and only to entries holding that
            // same ID.
            if (registrationData.isStationIdSet() && registrationData.stationId.equals(s.getId())) {
                s.setRegistrationData(registrationData);
                notifyUpdateToAllListeners();
            }
        }
    }

    protected final static int INACTIVITY_CHECK_PERIOD_MS = 5000;
    /**
     * 3 × 5000 = 15000 ms. An entry last seen at t=0 is removed at the first check after t=15 s,
     * so it lingers up to about 20 s.
     */
    protected final static int DELAY_OF_INACTIVITY_BEFORE_STATION_IS_REMOVED_IN_MS = INACTIVITY_CHECK_PERIOD_MS * 3;
    Runnable mStationGarbageCollectionRunnable = new Runnable() {
        @Override
        public void run() {
            Iterator<DiscoveredStation> i = mFoundStations.iterator();
            boolean updated = false;
            while (i.hasNext()) {
                DiscoveredStation s = i.next();
                if (System.currentTimeMillis() - s.mLastBroadcastTime > DELAY_OF_INACTIVITY_BEFORE_STATION_IS_REMOVED_IN_MS) {
                    // CopyOnWriteArrayList iterators work on a snapshot, so removing during
                    // iteration throws no ConcurrentModificationException.
                    mFoundStations.remove(s);
                    updated = true;
                }
            }
            if (updated) {
                notifyUpdateToAllListeners();
            }
            // The pass reschedules itself, and the chain stops only when run() removes it in
            // finally.
            mHandler.postDelayed(mStationGarbageCollectionRunnable, INACTIVITY_CHECK_PERIOD_MS);
        }
    };

    /**
     * Registered without a handler, so Android delivers it on the application's main thread.
     */
    final BroadcastReceiver mWifiManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (mAbort) {
                return;
            }
            if (mAccessPointScanning) {
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                    if (mWifiManager.isWifiEnabled()) {
                        List<ScanResult> scanResultList = mWifiManager.getScanResults();
                        for (ScanResult sr : scanResultList) {
                            // New AP entries get their ID from the scan result at once, with no
                            // HTTPS configuration query.
                            if (WizardActivity2.WEATHER_STATION_AP_SSID.equals(sr.SSID)) {
                                DiscoveredStation foundDevice = getStationFromSetIfItExists(sr.BSSID);
                                if (foundDevice == null) {
                                    DiscoveredStation discoveredStation = new DiscoveredStation(true,
                                            sr.BSSID); // true if AP mode
                                    mFoundStations.add(discoveredStation);
                                    updateStationID(discoveredStation, WifiUtils.getStationIDfromScanResult(sr));
                                    notifyUpdateToAllListeners();
                                } else {
                                    foundDevice.updateLastBroadcastTime();
                                }
                            }
                        }
                    }
                    if (!mAbort && mAccessPointScanning) {
                        // The next scan is scheduled 2 s after results arrive, so scans keep
                        // chaining while scanning stays on.
                        mHandler.postDelayed(mScanRunnable, 2000);
                    }
                }
            }
        }
    };

    private final Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (mWifiManager != null) {
                // The return value is ignored; results come back through mWifiManagerReceiver.
                mWifiManager.startScan();
            }
        }
    };

    private static DiscoveryThread sDiscoveryThread = null;

    private static final String FORCED_DISCOVERY_STATION_ID = "00037F000C6A";
    private static final boolean FORCED_DISCOVERY = false;
    /**
     * Maximum number of configuration requests per broadcast station before it is marked as
     * failed.
     */
    private static final int NUMBER_OF_TRIALS_TO_GET_STATION_ID = 20;
    protected final static int SOCKECT_READ_TIME_OUT_MS = 1000;

    /**
     * Static, so every instance shares one adapter pointed at WizardActivity2.RALTATRO_SERVER.
     */
    private static final RestAdapter sRestAdapter = new RestAdapter.Builder()
            .setEndpoint(WizardActivity2.RALTATRO_SERVER).build();
    private static final SessionService sSessionService = sRestAdapter
            .create(SessionService.class);
}
