package com.raltatro.athome.weatherstation.stations;

import android.content.Context;
import android.preference.PreferenceManager;

import com.raltatro.athome.weatherstation.StandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * For tests of what the app does as it starts: the cloud stand-in runs before the application is
 * created, and a previous run's GCM tokens are seeded.
 */
public abstract class CloudBeforeStart {

    static StandIn sCloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        sCloud = new StandIn(StandIn.CLOUD);
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        sCloud.close();
    }

    /** The token the app stored in a previous run, and the one GCM's stand-in now hands out. */
    static void seedGcmTokens(Context app, String stored, String current) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("StationManager_GCM_TOKEN", stored).commit();
        app.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE).edit().putString("token", current).commit();
    }
}
