/*
 * Runs once per process when the app starts: it stores the application context in a static field,
 * then initializes the app-wide singletons so each manager exists before any activity or service
 * asks for one.
 */
package com.raltatro.athome.weatherstation;

import android.app.Application;
import android.content.Context;

import com.raltatro.athome.weatherstation.alerts.AlertManager;
import com.raltatro.athome.weatherstation.observations.broadcast.ObservationBroadcastManager;
import com.raltatro.athome.weatherstation.observations.db.BroadcastDbManager;
import com.raltatro.athome.weatherstation.stations.StationManager;
import com.raltatro.athome.weatherstation.utils.AppState;
import com.hamweather.aeris.communication.AerisEngine;

public class BaseApplication extends Application {

    /**
     * Null until onCreate runs; getAppContext hands it to code with no Context of its own, such as
     * the fake data provider's constructor.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        //
        // Create the global app context from the application
        //
        context = getApplicationContext();

        AerisEngine.initWithKeys(getString(R.string.aeris_client_id), getString(R.string.aeris_client_secret), this);
        AppState.getInstance().onApplicationCreate(this);
        ObservationBroadcastManager.getInstance().onApplicationCreate(this);
        BroadcastDbManager.getInstance(this).start();
        // Force station manager and alert manager instantiation
        StationManager.getInstance(this);
        AlertManager.getInstance(this);
    }

    public static Context getAppContext() {
        return BaseApplication.context;
    }

}
