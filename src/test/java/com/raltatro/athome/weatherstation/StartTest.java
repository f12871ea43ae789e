/*
 * Checks which screen the app opens at launch: the wizard while no station is stored, and the main
 * screen once one is. Both cases run in a single test method because the app's singletons outlive
 * a test, so the no-station launch has to come before any station is stored.
 */
package com.raltatro.athome.weatherstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.raltatro.athome.weatherstation.wizard.WizardActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** One flow, as the app's singletons outlive a test: first no station, then one. */
    @Test
    public void opensTheWizardWithNoStationAndTheMainScreenWithOne() {
        Activity activity = AppStart.launch(Duration.ofSeconds(4));
        assertEquals(WizardActivity2.class, activity.getClass());
        assertTrue(AppStart.visibleTexts(activity).contains(activity.getString(R.string.wizard_button_connect_your_weather_station)));
        activity.finish();

        // From here the stored station makes launch land on MainActivity2, and its boxes group is
        // expected to be visible with the inside block's name among the texts.
        AppStart.storeStation("0123456789ab", "Home");
        activity = AppStart.launch(Duration.ofSeconds(1));
        assertEquals(MainActivity2.class, activity.getClass());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.boxes_group).getVisibility());
        assertTrue(AppStart.visibleTexts(activity).contains(activity.getString(R.string.inside_name)));
    }
}
