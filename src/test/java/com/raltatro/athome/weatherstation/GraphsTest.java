package com.raltatro.athome.weatherstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidplot.xy.XYPlotZoomPan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GraphsTest {

    @Test
    public void aBoxMorphsIntoTheGraphsWhichChangeSpanPanAndGoBack() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        String id = "0123456789ab";
        try (StandIn cloud = new StandIn(StandIn.CLOUD, "--history",
                AppStart.writeHistory(id, 288, 300, Instant.now().getEpochSecond() - 60).getPath())) {
            AppStart.registerInCloud(id, "Home");
            AppStart.storeStation(id, "Home");
            Activity activity = AppStart.launch(Duration.ofSeconds(1));
            View boxes = activity.findViewById(R.id.boxes_group);
            View graphs = activity.findViewById(R.id.graphs_group);
            TextView air = (TextView) boxes.findViewById(R.id.air).findViewById(R.id.value);
            assertTrue(AppStart.runUntil(Duration.ofSeconds(20), () -> !"-".equals(air.getText().toString())));

            activity.findViewById(R.id.block_inside).performClick();
            SquareMorphView morph = (SquareMorphView) activity.findViewById(R.id.square_morph_view);
            AppStart.idle(Duration.ofSeconds(2));
            // The animator found the morph's progress property and ran it to its end.
            assertEquals(1f, morph.getProgress(), 0f);
            assertEquals(View.GONE, boxes.getVisibility());
            assertEquals(View.VISIBLE, graphs.getVisibility());
            assertEquals(1f, graphs.getAlpha(), 0.01f);

            // The span: the first entry of the spinner is one hour, and it is remembered.
            XYPlotZoomPan plot = (XYPlotZoomPan) activity.findViewById(R.id.inside_temperature_graph);
            ((Spinner) activity.findViewById(R.id.graph_domain_spinner)).setSelection(0);
            AppStart.idle(Duration.ofMillis(500));
            assertEquals(TimeUnit.HOURS.toMillis(1), span(plot), 1000);
            assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("graph_domain_position", -1));

            // A drag to the right shows an earlier hour.
            double right = plot.getDomainRightMax().doubleValue();
            drag(plot, 100, 300);
            assertTrue(plot.getDomainRightMax().doubleValue() < right);

            activity.onBackPressed();
            AppStart.idle(Duration.ofSeconds(2));
            assertEquals(View.VISIBLE, boxes.getVisibility());
            assertEquals(1f, boxes.getAlpha(), 0.01f);
            // The graphs stay laid out, unseen, so the next tap measures where they are.
            assertEquals(View.VISIBLE, graphs.getVisibility());
            assertEquals(0.001f, graphs.getAlpha(), 0.0001f);
        }
    }

    static double span(XYPlotZoomPan plot) {
        return plot.getDomainRightMax().doubleValue() - plot.getDomainLeftMin().doubleValue();
    }

    static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
