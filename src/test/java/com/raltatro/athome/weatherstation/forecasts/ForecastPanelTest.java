package com.raltatro.athome.weatherstation.forecasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class ForecastPanelTest {

    @Test
    public void thePanelShowsSevenDaysForTheStationsPlaceInTheChosenUnit() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        try (StandIn cloud = new StandIn(StandIn.CLOUD)) {
            AppStart.registerInCloud("0123456789ab", "Home");
            AppStart.storeStation("0123456789ab", "Home");
            ActivityController<? extends Activity> controller = AppStart.launchController(Duration.ofSeconds(1));
            ViewGroup days = (ViewGroup) controller.get().findViewById(R.id.scrollcontent);
            // An empty date in the seventh row means the forecast has not been shown yet; the wait
            // allows up to 20 seconds.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(20), () -> !AppStart.text(days.getChildAt(6), R.id.weather_date).isEmpty()));
            // The p parameter carries the station's place as latitude and longitude, with the
            // comma percent-encoded as %2C.
            assertNotNull(cloud.waitForLine("GET /aeris/batch?p=48.8566%2C2.3522", 0));
            assertEquals("Paris", ((TextView) controller.get().findViewById(R.id.weather_town)).getText().toString());

            assertEquals(7, days.getChildCount());
            boolean dry = false, wet = false;
            for (int i = 0; i < 7; i++) {
                View day = days.getChildAt(i);
                assertTrue(degrees(day, R.id.temperature_min) <= degrees(day, R.id.temperature_max));
                boolean shown = day.findViewById(R.id.precipitation_info).getVisibility() == View.VISIBLE;
                dry |= !shown;
                // A day counts as wet only if it shows an amount in inches, the default unit here.
                wet |= shown && "in".equals(AppStart.text(day, R.id.precipitation_unit)) && !AppStart.text(day, R.id.precipitation).isEmpty();
            }
            assertTrue("a dry day hides the precipitation, a wet one shows it", dry && wet);

            // Celsius: the same minimum, converted.
            int fahrenheit = degrees(days.getChildAt(0), R.id.temperature_min);
            AppStart.chooseUnit(controller, "temperature_display", "celsius");
            // The tolerance of 1 allows for rounding; for example 41°F gives (41 - 32) / 1.8 = 5,
            // which matches a Celsius reading of 4, 5 or 6.
            assertEquals((fahrenheit - 32) / 1.8, degrees(days.getChildAt(0), R.id.temperature_min), 1.0);

            // A plain request, as a new connection sends, is answered from what was fetched.
            Activity activity = controller.get();
            // The count taken before the broadcast shows that the broadcast fetched nothing new.
            int fetched = cloud.countLines("GET /aeris/batch?");
            activity.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            AppStart.runFor(Duration.ofSeconds(2));
            assertEquals(fetched, cloud.countLines("GET /aeris/batch?"));

            // The refresh that the alarm and a station switch send asks again for the station's place.
            activity.sendBroadcast(new Intent(activity, RequestForecastUpdateReceiver.class)
                    .putExtra(RequestForecastUpdateReceiver.FORECAST_UPDATE_DIRTY_EXTRA, true));
            // A higher count for the station's place shows that the dirty extra caused a new
            // fetch.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> cloud.countLines("GET /aeris/batch?p=48.8566%2C2.3522") > fetched));
        }
    }

    /**
     * Strips the degree sign and parses the rest as an integer, so "-3°" gives -3; an empty or
     * decimal text throws NumberFormatException.
     */
    static int degrees(View parent, int id) {
        return Integer.parseInt(AppStart.text(parent, id).replace("°", ""));
    }
}
