package com.raltatro.athome.weatherstation.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.BaseApplication;
import com.raltatro.athome.weatherstation.StandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** A GCM token that changed since the previous run is given to the cloud, then kept. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GcmTokenTest.PreviousRun.class)
public class GcmTokenTest {

    static StandIn sCloud;

    public static class PreviousRun extends BaseApplication {
        @Override
        public void onCreate() {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("StationManager_GCM_TOKEN", "oldtoken").commit();
            getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE).edit().putString("token", "newtoken").commit();
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startCloud() throws Exception {
        sCloud = new StandIn(StandIn.CLOUD);
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        sCloud.close();
    }

    @Test
    public void aNewTokenReplacesTheOldOne() {
        assertTrue(AppStart.runUntil(Duration.ofSeconds(10),
                () -> sCloud.waitForLine("PUT /_ah/api/weather/v1/remote/oldtoken?newToken=newtoken", 0) != null));
        assertTrue(AppStart.runUntil(Duration.ofSeconds(5), () -> "newtoken".equals(StationManager.getInstance(AppStart.app()).getGcmToken())));
        assertEquals(0, sCloud.countLines("GET /_ah/api/weather/v1/station/"));
    }
}
