package com.raltatro.athome.weatherstation.wizard;

import static com.raltatro.athome.weatherstation.wizard.WizardTest.ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class WizardManualLocationTest {

    /** Without network location the place is searched by name; its elevation comes with it. */
    @Test
    public void aPlaceChosenByNameLocatesTheStation() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        try (StandIn cloud = new StandIn(StandIn.CLOUD);
             StandIn google = new StandIn(StandIn.GOOGLE);
             StandIn station = new StandIn(StandIn.STATION, "--id", ID, "--key", "0", "--interval", "1")) {
            // Wi-Fi stays on, so the Wi-Fi step is skipped.
            Activity wizard = WizardTest.discoverAndConfigure(false);
            assertTrue(AppStart.runUntil(Duration.ofSeconds(20), () -> wizard.findViewById(R.id.result_group).getVisibility() == android.view.View.VISIBLE));
            wizard.findViewById(R.id.continue_button).performClick();
            AppStart.idle(Duration.ofSeconds(2));

            // The result is not asserted here; the next line fails with the step it actually
            // found.
            AppStart.runUntil(Duration.ofSeconds(5), () -> WizardTest.current(wizard) instanceof StationManualLocationFragment);
            WizardTest.assertStep(wizard, StationManualLocationFragment.class);
            ((EditText) wizard.findViewById(R.id.name)).setText("Ly");
            wizard.findViewById(R.id.search_button).performClick();
            ListView list = (ListView) wizard.findViewById(R.id.list);
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
            // The row view is built from the adapter so the item-click listener gets a real view.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> WizardTest.current(wizard) instanceof StationNameFragment));
            AppStart.idle(Duration.ofSeconds(1));
            // The chosen place's name becomes the suggested station name.
            assertEquals("Lyon", ((TextView) wizard.findViewById(R.id.name_edit)).getText().toString());
            wizard.findViewById(R.id.continue_button).performClick();
            assertTrue(AppStart.runUntil(Duration.ofSeconds(30), () -> WizardTest.current(wizard) instanceof EndFragment));
            // The elevation, 173.0, came with the place from the search and is sent with its
            // coordinates.
            assertNotNull(cloud.waitForLine("name=Lyon&latitude=45.764&longitude=4.8357&altitude=173.0&locationName=Lyon", 0));
        }
    }
}
