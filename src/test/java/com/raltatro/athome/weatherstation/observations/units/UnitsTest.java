/*
 * Checks unit conversion on the main screen under a French locale. A StandIn station broadcasts
 * indoor readings, and the test then sets its temperature to 26.0. Temperature and pressure units
 * are switched with AppStart.chooseUnit, and the inside boxes must redraw with converted values
 * and unit labels. The mmHg reading is kept so the inHg one can be compared against it.
 */
package com.raltatro.athome.weatherstation.observations.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.time.Instant;

/**
 * The fr-rFR qualifier makes the screen write decimals with a comma, which number() turns back
 * into a point.
 */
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
            // Replaces the station's indoor readings, which started at 21.5, with a temperature of
            // 26.0.
            station.command("indoor 26.0,45,1013,800,54");
            // Polls for up to 15 s until the box reads 25 while the station reports 26.0.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(15), () -> "25".equals(AppStart.text(inside, R.id.temperature_value))));
            assertEquals("°C", AppStart.text(inside, R.id.temperature_unit));
            // The current unit's category must be the TemperatureUnits singleton itself, checked
            // by identity.
            assertSame(TemperatureUnits.INSTANCE, TemperatureUnits.INSTANCE.getCurrentUnit(main).getCategory());

            AppStart.chooseUnit(controller, "temperature_display", "fahrenheit");
            AppStart.chooseUnit(controller, "pressure_display", "mmhg");
            // 25 °C is 77 °F
            assertEquals("77", AppStart.text(inside, R.id.temperature_value));
            assertEquals("°F", AppStart.text(inside, R.id.temperature_unit));
            View pressure = inside.findViewById(R.id.pressure);
            assertEquals("mmHg", AppStart.text(pressure, R.id.unit));
            // Keeps the shown mmHg value so the inHg reading is checked against it rather than
            // against a fixed number.
            float mmHg = number(AppStart.text(pressure, R.id.value));

            AppStart.chooseUnit(controller, "pressure_display", "inhg");
            assertEquals("inHg", AppStart.text(pressure, R.id.unit));
            // The same pressure: 1 inHg is 25.4 mmHg.
            assertEquals(mmHg / 25.4f, number(AppStart.text(pressure, R.id.value)), 0.1f);
        }
    }

    /** The French screen writes "30,0". */
    static float number(String text) {
        // Only the comma is replaced, so "761,8" becomes 761.8 before parsing.
        return Float.parseFloat(text.replace(',', '.'));
    }
}
