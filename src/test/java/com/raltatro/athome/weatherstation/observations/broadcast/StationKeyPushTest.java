/*
 * Checks that the app sends a stored station key to a station that broadcasts a short key. StandIn
 * processes play the cloud and two stations, and AppStart drives the app. The neighbour station is
 * known only to the cloud and runs alone first. Only then does the stored station start, so any
 * push it gets comes from the phone's own record.
 */
package com.raltatro.athome.weatherstation.observations.broadcast;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StationKeyPushTest {

    /**
     * A station broadcasting a key of 12 characters or fewer gets the stored key over HTTPS; one
     * that is not stored here gets none, though the cloud knows it.
     */
    @Test
    public void theStoredKeyIsSentToAStationWithAShortKey() throws Exception {
        AppStart.storeStation("0123456789ab", "Home");
        try (StandIn cloud = new StandIn(StandIn.CLOUD)) {
            AppStart.registerInCloud("0123456789ac", "Neighbour");
            AppStart.launch(Duration.ofSeconds(1));
            // The neighbour is registered in the cloud but never stored on the phone. After six
            // seconds of one-second broadcasts, its log must hold no AuthToken line.
            try (StandIn other = new StandIn(StandIn.STATION, "--id", "0123456789ac", "--key", "123456789012", "--interval", "1")) {
                AppStart.runFor(Duration.ofSeconds(6));
                assertNull(other.waitForLine("AuthToken", 0));
            }
            try (StandIn station = new StandIn(StandIn.STATION, "--id", "0123456789ab", "--key", "123456789012", "--interval", "1")) {
                // Polls for up to 15 s of app time until the station logs any AuthToken line.
                AppStart.runUntil(Duration.ofSeconds(15), () -> station.waitForLine("AuthToken", 0) != null);
                // The JSON body must match exactly and carry the key stored for this station, not
                // the 12-character key it broadcasts.
                assertNotNull(station.waitForLine("POST /configuration {\"AuthToken\":\"k3k1b7045127155zx\"}", 0));
            }
        }
    }
}
