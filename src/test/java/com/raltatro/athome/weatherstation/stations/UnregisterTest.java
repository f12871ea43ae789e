/*
 * Checks removing stations from the settings screen. With no cloud running, unregistering Garden
 * shows the error toast and keeps the station. With the StandIn cloud up, the same button sends a
 * DELETE and removes Garden. Unpairing from Home, the last station, then sends a DELETE that ends
 * with this phone's GCM token and leaves no station. Confirming the final dialog starts
 * MainActivity2 with EXTRA_FINISH set. open and confirm serve each step.
 */
package com.raltatro.athome.weatherstation.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.MainActivity2;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class UnregisterTest {

    /**
     * A second station id, which StationSwitchTest uses as well.
     */
    static final String OTHER = "0123456789ac";

    /**
     * The cloud refuses while it can't be reached; then a station is unregistered and this phone
     * unpaired from the last one, which ends the app.
     */
    @Test
    public void stationsAreUnregisteredAndUnpaired() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        AppStart.storeStation(StationSettingsTest.ID, "Home");
        AppStart.storeStation(OTHER, "Garden");
        Activity main = AppStart.launch(Duration.ofSeconds(1));
        // The unpair request path carries the GCM token, so the token must exist first.
        assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> StationManager.getInstance(main).getGcmToken() != null));

        Activity settings = open(OTHER);
        settings.findViewById(R.id.unregister_station_button).performClick();
        confirm();
        // No cloud is running yet, so the request fails and the generic error toast shows.
        assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> settings.getString(R.string.wizard_an_error_occured_no_args).equals(ShadowToast.getTextOfLatestToast())));
        // A failed unregister leaves the station stored.
        assertTrue(StationManager.getInstance(main).isStationKnown(OTHER));

        try (StandIn cloud = new StandIn(StandIn.CLOUD)) {
            // Both stations are registered now, so the cloud can answer the second try with the
            // same button.
            AppStart.registerInCloud(StationSettingsTest.ID, "Home");
            AppStart.registerInCloud(OTHER, "Garden");
            settings.findViewById(R.id.unregister_station_button).performClick();
            confirm();
            // Polls until the settings screen finishes after the successful unregister.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), settings::isFinishing));
            assertNotNull(cloud.waitForLine("DELETE /_ah/api/weather/v1/station/" + OTHER, 0));
            assertEquals(settings.getString(R.string.station_unregistered), ShadowToast.getTextOfLatestToast());
            assertFalse(StationManager.getInstance(main).isStationKnown(OTHER));

            Activity last = open(StationSettingsTest.ID);
            last.findViewById(R.id.unpair_remote_button).performClick();
            confirm();
            // The token is read after confirming, and the DELETE path must end with it.
            String token = StationManager.getInstance(main).getGcmToken();
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> cloud.waitForLine("DELETE /_ah/api/weather/v1/station/" + StationSettingsTest.ID + "/remote/" + token, 0) != null));
            // One more second lets the removal finish before the station count is read.
            AppStart.runFor(Duration.ofSeconds(1));
            assertEquals(0, StationManager.getInstance(main).getStationCount());
            // No station left: told, then the main screen is asked to finish.
            AlertDialog told = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(told.isShowing());
            told.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppStart.idle(Duration.ofMillis(100));
            // The final confirm starts MainActivity2 with EXTRA_FINISH true rather than finishing
            // the main screen directly.
            Intent finish = shadowOf(last).getNextStartedActivity();
            assertEquals(MainActivity2.class.getName(), finish.getComponent().getClassName());
            assertTrue(finish.getBooleanExtra(MainActivity2.EXTRA_FINISH, false));
        }
    }

    /**
     * Starts the settings screen for any station id, unlike StationSettingsTest.openSettings,
     * which always uses ID.
     */
    static Activity open(String stationId) {
        return AppStart.start(new Intent(AppStart.app(), StationConfigurationActivity.class)
                .putExtra(StationConfigurationPreferenceFragment.EXTRA_STATION_ID, stationId)).get();
    }

    /**
     * Presses the latest dialog's positive button, then idles 100 ms so its callback runs. If no
     * dialog was shown, getButton is called on null and throws NullPointerException.
     */
    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(Duration.ofMillis(100));
    }
}
