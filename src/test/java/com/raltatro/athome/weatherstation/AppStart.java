package com.raltatro.athome.weatherstation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.raltatro.athome.weatherstation.stations.StationManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android does (Robolectric creates BaseApplication, then this launches the
 * launcher activity), follows each activity that a finishing one starts, and reads the screen.
 */
public class AppStart {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a station and selects it, as the wizard's last steps do. */
    public static void storeStation(String stationId, String name) {
        StationManager sm = StationManager.getInstance(app());
        sm.addStation(stationId, name, "k3y0f" + stationId, "Paris", 48.8566, 2.3522, 35, "1", "2", "0", "0");
        sm.setSelectedStation(stationId);
    }

    /** Registers a station in the cloud stand-in, as the wizard's registration does. */
    public static void registerInCloud(String stationId, String name) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("raltatro.server") + "station/" + stationId
                + "?name=" + name + "&latitude=48.8566&longitude=2.3522&altitude=35&locationName=Paris&slot0=1&slot1=2&slot2=0&slot3=0").openConnection();
        c.setRequestMethod("POST");
        if (c.getResponseCode() != 200) throw new IOException("registration refused: " + c.getResponseCode());
        c.disconnect();
    }

    /**
     * Writes a history file for the cloud stand-in: count readings of the station, one every
     * step seconds up to the end time, their values drifting over the day.
     */
    public static File writeHistory(String stationId, int count, long stepSeconds, long endSeconds) throws IOException {
        File file = File.createTempFile("history", ".txt");
        file.deleteOnExit();
        try (java.io.PrintWriter out = new java.io.PrintWriter(file, "UTF-8")) {
            for (int i = count - 1; i >= 0; i--) {
                long t = endSeconds - i * stepSeconds;
                double day = Math.sin(2 * Math.PI * (t % 86400) / 86400.0);
                out.println(stationId + String.format(java.util.Locale.ROOT, " {\"timestamp\":%d,\"sensors\":["
                        + "{\"type\":\"indoor\",\"port\":0,\"tempC\":%.1f,\"humidity\":%d,\"pressureMB\":%d,\"co2\":%d,\"noise\":%d},"
                        + "{\"type\":\"outdoor-1\",\"port\":1,\"tempC\":%.1f,\"humidity\":%d,\"signal\":4,\"lowBatt\":false},"
                        + "{\"type\":\"outdoor-2\",\"port\":2,\"soilTempC\":%.1f,\"soilMoisture\":%d,\"signal\":4,\"lowBatt\":false}]}",
                        t, 21 + day, 45 + Math.round(5 * day), 1013 + Math.round(4 * day), 800 + Math.round(300 * day),
                        50 + Math.round(10 * day), 8 + 6 * day, 70 + Math.round(10 * day), 10 + 2 * day, 8 + Math.round(2 * day)));
            }
        }
        return file;
    }

    /** @return the activity in front once the main thread has run for the given time */
    public static Activity launch(Duration run) {
        return launchController(run).get();
    }

    public static ActivityController<? extends Activity> launchController(Duration run) {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<? extends Activity> top = start(intent);
        idle(run);
        Intent next;
        while (top.get().isFinishing() && (next = shadowOf(app()).getNextStartedActivity()) != null) {
            top = start(next);
            idle(run);
        }
        return top;
    }

    /** Builds and shows the activity an intent names. */
    public static ActivityController<? extends Activity> start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main thread in real time until the condition holds; false after the timeout. */
    public static boolean runUntil(Duration timeout, java.util.function.BooleanSupplier condition) {
        long end = System.nanoTime() + timeout.toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            runFor(Duration.ofMillis(100));
        }
        return true;
    }

    /** Lets the given real time pass, running the main thread's work as it arrives. */
    public static void runFor(Duration duration) {
        long end = System.nanoTime() + duration.toNanos();
        while (System.nanoTime() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            idle(Duration.ofMillis(50));
        }
    }

    /** Opens the unit preferences from the main menu and picks a value, as the list's dialog does. */
    public static void chooseUnit(ActivityController<? extends Activity> controller, String key, String value) {
        Activity main = controller.get();
        main.findViewById(R.id.menu_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_unit_preferences));
        controller.pause();
        ActivityController<? extends Activity> prefs = AppStart.start(shadowOf(main).getNextStartedActivity());
        controller.stop();
        PreferenceFragment fragment = (PreferenceFragment) prefs.get().getFragmentManager().findFragmentById(R.id.fragment_unit_preferences);
        ListPreference list = (ListPreference) fragment.findPreference(key);
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
            list.setValue(value);
        }
        prefs.pause();
        controller.restart().resume();
        prefs.stop().destroy();
        AppStart.idle(Duration.ofSeconds(1));
    }

    /** The text of a text view below the parent. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The texts a person sees: shown text views that are not fully transparent. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), 1f, texts);
        return texts;
    }

    private static void collect(View v, float alpha, List<String> texts) {
        alpha *= v.getAlpha();
        if (v.getVisibility() != View.VISIBLE || alpha <= 0.01f) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), alpha, texts);
            }
        }
    }

    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
