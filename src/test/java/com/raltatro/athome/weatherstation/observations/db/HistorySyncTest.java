/*
 * Checks paged history download. The StandIn cloud serves a file of 1500 one-minute readings, and
 * the app must store all of them. It asks with plimit=1000, and the second request's to= bound
 * equals the oldest timestamp of the first page. Before launch, the newest reading is inserted as
 * a broadcast row. At the end, the main screen's inside boxes must show values.
 */
package com.raltatro.athome.weatherstation.observations.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.SystemClock;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.StandIn;
import com.raltatro.athome.weatherstation.observations.json.JsonObservation;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistorySyncTest {

    static final String ID = "0123456789ab";

    /**
     * 1500 readings, a minute apart: the first page holds 1000, the next one ends where it did. The
     * newest was also received by broadcast, and the fetched reading takes that row's place.
     */
    @Test
    public void aHistoryLongerThanOnePageIsFetchedPageByPage() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // The newest reading is one minute old, recent enough for the boxes checked at the end.
        long end = Instant.now().getEpochSecond() - 60;
        File history = AppStart.writeHistory(ID, 1500, 60, end);
        List<String> lines = Files.readAllLines(history.toPath());
        // Rebuilds the newest reading from the file's last line. That line holds the station id,
        // one separator character, then the JSON, so the substring skips ID.length() + 1
        // characters.
        ContentValues row = Json2ContentValues.convert(ID, new Gson().fromJson(
                lines.get(lines.size() - 1).substring(ID.length() + 1), JsonObservation.class), null);
        // Flagged as broadcast, this row is left out of storedRows' count.
        row.put("is_broadcast", ObservationsTable.IS_BROADCAST_TRUE);
        OpenHelper.getInstance(AppStart.app()).getWritableDatabase().insert("observations", null, row);
        try (StandIn cloud = new StandIn(StandIn.CLOUD, "--history", history.getPath())) {
            AppStart.registerInCloud(ID, "Home");
            AppStart.storeStation(ID, "Home");
            Activity activity = AppStart.launch(Duration.ofSeconds(1));

            // Polls for up to 30 s of app time until exactly 1500 cloud rows are stored.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(30), () -> storedRows() == 1500));
            assertNotNull(cloud.waitForLine("plimit=1000", 0));
            // With readings at end, end - 60, and so on, the 1000 newest cover end down to end -
            // 999 * 60 = end - 59940. That timestamp must be the bound of the next request.
            assertNotNull(cloud.waitForLine("&to=" + (end - 999 * 60), 0));
            // The newest reading is recent enough for the boxes.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(5), () -> !"-".equals(
                    ((TextView) activity.findViewById(R.id.block_inside).findViewById(R.id.air).findViewById(R.id.value)).getText().toString())));
            // The temperature box must also be filled, not left empty.
            assertFalse(((TextView) activity.findViewById(R.id.block_inside).findViewById(R.id.temperature_value)).getText().toString().isEmpty());
        }
    }

    /**
     * Counts the rows for ID whose is_broadcast is 0; HistoryErrorTest uses it too.
     */
    static long storedRows() {
        return DatabaseUtils.queryNumEntries(OpenHelper.getInstance(AppStart.app()).getReadableDatabase(),
                "observations", "station_id=? AND is_broadcast=0", new String[] {ID});
    }
}
