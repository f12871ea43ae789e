package com.raltatro.athome.weatherstation.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class AlertRulesTest {

    /**
     * Shared with AlertPushTest, so both tests use the same station id.
     */
    static final String ID = "0123456789ab";

    /** A station's alert rules on the cloud: added, refused, edited, switched off, removed. */
    @Test
    public void rulesAreKeptOnTheCloud() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        try (StandIn cloud = new StandIn(StandIn.CLOUD)) {
            AppStart.registerInCloud(ID, "Home");
            AppStart.storeStation(ID, "Home");
            Activity alerts = open();
            assertEquals("Home", alerts.getActionBar().getTitle().toString());
            ListView rules = (ListView) alerts.findViewById(android.R.id.list);
            // The empty view's alpha reaching 1 is the sign that the first fetch returned no
            // rules; it is checked again after the delete.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> alerts.findViewById(R.id.empty_view).getAlpha() == 1f));

            shadowOf(alerts).clickMenuItem(R.string.menu_add_alert);
            // Comparator index 0 comes out as type max with the field_is_higher wording, as the
            // next assertions show.
            edit(alerts, "Hot", alerts.getString(R.string.field_indoor_temperature), 0);
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> rules.getChildCount() == 1));
            assertEquals("Hot", AppStart.text(rules.getChildAt(0), R.id.alert_name));
            assertEquals(alerts.getString(R.string.field_indoor_temperature) + " " + alerts.getString(R.string.field_is_higher) + " 20°C",
                    AppStart.text(rules.getChildAt(0), R.id.alert_description));
            // The base unit reads one degree above the room: 20 °C shown is 21 on the cloud.
            assertNotNull(cloud.waitForLine("\"name\":\"Hot\",\"field\":\"indoor.temp\",\"type\":\"max\",\"min\":1,\"max\":21", 0));

            // A second rule of the same name is refused: the list keeps what the cloud holds.
            shadowOf(alerts).clickMenuItem(R.string.menu_add_alert);
            // The same name with another field and comparator is refused, so only the name clash
            // can explain the refusal.
            edit(alerts, "Hot", alerts.getString(R.string.field_indoor_noise), 1);
            // Waiting for a third fetch of the rule list gives the refused add time to be answered
            // and the list time to be reloaded before the row count is checked.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> cloud.countLines("GET /v1/stations/" + ID + "/alerts?") >= 3));
            // The pause lets the adapter apply the reloaded list, so a count of 1 is not read too
            // early.
            AppStart.idle(Duration.ofMillis(500));
            assertEquals(1, rules.getChildCount());

            // A click on the row opens the edit dialog filled from that rule; its name field
            // holding "Hot" shows it opened on the right rule.
            rules.performItemClick(rules.getChildAt(0), 0, 0);
            AppStart.idle(Duration.ofMillis(200));
            assertEquals("Hot", ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.input_alert_name)).getText().toString());
            // A null field and a comparator of -1 leave the spinners alone, so only the name
            // changes and the rule stays indoor.temp, max, 21.
            edit(alerts, "Very hot", null, -1);
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> "Very hot".equals(AppStart.text(rules.getChildAt(0), R.id.alert_name))));

            // Switched off, then on again before the list is fetched anew: each request carries the
            // rule's values as the cloud holds them.
            CompoundButton toggle = (CompoundButton) rules.getChildAt(0).findViewById(R.id.alert_toggle);
            toggle.performClick();
            assertNotNull(cloud.waitForLine("\"enabled\":false", 10_000));
            toggle.performClick();
            // Three lines carry "Very hot": the edit, the switch off and the switch on.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> cloud.countLines("\"name\":\"Very hot\"") == 3));
            // All three share field, type, min 1 and max 21, so neither toggle changed the rule's
            // other values.
            assertEquals(3, cloud.countLines("\"name\":\"Very hot\",\"field\":\"indoor.temp\",\"type\":\"max\",\"min\":1,\"max\":21,"));

            // Removed while its edit dialog is open: the dialog still edits the rule it opened on.
            rules.performItemClick(rules.getChildAt(0), 0, 0);
            AppStart.idle(Duration.ofMillis(200));
            // The handle is taken now because the delete confirmation will replace the latest
            // dialog.
            AlertDialog editing = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The long-click listener is called directly; it raises the delete confirmation
            // confirmed below.
            rules.getOnItemLongClickListener().onItemLongClick(rules, rules.getChildAt(0), 0, 0);
            AppStart.idle(Duration.ofMillis(200));
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> alerts.findViewById(R.id.empty_view).getAlpha() == 1f));
            assertTrue(cloud.waitForLine("DELETE /v1/stations/" + ID + "/alerts/", 0) != null);
            editing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> cloud.countLines("\"name\":\"Very hot\"") == 4));

            int lists = cloud.countLines("GET /v1/stations/" + ID + "/alerts?");
            shadowOf(alerts).clickMenuItem(R.string.menu_refresh_alert);
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> cloud.countLines("GET /v1/stations/" + ID + "/alerts?") > lists));
        }
    }

    /** Opens the alerts from the main menu. */
    static Activity open() {
        Activity main = AppStart.launch(Duration.ofSeconds(1));
        // The menu button shows a PopupMenu; its listener is then called with the alerts item, as
        // a tap on that entry would.
        main.findViewById(R.id.menu_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_station_alerts));
        // Only the intent the main activity asked for is started, so the alerts screen is reached
        // the way the app routes it.
        Activity alerts = AppStart.start(shadowOf(main).getNextStartedActivity()).get();
        AppStart.idle(Duration.ofSeconds(1));
        return alerts;
    }

    /** Fills the rule dialog on screen and confirms it; a null field or a negative comparator keeps what it shows. */
    static void edit(Activity alerts, String name, String field, int comparator) {
        // The pause lets the dialog be shown before getLatestDialog picks it up.
        AppStart.idle(Duration.ofMillis(200));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_alert_name)).setText(name);
        if (field != null) {
            Spinner fields = (Spinner) dialog.findViewById(R.id.field_spinner);
            // Items are matched by their shown label, which comes from the French resources here.
            // The loop does not stop at a match, and with no match the selection stays as it was.
            for (int i = 0; i < fields.getCount(); i++) {
                if (field.equals(fields.getItemAtPosition(i))) fields.setSelection(i);
            }
        }
        if (comparator >= 0) ((Spinner) dialog.findViewById(R.id.comparator_spinner)).setSelection(comparator);
        AppStart.idle(Duration.ofMillis(100));
        // Confirming with the positive button is what sends the rule to the cloud; the pauses
        // around it let the click and its request be processed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(Duration.ofMillis(100));
    }
}
