/*
 * Background service that watches the selected station and pushes its observations to every
 * registered widget. Widget providers register in the static sDataUpdatedListeners map by widget
 * id. On creation the service broadcasts a link request to every widget of this package, so those
 * ids register again. It then builds an ObservationsDataProvider for the selected station and
 * forwards each data change, and each start command, to all listeners. Any change in the station
 * preferences rebuilds the provider.
 */
package com.raltatro.athome.weatherstation.widgets;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.raltatro.athome.weatherstation.IDataProvider;
import com.raltatro.athome.weatherstation.observations.appapi.ObservationsDataProvider;
import com.raltatro.athome.weatherstation.stations.StationManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class WeatherObservationUpdateService extends Service implements IDataProvider.DataChangedListener {

    private static final String TAG = "WeatherObservationUpdateService";
    private static final boolean DBG = false;

    private ObservationsDataProvider mObservationDataProvider;

    // listeners by widget id, will be used to send update data
    private static HashMap<Integer, DataUpdatedListener> sDataUpdatedListeners = new HashMap<>();

    private SharedPreferences mStationPrefs;
    /**
     * Rebuilds the provider on a change to any key, not only the station selection.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    initObservationDataProvider();
                }
            };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Listens to the station manager's default preferences, so changing the station switches
        // the provider.
        mStationPrefs = PreferenceManager.getDefaultSharedPreferences(
                StationManager.getInstance(this).getContext());
        mStationPrefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

        // Ask every widget of this package to link itself to the service
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // Only providers of this package are linked. Each existing widget id gets its own targeted
        // broadcast, which reaches that provider's onReceive.
        for (AppWidgetProviderInfo widgetInfo : manager.getInstalledProviders()) {
            if (!widgetInfo.provider.getPackageName().equals(getPackageName())) {
                continue;
            }
            int[] appWidgetIds = manager.getAppWidgetIds(widgetInfo.provider);
            for (int appWidgetId : appWidgetIds) {
                Intent intent =
                        new Intent(WeatherAppWidgetProvider.ACTION_LINK_WIDGET);
                intent.setClassName(this, widgetInfo.provider.getClassName());
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                sendBroadcast(intent);
            }
        }

        // Runs last, so a station that is already valid starts loading once the link broadcasts
        // have been sent.
        initObservationDataProvider();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Before the first provider exists, such as with no valid station, a start only leaves the
        // service running.
        if (mObservationDataProvider != null) {
            updateListeners(mObservationDataProvider);
        }

        // The system may recreate the service after killing it, and onCreate then links the
        // widgets again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mStationPrefs.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        // Clears registrations from every widget type, because the map is static and shared.
        sDataUpdatedListeners.clear();
        if (mObservationDataProvider != null) {
            mObservationDataProvider.removeDataChangedListener(this);
            mObservationDataProvider.stop();
        }
    }

    @Override
    public void onDataChanged(IDataProvider observations) {
        updateListeners(observations);
    }

    private void initObservationDataProvider() {
        String stationId = StationManager.getInstance(this).getSelectedStation();
        // With an invalid station id the old provider, if any, keeps running unchanged.
        if (StationManager.isStationIdValid(stationId)) {
            if (mObservationDataProvider != null) {
                mObservationDataProvider.removeDataChangedListener(this);
                mObservationDataProvider.stop();
            }

            // Loads observations from 24 hours before now.
            mObservationDataProvider = new ObservationsDataProvider(this, null, stationId, getFromTime());
            if (mObservationDataProvider != null) {
                mObservationDataProvider.addDataChangedListener(this);
                mObservationDataProvider.start();
            }
        }
    }

    private void updateListeners(IDataProvider observations) {
        // Each listener gets the service's current provider instead of the argument, so widgets
        // always read the live provider.
        for (int appWidgetId : sDataUpdatedListeners.keySet()) {
            DataUpdatedListener listener = sDataUpdatedListeners.get(appWidgetId);
            if (listener != null) {
                listener.onDataUpdated(this, appWidgetId, mObservationDataProvider);
            }
        }
    }

    private long getFromTime() {
        long currentTime = System.currentTimeMillis();
        // For example at 1,000,000,000 ms the start is 1,000,000,000 - 86,400,000 = 913,600,000
        // ms.
        long dayTime = TimeUnit.HOURS.toMillis(24);
        return currentTime - dayTime;
    }

    /**
     * Starts the service if it's not already running
     * @param context
     */
    protected static void startObservationUpdating(Context context) {
        // startService does not create a second instance, and a repeated call only triggers
        // onStartCommand again.
        context.startService(new Intent(context, WeatherObservationUpdateService.class));
    }

    protected static void addDataUpdatedListener(int appWidgetId, DataUpdatedListener listener) {
        sDataUpdatedListeners.put(appWidgetId, listener);
    }

    protected static void removeDataUpdatedListener(int appWidgetId) {
        sDataUpdatedListeners.remove(appWidgetId);
    }

    /**
     * Formats the current wall-clock time with no zero-padded hour, for example "9:05:07".
     */
    protected static String getTimeString() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("H:mm:ss");
        return sdf.format(calendar.getTime());
    }

    /**
     * Implemented by the widget providers and called with the widget id the data is for.
     */
    protected interface DataUpdatedListener {
        void onDataUpdated(Context context, int appWidgetId, IDataProvider observations);
    }

}
