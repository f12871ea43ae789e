/*
 * Drives the sensors wizard against StandIn cloud and station processes. It waits for the sensor
 * list to appear and adds a sensor, which sends the station an AddSensor request. It then removes
 * the first sensor after a confirm dialog and checks the slots saved by StationManager. Last, it
 * runs the CO2 calibration wizard and checks its CO2cal action. slot and name read the wizard's
 * sensor list by child position.
 */
package com.raltatro.athome.weatherstation.stations;

import static com.raltatro.athome.weatherstation.stations.StationSettingsTest.ID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.StandIn;
import com.raltatro.athome.weatherstation.wizard.C02CalibrationFragment;
import com.raltatro.athome.weatherstation.wizard.StationConfigurationFragment;
import com.raltatro.athome.weatherstation.wizard.WizardTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class StationSensorsTest {

    /** The sensors screen finds the station on the network, adds and removes a sensor; then the CO2 calibration. */
    @Test
    public void sensorsAreAddedAndRemovedAndTheCo2SensorCalibrated() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // Both StandIns are closed when the try block ends, even after a failed assertion.
        try (StandIn cloud = new StandIn(StandIn.CLOUD);
             StandIn station = new StandIn(StandIn.STATION, "--id", ID, "--key", "abcdefghijklmnop", "--interval", "1", "--outdoor", "5,80")) {
            AppStart.registerInCloud(ID, "Home");
            AppStart.storeStation(ID, "Home");
            AppStart.launch(Duration.ofSeconds(1));
            // openSettings and openWizard are StationSettingsTest's helpers, both working on the
            // same ID.
            Activity settings = StationSettingsTest.openSettings();

            Activity wizard = StationSettingsTest.openWizard(settings, "station_peripherals");
            // Polls until the wizard shows StationConfigurationFragment and config_group's alpha
            // has reached 1, before the list is read.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(20), () -> WizardTest.current(wizard) instanceof StationConfigurationFragment
                    && wizard.findViewById(R.id.config_group).getAlpha() == 1f));
            // The first slot must start with the sensor_type_th name.
            assertEquals(wizard.getString(R.string.sensor_type_th), name(wizard, 0));

            wizard.findViewById(R.id.add_new_sensor_button).performClick();
            // The station must log this exact JSON body for the add request.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> station.waitForLine("POST /configuration {\"AddSensor\":0}", 0) != null));
            // One more second lets the adding group appear before its visibility is read.
            AppStart.runFor(Duration.ofSeconds(1));
            assertEquals(View.VISIBLE, wizard.findViewById(R.id.adding_group).getVisibility());
            wizard.findViewById(R.id.adding_done_button).performClick();
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> wizard.getString(R.string.wizard_sensor_successfully_added).equals(ShadowToast.getTextOfLatestToast())));
            // After the add, the second slot's view must be visible.
            assertEquals(View.VISIBLE, slot(wizard, 1).getVisibility());

            // A long press removes the first sensor, once confirmed.
            slot(wizard, 0).performLongClick();
            // The long press opens a confirm dialog, and its positive button starts the removal.
            AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> wizard.getString(R.string.wizard_sensor_successfully_removed).equals(ShadowToast.getTextOfLatestToast())));
            // Removing the slot at child index 0 must send DelSensor with 1.
            assertNotNull(station.waitForLine("POST /configuration {\"DelSensor\":1}", 0));

            wizard.findViewById(R.id.continue_button).performClick();
            assertTrue(AppStart.runUntil(Duration.ofSeconds(20), wizard::isFinishing));
            // After adding into the second place and removing the first, the saved slots read {0,
            // 1, 0, 0}: only index 1 is taken.
            assertArrayEquals(new int[] {0, 1, 0, 0}, StationManager.getInstance(wizard).getStationSensorSlots(ID));

            Activity calibration = StationSettingsTest.openWizard(settings, "station_C02_calibration");
            // This wizard shows C02CalibrationFragment only after a tap on continue.
            calibration.findViewById(R.id.continue_button).performClick();
            assertTrue(AppStart.runUntil(Duration.ofSeconds(20), () -> WizardTest.current(calibration) instanceof C02CalibrationFragment));
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> station.waitForLine("POST /action {\"CO2cal\":true}", 0) != null));
            // The progress message must end on the request-success string.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> calibration.getString(R.string.wizard_calibration_request_success)
                    .equals(((TextView) calibration.findViewById(R.id.progress_message)).getText().toString())));
        }
    }

    /** The sensor slots' views, whose ids the screen renumbers 1 to 4. */
    static View slot(Activity wizard, int index) {
        // Returns null past the last child, since ViewGroup.getChildAt does that for an index out
        // of range.
        return ((ViewGroup) wizard.findViewById(R.id.list)).getChildAt(index);
    }

    static String name(Activity wizard, int index) {
        // Reads the name TextView inside the slot view at that child index.
        return ((TextView) slot(wizard, index).findViewById(R.id.name)).getText().toString();
    }
}
