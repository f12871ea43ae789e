/*
 * Walks the station list screen. Two stations are stored, and the list is opened from the main
 * screen's popup menu. The test checks the rows, selects a station with a long press, opens a
 * station's settings with a tap, and starts the add-station wizard. row() finds a row by the name
 * it shows, so the checks don't depend on row order.
 */
package com.raltatro.athome.weatherstation.stations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.wizard.WizardActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StationListTest {

    @Test
    public void theListShowsTheStationsSelectsOpensAndAdds() {
        AppStart.storeStation("0123456789ab", "Home");
        AppStart.storeStation("0123456789ac", "Garden");
        Activity main = AppStart.launch(Duration.ofSeconds(1));
        main.findViewById(R.id.menu_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the menu item. The activity this starts is
        // taken from the shadow and launched with AppStart.start.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_station_configuration));
        Activity list = AppStart.start(shadowOf(main).getNextStartedActivity()).get();

        ListView stations = (ListView) list.findViewById(android.R.id.list);
        assertEquals("Your stations", ((TextView) list.findViewById(R.id.station_title)).getText().toString());
        // getChildCount counts the rows laid out, so both stations must be on screen.
        assertEquals(2, stations.getChildCount());
        View home = row(stations, "Home");
        assertEquals("0123456789ab", AppStart.text(home, R.id.station_id));
        assertEquals("Paris", AppStart.text(home, R.id.station_location));
        assertEquals(View.GONE, row(stations, "Home").findViewById(R.id.station_selected).getVisibility());
        // Before any choice, Garden, the station stored last, carries the selected mark and Home
        // does not.
        assertEquals(View.VISIBLE, row(stations, "Garden").findViewById(R.id.station_selected).getVisibility());

        // A long press selects.
        int position = stations.indexOfChild(home);
        // The long-press listener is called with Home's own child position and an id of 0. It
        // opens a popup whose select item is then chosen.
        stations.getOnItemLongClickListener().onItemLongClick(stations, home, position, 0);
        PopupMenu select = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(select).getOnMenuItemClickListener().onMenuItemClick(select.getMenu().findItem(R.id.station_select));
        // Idling lets the selection be saved and the list redraw before the mark is read.
        AppStart.idle(Duration.ofMillis(100));
        assertEquals("0123456789ab", StationManager.getInstance(list).getSelectedStation());
        // The row is looked up again after idling, and its mark must now be visible.
        assertEquals(View.VISIBLE, row(stations, "Home").findViewById(R.id.station_selected).getVisibility());

        // A tap opens the station's settings.
        home = row(stations, "Garden");
        // A tap on Garden's row must start StationConfigurationActivity with Garden's id as the
        // extra.
        stations.performItemClick(home, stations.indexOfChild(home), 0);
        Intent settings = shadowOf(list).getNextStartedActivity();
        assertEquals(StationConfigurationActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("0123456789ac", settings.getStringExtra(StationConfigurationPreferenceFragment.EXTRA_STATION_ID));

        list.findViewById(R.id.addButton).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(WizardActivity2.class.getName(), add.getComponent().getClassName());
        // The add button starts the wizard with EXTRA_SKIP_WELCOME_SCREEN set to true.
        assertTrue(add.getBooleanExtra(WizardActivity2.EXTRA_SKIP_WELCOME_SCREEN, false));
    }

    /**
     * Compares each laid-out row's station_name text. It throws AssertionError naming the row when
     * none matches, so a missing station fails the test clearly.
     */
    static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(AppStart.text(list.getChildAt(i), R.id.station_name))) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }
}
