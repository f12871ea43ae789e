/*
 * Checks switching stations from the main menu. Home is registered in the cloud with a 12-reading
 * history. Garden is added only on the phone with a Lyon location and selected, so the forecast
 * request first carries Lyon's coordinates and the air box shows "-". Picking Home in the popup
 * must select it, fill the air box, request the forecast for Paris's coordinates and show Paris as
 * the town.
 */
package com.raltatro.athome.weatherstation.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class StationSwitchTest {

    /** The main menu lists the stations; picking one shows its readings and its place's forecast. */
    @Test
    public void theMainMenuSwitchesTheStation() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        String home = StationSettingsTest.ID;
        try (StandIn cloud = new StandIn(StandIn.CLOUD, "--history",
                AppStart.writeHistory(home, 12, 300, Instant.now().getEpochSecond() - 60).getPath())) {
            AppStart.registerInCloud(home, "Home");
            AppStart.storeStation(home, "Home");
            // Garden is added directly through StationManager with Lyon's coordinates and
            // altitude, and is never registered in the cloud.
            StationManager.getInstance(AppStart.app()).addStation(UnregisterTest.OTHER, "Garden", "k3y0f0123456789ac",
                    "Lyon", 45.764, 4.8357, 173, "1", "0", "0", "0");
            StationManager.getInstance(AppStart.app()).setSelectedStation(UnregisterTest.OTHER);
            Activity main = AppStart.launch(Duration.ofSeconds(1));
            TextView air = (TextView) main.findViewById(R.id.block_inside).findViewById(R.id.air).findViewById(R.id.value);
            // The query joins latitude and longitude with an encoded comma, %2C, using the values
            // stored for Garden.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> cloud.waitForLine("GET /aeris/batch?p=45.764%2C4.8357", 0) != null));
            // Garden has no history in the cloud, so the air box keeps "-".
            assertEquals("-", air.getText().toString());

            main.findViewById(R.id.menu_button).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            MenuItem homeItem = null;
            // Finds Home's item while asserting that Garden's is checked. homeItem stays null if
            // no item is titled Home.
            for (int i = 0; i < menu.getMenu().size(); i++) {
                MenuItem item = menu.getMenu().getItem(i);
                if ("Home".equals(item.getTitle().toString())) homeItem = item;
                if ("Garden".equals(item.getTitle().toString())) assertTrue(item.isChecked());
            }
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(homeItem);

            // The selection is saved as soon as the item is clicked, before any idling.
            assertEquals(home, StationManager.getInstance(main).getSelectedStation());
            assertTrue(AppStart.runUntil(Duration.ofSeconds(20), () -> !"-".equals(air.getText().toString())));
            // The forecast request for Home carries 48.8566 and 2.3522.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> cloud.waitForLine("GET /aeris/batch?p=48.8566%2C2.3522", 0) != null));
            assertEquals("Paris", ((TextView) main.findViewById(R.id.weather_town)).getText().toString());
        }
    }
}
