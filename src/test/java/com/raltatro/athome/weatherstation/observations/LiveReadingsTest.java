package com.raltatro.athome.weatherstation.observations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class LiveReadingsTest {

    @Test
    public void theBoxesShowTheStationsReadingsAndFollowThem() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        AppStart.storeStation("0123456789ab", "Home");
        // Readings come every second and keep their values until a command changes them.
        try (StandIn station = new StandIn(StandIn.STATION, "--id", "0123456789ab", "--key", "abcdefghijklmnop",
                "--interval", "1", "--steady", "--indoor", "21.5,45,1013,800,54", "--outdoor", "5.0,80", "--soil", "10.0,8")) {
            Activity activity = AppStart.launch(Duration.ofSeconds(1));
            View inside = activity.findViewById(R.id.block_inside);
            View air = inside.findViewById(R.id.air);
            View sound = inside.findViewById(R.id.sound);

            // The first broadcast of a station is only remembered; the next reading is shown.
            AppStart.runFor(Duration.ofSeconds(2));
            station.command("indoor 23.0,50,1000,1500,90");
            // Waiting for 1500 ppm shows that the new indoor reading has reached the boxes; the
            // other values are read after that.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(15), () -> "1500".equals(AppStart.text(air, R.id.value))));
            // The base unit reads one degree above the room.
            assertEquals("22", AppStart.text(inside, R.id.temperature_value));
            assertEquals("50", AppStart.text(inside.findViewById(R.id.humidity), R.id.value));
            assertEquals("90", AppStart.text(sound, R.id.value));
            // With the indoor reading of 1500 ppm the air box is yellow, and with 90 dB the sound
            // box is red.
            assertEquals(R.drawable.background_yellow, background(air));
            assertEquals(R.drawable.background_red, background(sound));
            assertEquals("5", AppStart.text(activity.findViewById(R.id.block_outside), R.id.temperature_value));
            assertEquals("80", AppStart.text(activity.findViewById(R.id.block_outside).findViewById(R.id.humidity), R.id.value));
            assertEquals("10", AppStart.text(activity.findViewById(R.id.block_soil), R.id.temperature_value));
            // The soil moisture sent is 8, which the box shows as the dry label rather than a
            // number.
            assertEquals(activity.getString(R.string.soil_humidity_dry),
                    AppStart.text(activity.findViewById(R.id.block_soil).findViewById(R.id.humidity), R.id.value));

            station.command("indoor 23.0,50,1000,3000,50");
            assertTrue(AppStart.runUntil(Duration.ofSeconds(15), () -> "3000".equals(AppStart.text(air, R.id.value))));
            // Raising the air to 3000 ppm turns its box red, and lowering the sound to 50 dB turns
            // its box green.
            assertEquals(R.drawable.background_red, background(air));
            assertEquals(R.drawable.background_green, background(sound));
        }
    }

    static int background(View leaf) {
        // Returns the resource id the background drawable was created from, so it can be compared
        // with R.drawable values.
        return shadowOf(leaf.findViewById(R.id.background).getBackground()).getCreatedFromResId();
    }
}
