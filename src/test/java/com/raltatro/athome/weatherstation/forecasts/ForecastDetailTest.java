package com.raltatro.athome.weatherstation.forecasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForecastDetailTest {

    @Test
    public void aTappedDayShowsItsFourSlotsAndASwipeTheNextDay() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        try (StandIn cloud = new StandIn(StandIn.CLOUD)) {
            AppStart.registerInCloud("0123456789ab", "Home");
            AppStart.storeStation("0123456789ab", "Home");
            Activity activity = AppStart.launch(Duration.ofSeconds(1));
            ViewGroup days = (ViewGroup) activity.findViewById(R.id.scrollcontent);
            // A clickable third row means the forecast has loaded; the wait allows up to 20
            // seconds.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(20), () -> days.getChildAt(2).isClickable()));

            // The row's date is read before the tap so the detail's heading can be compared with
            // it.
            String tapped = AppStart.text(days.getChildAt(2), R.id.weather_date);
            days.getChildAt(2).performClick();
            AppStart.idle(Duration.ofSeconds(2));
            assertEquals(View.GONE, activity.findViewById(R.id.boxes_group).getVisibility());
            View detail = ((ViewGroup) activity.findViewById(R.id.weather_detail_animator)).getChildAt(0);
            String day = AppStart.text(detail, R.id.weather_today);
            assertFalse(day.isEmpty());
            assertEquals("the tapped day's detail", tapped, day);
            // Each slot must carry one of these four labels; their order is not checked.
            List<String> slots = Arrays.asList(activity.getString(R.string.night), activity.getString(R.string.morning),
                    activity.getString(R.string.afternoon), activity.getString(R.string.evening));
            for (int id : new int[] {R.id.forecast_details_item1, R.id.forecast_details_item2, R.id.forecast_details_item3, R.id.forecast_details_item4}) {
                View slot = detail.findViewById(id);
                assertTrue(slots.contains(AppStart.text(slot, R.id.weather_date)));
                // A slot's maximum temperature ends with the degree sign and has no unit letter
                // after it.
                assertTrue(AppStart.text(slot, R.id.temperature_max).endsWith("°"));
            }

            swipeUp(activity.findViewById(R.id.weather_detail_animator));
            AppStart.idle(Duration.ofSeconds(1));
            View next = ((ViewGroup) activity.findViewById(R.id.weather_detail_animator)).getChildAt(0);
            // The test only requires that the heading changed, not which day now shows.
            assertNotEquals(day, AppStart.text(next, R.id.weather_today));

            activity.onBackPressed();
            AppStart.idle(Duration.ofSeconds(2));
            // After back the detail is gone and the boxes group is visible again.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.boxes_group).getVisibility());
        }
    }

    /**
     * Sends DOWN, five MOVEs and UP 60 ms apart in total, down the middle of the view. For a
     * height of 1000 it goes from y 800 through 660, 520, 380 and 240 to 100, at t+10 to t+50,
     * then UP at 100 at t+60.
     */
    static void swipeUp(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, from = view.getHeight() * 0.8f, to = view.getHeight() * 0.1f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, to, 0));
    }
}
