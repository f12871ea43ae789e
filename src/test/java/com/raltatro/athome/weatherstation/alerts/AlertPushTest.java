package com.raltatro.athome.weatherstation.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.stations.StationManager;
import com.raltatro.gcm.GcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertPushTest {

    static final String ID = AlertRulesTest.ID;
    static final String OTHER = "0123456789ac";

    /**
     * Pushes become one notification for the station; its click opens the alerts received, newest
     * first, which are cleared once confirmed; dismissing it marks them read.
     */
    @Test
    public void pushedAlertsAreNotifiedAndListed() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        AppStart.storeStation(OTHER, "Garden");
        AppStart.storeStation(ID, "Home");
        ActivityController<? extends Activity> main = AppStart.launchController(Duration.ofSeconds(1));
        Application app = AppStart.app();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        push(app, "0123456789ab0123456789a1", "Hot", "indoor.temp", "26", Instant.now().getEpochSecond() - 120);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertTrue(shadowOf(shown.get(0)).getContentTitle().toString().startsWith(app.getString(R.string.field_indoor_temperature)));
        // Its last value in the test's unit, as the alerts received show it: 26 °C is stored as 25 °C
        // (the indoor temperature's offset), which is 77°F.
        assertTrue(shadowOf(shown.get(0)).getContentText().toString().contains(" 77°F "));

        push(app, "0123456789ab0123456789a2", "Noisy", "indoor.noise", "80", Instant.now().getEpochSecond() - 60);
        shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(app.getString(R.string.several_notifications_title, 2), shadowOf(shown.get(0)).getContentText().toString());
        assertEquals(2, unread(app));

        // Its click goes through NotificationIntentReceiver to the main screen, then to the second page.
        deliver(app, shadowOf(shown.get(0).contentIntent).getSavedIntent());
        AppStart.idle(Duration.ofMillis(200));
        main.newIntent(shadowOf(app).getNextStartedActivity());
        Activity alerts = AppStart.start(shadowOf(main.get()).getNextStartedActivity()).get();
        AppStart.idle(Duration.ofSeconds(1));
        assertEquals(1, ((ViewPager) alerts.findViewById(R.id.alerts_and_notifs_pager)).getCurrentItem());
        // With two stations the action bar chooses the station.
        ActionBar bar = alerts.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        assertEquals(1, bar.getSelectedNavigationIndex());
        ListView received = null;
        for (Fragment page : ((FragmentActivity) alerts).getSupportFragmentManager().getFragments()) {
            if (page instanceof AlertsNotificationsFragment) received = ((AlertsNotificationsFragment) page).getListView();
        }
        assertEquals(2, received.getChildCount());
        // Newest first, each described by its rule.
        assertTrue(firstLine(received, 0).startsWith(app.getString(R.string.field_indoor_noise)));
        assertTrue(firstLine(received, 1).startsWith(app.getString(R.string.field_indoor_temperature)));

        // Dismissing the notification marks the station's alerts read.
        deliver(app, shadowOf(shown.get(0).deleteIntent).getSavedIntent());
        AppStart.idle(Duration.ofMillis(200));
        assertEquals(0, unread(app));

        shadowOf(alerts).clickMenuItem(R.string.menu_clear_alert);
        AppStart.idle(Duration.ofMillis(200));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(Duration.ofMillis(500));
        assertEquals(0, received.getAdapter().getCount());

        bar.setSelectedNavigationItem(0);
        AppStart.idle(Duration.ofMillis(200));
        assertEquals(OTHER, StationManager.getInstance(app).getSelectedStation());
    }

    static int unread(Application app) {
        try (Cursor c = AlertManager.getInstance(app).getUnreadAlertByStation(ID)) {
            return c.getCount();
        }
    }

    /** A GCM message as Play Services delivers it: the broadcast, then the service it wakes. */
    static void push(Application app, String alertId, String name, String field, String lastVal, long time) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("stationId", ID).putExtra("alertId", alertId).putExtra("alertName", name)
                .putExtra("field", field).putExtra("type", "max").putExtra("max", "25")
                .putExtra("lastVal", lastVal).putExtra("lastValTimestamp", String.valueOf(time));
        app.sendBroadcast(push);
        AppStart.idle(Duration.ofMillis(100));
        Intent wakeful = shadowOf(AppStart.app()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), wakeful.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, wakeful).create().handleIntent();
    }

    /**
     * Sends a notification's broadcast to the receivers the package manager resolves for it, as
     * Android does: Robolectric's own dispatch leaves out the data part of manifest filters.
     */
    static void deliver(Application app, Intent intent) throws Exception {
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
    }

    static String firstLine(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.alert_name)).getText().toString();
    }
}
