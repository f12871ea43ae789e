package com.raltatro.athome.weatherstation.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;

@RunWith(RobolectricTestRunner.class)
public class WizardDiscoveryErrorTest {

    /** A station that broadcasts but never answers its configuration is shown as an error. */
    @Test
    public void aStationThatDoesNotAnswerCannotBePicked() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        try (StandIn cloud = new StandIn(StandIn.CLOUD); DatagramSocket socket = new DatagramSocket()) {
            Activity wizard = AppStart.launch(Duration.ofSeconds(4));
            wizard.findViewById(R.id.button_connect_your_station).performClick();
            AppStart.idle(Duration.ofSeconds(2));
            WizardTest.assertStep(wizard, DiscoveryFragment.class);

            // A broadcast in the station's id/key/ob form, sent as ASCII.
            byte[] broadcast = ("id=" + WizardTest.ID + "&key=0&ob=000000002942DD503200E").getBytes(StandardCharsets.US_ASCII);
            TextView found = (TextView) wizard.findViewById(R.id.station_found_1);
            String error = wizard.getString(R.string.wizard_an_error_occured_no_args);
            // The datagram is sent on each poll, because one sent before the wizard listens would
            // be lost.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(30), () -> {
                send(socket, broadcast);
                return error.equals(found.getText().toString());
            }));
            // An entry in error cannot be clicked to go on.
            assertFalse(found.isClickable());
            assertEquals(View.GONE, wizard.findViewById(R.id.tap_to_continue_group).getVisibility());
            assertEquals(View.VISIBLE, wizard.findViewById(R.id.wizard_looking_for_a_new_raltatro_weather_station_how_to).getVisibility());
        }
    }

    static void send(DatagramSocket socket, byte[] data) {
        try {
            // Each call sends one datagram to loopback port 65530.
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 65530));
        } catch (java.io.IOException e) {
            // Wrapping the IOException lets the polling lambda call this method and still fails
            // the test on a send error.
            throw new AssertionError(e);
        }
    }
}
