/*
 * Changes a station's name and location through its settings screen. openSettings starts
 * StationConfigurationActivity for ID, and findPreference reads the preference fragment at
 * android.R.id.content. openWizard clicks a preference and launches the activity it started.
 * StationSensorsTest reuses these three helpers. The name wizard must store the new name and post
 * it to the cloud. The location wizard searches by name through StandIn.GOOGLE and must store the
 * chosen place's name and altitude.
 */
package com.raltatro.athome.weatherstation.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.PlacePreferences;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.StandIn;
import com.raltatro.athome.weatherstation.wizard.StationManualLocationFragment;
import com.raltatro.athome.weatherstation.wizard.StationNameFragment;
import com.raltatro.athome.weatherstation.wizard.WizardTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class StationSettingsTest {

    /**
     * The other station tests share this id, so they all refer to the same station.
     */
    static final String ID = "0123456789ab";

    /** Name and location each open their own short wizard, which updates the cloud and the phone. */
    @Test
    public void theNameAndTheLocationAreChanged() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        try (StandIn cloud = new StandIn(StandIn.CLOUD); StandIn google = new StandIn(StandIn.GOOGLE)) {
            AppStart.registerInCloud(ID, "Home");
            AppStart.storeStation(ID, "Home");
            AppStart.launch(Duration.ofSeconds(1));
            Activity settings = openSettings();
            // Commas are turned into points on both sides, so the match holds whatever decimal
            // separator the locale writes.
            assertEquals("Paris (48,85660° / 2,35220° / 35m)".replace(',', '.'),
                    findPreference(settings, "station_location").getSummary().toString().replace(',', '.'));

            Activity wizard = openWizard(settings, "station_name");
            assertTrue(WizardTest.current(wizard) instanceof StationNameFragment);
            // The name field starts filled with the current name.
            assertEquals("Home", ((EditText) wizard.findViewById(R.id.name_edit)).getText().toString());
            ((EditText) wizard.findViewById(R.id.name_edit)).setText("Kitchen");
            wizard.findViewById(R.id.continue_button).performClick();
            // Polls until the wizard finishes; the stored name and the cloud POST are checked only
            // after that.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(20), wizard::isFinishing));
            assertEquals("Kitchen", StationManager.getInstance(wizard).getStationName(ID));
            assertNotNull(cloud.waitForLine("POST /_ah/api/weather/v1/station/" + ID + "?name=Kitchen", 0));

            // Without network location the place is chosen by name.
            wizard = openWizard(settings, "station_location");
            // wizard is reassigned, so the lambdas below capture this effectively final copy.
            Activity locating = wizard;
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> WizardTest.current(locating) instanceof StationManualLocationFragment));
            ((EditText) wizard.findViewById(R.id.name)).setText("Gre");
            wizard.findViewById(R.id.search_button).performClick();
            ListView list = (ListView) wizard.findViewById(R.id.list);
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
            // performItemClick with a view built for position 0 chooses the only result.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            assertTrue(AppStart.runUntil(Duration.ofSeconds(20), locating::isFinishing));
            PlacePreferences.PlaceLocation place = StationManager.getInstance(wizard).getStationLocation(ID);
            assertEquals("Grenoble", place.getLocationName());
            // The altitude must be 212 within half a metre.
            assertEquals(212, place.getAltitude(), 0.5);
            // The name set by the first wizard must survive the location change.
            assertEquals("Kitchen", StationManager.getInstance(wizard).getStationName(ID));
        }
    }

    /** The station's settings, as the list opens them. */
    static Activity openSettings() {
        // Launches the settings screen with AppStart.start and returns the activity itself.
        return AppStart.start(new Intent(AppStart.app(), StationConfigurationActivity.class)
                .putExtra(StationConfigurationPreferenceFragment.EXTRA_STATION_ID, ID)).get();
    }

    static Preference findPreference(Activity settings, String key) {
        // If no fragment sits at that id the cast passes on null, and the next line throws
        // NullPointerException.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(key);
    }

    /** Taps a setting and starts the wizard it asks for. */
    static Activity openWizard(Activity settings, String key) {
        Preference preference = findPreference(settings, key);
        // The click listener is called directly and must start an activity, so that
        // getNextStartedActivity has an intent to launch.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Activity wizard = AppStart.start(shadowOf(settings).getNextStartedActivity()).get();
        // One second of idling lets the wizard show its first fragment before callers read it.
        AppStart.idle(Duration.ofSeconds(1));
        return wizard;
    }
}
