/*
 * Checks that an error answer from the cloud to the history request is shown to the user as a
 * toast and that no fetched rows are written. Unlike HistorySyncTest, the StandIn cloud gets no
 * --history file.
 */
package com.raltatro.athome.weatherstation.observations.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class HistoryErrorTest {

    /** The cloud's error answer is shown as a toast, and nothing is stored. */
    @Test
    public void anErrorAnswerIsToldToTheUser() throws Exception {
        // Robolectric's SystemClock is set to wall-clock time so the app's clock agrees with
        // Instant.now().
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        try (StandIn cloud = new StandIn(StandIn.CLOUD)) {
            AppStart.registerInCloud("0123456789ab", "Home");
            AppStart.storeStation("0123456789ab", "Home");
            AppStart.launch(Duration.ofSeconds(1));
            assertTrue(AppStart.runUntil(Duration.ofSeconds(20), () -> ShadowToast.getTextOfLatestToast() != null));
            // The toast text must match this exact message naming the station id.
            assertEquals("No data available for 0123456789ab", ShadowToast.getTextOfLatestToast());
            // storedRows counts only this station's rows with is_broadcast 0, so zero means
            // nothing came from the cloud.
            assertEquals(0, HistorySyncTest.storedRows());
        }
    }
}
