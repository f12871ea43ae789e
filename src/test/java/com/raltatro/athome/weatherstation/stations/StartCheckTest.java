/*
 * Checks the station check made at start-up. PreviousRun writes a GCM token and one station row
 * before the application starts, while the cloud is already running with no station registered.
 * The app must ask the cloud for that station, remove it and say so in a dialog. It must then say
 * that no paired station is left and finish the main activity once that dialog is dismissed.
 */
package com.raltatro.athome.weatherstation.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.BaseApplication;
import com.raltatro.athome.weatherstation.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * At its start the app checks its stations with the cloud: the cloud, already running, no longer
 * knows the one station that a previous run stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartCheckTest.PreviousRun.class)
public class StartCheckTest extends CloudBeforeStart {

    /** The app as a previous run left it: a GCM token and one station. */
    public static class PreviousRun extends BaseApplication {
        @Override
        public void onCreate() {
            // Stored and current tokens are equal, so no token update is due and only the station
            // check is exercised.
            seedGcmTokens(this, "token1", "token1");
            ContentValues station = new ContentValues();
            station.put(StationTable.Columns.STATION_ID, StationSettingsTest.ID);
            station.put(StationTable.Columns.STATION_NAME, "Home");
            // The row is written through OpenHelper before super.onCreate, so it is already there
            // when start-up reads the stations.
            OpenHelper.getInstance(this).getWritableDatabase().insert(StationTable.TABLE_NAME, null, station);
            super.onCreate();
        }
    }

    @Test
    public void aStationTheCloudNoLongerKnowsIsRemoved() {
        Activity main = AppStart.launch(Duration.ofSeconds(1));
        // The expected text is built from the app's own string with the name and id, so the check
        // follows the resource.
        String told = main.getString(R.string.station_not_registered_anymore, "Home", StationSettingsTest.ID);
        assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> ShadowAlertDialog.getLatestDialog() != null
                && told.equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString())));
        assertNotNull(sCloud.waitForLine("GET /_ah/api/weather/v1/station/" + StationSettingsTest.ID, 0));
        // By the time the dialog shows, the station is already gone from StationManager.
        assertEquals(0, StationManager.getInstance(main).getStationCount());

        ShadowAlertDialog.getLatestDialog().dismiss();
        // Idling lets the dismissal run and show the next dialog before getLatestDialog reads it.
        AppStart.idle(Duration.ofMillis(100));
        AlertDialog last = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.no_more_paired_station), shadowOf(last).getMessage().toString());
        last.dismiss();
        AppStart.idle(Duration.ofMillis(100));
        // Dismissing the last dialog must leave the main activity finishing.
        assertTrue(main.isFinishing());
    }
}
