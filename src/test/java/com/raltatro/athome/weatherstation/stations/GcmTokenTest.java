/*
 * Checks the GCM token refresh at start-up. PreviousRun seeds a stored token and a different
 * current one before the application's own onCreate runs. The app must send the cloud a PUT that
 * replaces the old token with the new one and then keep the new one. It must make no station GET
 * meanwhile.
 */
package com.raltatro.athome.weatherstation.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** A GCM token that changed since the previous run is given to the cloud, then kept. */
@RunWith(RobolectricTestRunner.class)
@Config(application = GcmTokenTest.PreviousRun.class)
public class GcmTokenTest extends CloudBeforeStart {

    public static class PreviousRun extends BaseApplication {
        @Override
        public void onCreate() {
            // Seeding must come before super.onCreate so start-up already sees both tokens.
            seedGcmTokens(this, "oldtoken", "newtoken");
            super.onCreate();
        }
    }

    @Test
    public void aNewTokenReplacesTheOldOne() {
        assertTrue(AppStart.runUntil(Duration.ofSeconds(10),
                () -> sCloud.waitForLine("PUT /_ah/api/weather/v1/remote/oldtoken?newToken=newtoken", 0) != null));
        assertTrue(AppStart.runUntil(Duration.ofSeconds(5), () -> "newtoken".equals(StationManager.getInstance(AppStart.app()).getGcmToken())));
        // countLines returning 0 shows that no station was fetched during the token update.
        assertEquals(0, sCloud.countLines("GET /_ah/api/weather/v1/station/"));
    }
}
