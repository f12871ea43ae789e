package com.raltatro.athome.weatherstation.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.MainActivity2;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR", shadows = WidgetsTest.WidgetManager.class)
public class WidgetsTest {

    /** Android takes null views, which clear a widget; Robolectric's widget manager does not. */
    @Implements(AppWidgetManager.class)
    public static class WidgetManager extends ShadowAppWidgetManager {
        @Implementation
        @Override
        protected void updateAppWidget(int appWidgetId, RemoteViews views) {
            // A null update is dropped here, so getViewFor keeps returning the widget's last real
            // views.
            if (views != null) super.updateAppWidget(appWidgetId, views);
        }
    }

    /** The three widgets show the station's readings, follow them and open the app. */
    @Test
    public void widgetsShowAndFollowTheReadings() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        AppStart.storeStation("0123456789ab", "Home");
        try (StandIn station = new StandIn(StandIn.STATION, "--id", "0123456789ab", "--key", "abcdefghijklmnop",
                "--interval", "1", "--steady", "--indoor", "21.5,45,1013,800,54", "--outdoor", "5.0,80", "--soil", "10.0,8")) {
            AppStart.launch(Duration.ofSeconds(1));
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AppStart.app()));
            int indoor = widgets.createWidget(WeatherIndoorAppWidgetProvider.class, R.layout.appwidget_indoor);
            int outdoor = widgets.createWidget(WeatherOutdoorAppWidgetProvider.class, R.layout.appwidget_outdoor);
            int soil = widgets.createWidget(WeatherSoilAppWidgetProvider.class, R.layout.appwidget_soil);
            // Creating the widgets makes the app request the update service; the test checks that
            // request and then runs the service itself.
            Intent service = shadowOf(AppStart.app()).getNextStartedService();
            assertEquals(WeatherObservationUpdateService.class.getName(), service.getComponent().getClassName());
            // The service is created and given one start command, with flags 0 and start id 1.
            Robolectric.buildService(WeatherObservationUpdateService.class, service).create().startCommand(0, 1);

            AppStart.runFor(Duration.ofSeconds(2));
            station.command("indoor 23.0,50,1000,1500,90");
            // The new air-quality value 1500 only appears once the changed reading has gone
            // through, so the other fields are read after this wait and are not racing it.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(15), () -> "1500".equals(AppStart.text(widgets.getViewFor(indoor), R.id.air_quality_value))));
            View in = widgets.getViewFor(indoor);
            // The sent 23.0 shows as 22 and the unit as °C under the fr-FR qualifier.
            assertEquals("22", AppStart.text(in, R.id.temperature_value));
            assertEquals("°C", AppStart.text(in, R.id.temperature_unit));
            assertEquals("50", AppStart.text(in, R.id.humidity_value));
            assertEquals("90", AppStart.text(in, R.id.sound_level_value));
            // With this reading, 1500 for air quality gives the medium colour and 90 for sound
            // gives the high colour.
            assertEquals(AppStart.app().getColor(R.color.air_medium_color), color(in, R.id.air_quality));
            assertEquals(AppStart.app().getColor(R.color.sound_high_color), color(in, R.id.sound_level));
            assertEquals("5", AppStart.text(widgets.getViewFor(outdoor), R.id.temperature_value));
            assertEquals("80", AppStart.text(widgets.getViewFor(outdoor), R.id.humidity_value));
            assertEquals("10", AppStart.text(widgets.getViewFor(soil), R.id.temperature_value));
            // A soil reading of 10.0,8 shows the dry label rather than a number.
            assertEquals(AppStart.app().getString(R.string.soil_humidity_dry), AppStart.text(widgets.getViewFor(soil), R.id.humidity_value));

            station.command("indoor 23.0,50,1000,3000,50");
            assertTrue(AppStart.runUntil(Duration.ofSeconds(15), () -> "3000".equals(AppStart.text(widgets.getViewFor(indoor), R.id.air_quality_value))));
            // Raising air quality to 3000 moves its colour to the bad one.
            assertEquals(AppStart.app().getColor(R.color.air_bad_color), color(widgets.getViewFor(indoor), R.id.air_quality));

            // A tap opens the app.
            widgets.getViewFor(indoor).findViewById(R.id.appwidget_indoor).performClick();
            // The click on the widget's root view starts the main screen.
            assertEquals(MainActivity2.class.getName(), shadowOf(AppStart.app()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    static int color(View widget, int id) {
        // Reads the colour of a view whose background is a plain ColorDrawable; any other
        // background fails the cast.
        return ((ColorDrawable) widget.findViewById(id).getBackground()).getColor();
    }
}
