package com.raltatro.athome.weatherstation.wizard;

import static com.raltatro.athome.weatherstation.wizard.WizardTest.ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.SystemClock;
import android.view.View;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.StandIn;
import com.raltatro.athome.weatherstation.stations.StationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class WizardRegisteredTest {

    /**
     * A station the cloud knows keeps its name and place: location and name are skipped. While the
     * cloud cannot be reached the check says so, and it is made again when the wizard comes back.
     */
    @Test
    public void aRegisteredStationSkipsLocationAndName() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        try (StandIn station = new StandIn(StandIn.STATION, "--id", ID, "--key", "0", "--interval", "1")) {
            Activity stopped = WizardTest.discoverAndConfigure(false);
            WizardTest.assertStep(stopped, RegistrationCheckFragment.class);
            assertTrue(AppStart.runUntil(Duration.ofSeconds(20), () -> stopped.findViewById(R.id.error_group).getVisibility() == View.VISIBLE));

            try (StandIn cloud = new StandIn(StandIn.CLOUD)) {
                // The station must be registered in the cloud before the wizard is rebuilt,
                // because the check runs again on restore.
                AppStart.registerInCloud(ID, "Kitchen");
                Activity wizard = WizardTest.restore(stopped);
                assertTrue(AppStart.runUntil(Duration.ofSeconds(20), () -> wizard.findViewById(R.id.result_group).getVisibility() == View.VISIBLE));
                assertEquals(wizard.getString(R.string.wizard_registration_check_result_already_registered), WizardTest.text(wizard, R.id.result_title));
                assertEquals("Kitchen", WizardTest.text(wizard, R.id.name_value));
                // The place shown comes from the cloud's registration, not from the phone.
                assertEquals("Paris", WizardTest.text(wizard, R.id.location_name_value));
                wizard.findViewById(R.id.continue_button).performClick();
                AppStart.idle(Duration.ofSeconds(2));

                assertTrue(AppStart.runUntil(Duration.ofSeconds(30), () -> WizardTest.current(wizard) instanceof EndFragment));
                FragmentManager steps = wizard.getFragmentManager();
                // Every back-stack entry is named after its step's class, so none may name the
                // location or name step.
                for (int i = 0; i < steps.getBackStackEntryCount(); i++) {
                    String step = steps.getBackStackEntryAt(i).getName();
                    assertFalse(step, step.equals(StationLocationFragment.class.getName()) || step.equals(StationNameFragment.class.getName()));
                }
                StationManager sm = StationManager.getInstance(wizard);
                assertEquals(ID, sm.getSelectedStation());
                assertEquals("Kitchen", sm.getSelectedStationName());
                assertNotNull(station.waitForLine("AuthToken", 0));
            }
        }
    }
}
