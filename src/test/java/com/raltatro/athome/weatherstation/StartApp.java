package com.raltatro.athome.weatherstation;

import android.app.Activity;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.time.Instant;

/**
 * The README's start command (not part of the test suite): launches the app under Robolectric,
 * prints what the screen shows and writes target/screenshot.png. With -Dstation=ID (12 hex
 * digits) a station is stored and selected first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        String station = System.getProperty("station");
        if (station != null && !station.isEmpty()) {
            AppStart.storeStation(station, "My station");
        }
        Activity activity = AppStart.launch(Duration.ofSeconds(5));
        System.out.println("=== " + activity.getClass().getSimpleName() + " shows:");
        for (String text : AppStart.visibleTexts(activity)) {
            System.out.println("  " + text);
        }
        File png = new File("target/screenshot.png");
        AppStart.screenshot(activity, png);
        System.out.println("=== screenshot: " + png.getAbsolutePath());
    }
}
