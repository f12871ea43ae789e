package com.raltatro.athome.weatherstation.observations.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class UnitsTest {

    @Test
    public void chosenUnitsConvertTheBoxes() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        AppStart.storeStation("0123456789ab", "Home");
        try (StandIn station = new StandIn(StandIn.STATION, "--id", "0123456789ab", "--key", "abcdefghijklmnop",
                "--interval", "1", "--steady", "--indoor", "21.5,45,1013,800,54")) {
            ActivityController<? extends Activity> controller = AppStart.launchController(Duration.ofSeconds(1));
            Activity main = controller.get();
            View inside = main.findViewById(R.id.block_inside);
            AppStart.runFor(Duration.ofSeconds(2));
            station.command("indoor 26.0,45,1013,800,54");
            assertTrue(AppStart.runUntil(Duration.ofSeconds(15), () -> "25".equals(text(inside, R.id.temperature_value))));
            assertEquals("°C", text(inside, R.id.temperature_unit));

            choose(controller, "temperature_display", "fahrenheit");
            choose(controller, "pressure_display", "mmhg");
            // 25 °C is 77 °F
            assertEquals("77", text(inside, R.id.temperature_value));
            assertEquals("°F", text(inside, R.id.temperature_unit));
            View pressure = inside.findViewById(R.id.pressure);
            assertEquals("mmHg", text(pressure, R.id.unit));
            float mmHg = number(text(pressure, R.id.value));

            choose(controller, "pressure_display", "inhg");
            assertEquals("inHg", text(pressure, R.id.unit));
            // The same pressure: 1 inHg is 25.4 mmHg.
            assertEquals(mmHg / 25.4f, number(text(pressure, R.id.value)), 0.1f);
        }
    }

    /** Opens the unit preferences from the main menu and picks a value, as the list's dialog does. */
    private static void choose(ActivityController<? extends Activity> controller, String key, String value) {
        Activity main = controller.get();
        main.findViewById(R.id.menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_unit_preferences));
        controller.pause();
        ActivityController<? extends Activity> prefs = AppStart.start(shadowOf(main).getNextStartedActivity());
        controller.stop();
        PreferenceFragment fragment = (PreferenceFragment) prefs.get().getFragmentManager().findFragmentById(R.id.fragment_unit_preferences);
        ListPreference list = (ListPreference) fragment.findPreference(key);
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
            list.setValue(value);
        }
        prefs.pause();
        controller.restart().resume();
        prefs.stop().destroy();
        AppStart.idle(Duration.ofSeconds(1));
    }

    /** The French screen writes "30,0". */
    static float number(String text) {
        return Float.parseFloat(text.replace(',', '.'));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
