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
 * prints what the screen shows and writes target/screenshot.png. The cloud and Google stand-ins
 * serve their APIs. With -Dstation=ID (12 hex digits) a station is registered, stored and selected
 * first, with a day of history in the cloud, and the station stand-in broadcasts for it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        String station = System.getProperty("station");
        boolean withStation = station != null && !station.isEmpty();
        File history = withStation ? AppStart.writeHistory(station, 288, 300, Instant.now().getEpochSecond() - 60) : null;
        StandIn cloud = withStation ? new StandIn(StandIn.CLOUD, "--history", history.getPath()) : new StandIn(StandIn.CLOUD);
        StandIn google = new StandIn(StandIn.GOOGLE);
        StandIn standIn = null;
        if (withStation) {
            AppStart.registerInCloud(station, "Home");
            AppStart.storeStation(station, "Home");
            standIn = new StandIn(StandIn.STATION, "--id", station, "--key", "0", "--interval", "2",
                    "--indoor", "21.5,45,1013,800,54", "--outdoor", "5.0,80", "--soil", "10.0,8",
                    "--cloud", "http://127.0.0.1:8090/");
        }
        Activity activity = AppStart.launch(Duration.ofSeconds(5));
        AppStart.runFor(Duration.ofSeconds(8));
        System.out.println("=== " + activity.getClass().getSimpleName() + " shows:");
        for (String text : AppStart.visibleTexts(activity)) {
            System.out.println("  " + text);
        }
        File png = new File("target/screenshot.png");
        AppStart.screenshot(activity, png);
        System.out.println("=== screenshot: " + png.getAbsolutePath());
        if (standIn != null) standIn.close();
        cloud.close();
        google.close();
    }
}
