/*
 * Drives the setup wizard for a station in access-point mode. Fake Wi-Fi state is built first: a
 * saved office network and a scan holding both the station's network and HomeNet. The wizard finds
 * the station, sends it HomeNet and a password, then switches back home. Network changes are
 * completed by connect, which sets the connection info and then sends the broadcast Android would.
 * The test passes once the station is heard on the home network and the wizard reaches the
 * configuration step.
 */
package com.raltatro.athome.weatherstation.wizard;

import static com.raltatro.athome.weatherstation.wizard.WizardTest.ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WizardApTest {

    /**
     * A station in access-point mode: the phone joins its network, gives it the home network and
     * its password, goes back home and waits for the station's broadcast there.
     */
    @Test
    public void aStationInAccessPointModeGetsTheHomeNetwork() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        Context app = AppStart.app();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The phone has saved another network, out of range: the home network is picked from the scan.
        WifiConfiguration office = new WifiConfiguration();
        // Android stores SSIDs in quotes; ssid() strips them again.
        office.SSID = "\"OfficeNet\"";
        // addNetwork returns the new network id, which connect uses to simulate joining the office
        // network.
        connect(app, wifi.addNetwork(office));
        // The station's own open network, at -40 dBm on 2437 MHz, is listed next to HomeNet, a
        // WPA2 network at -50 dBm on 2412 MHz.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance(WizardActivity2.WEATHER_STATION_AP_SSID, "01:23:45:67:89:ab", "[ESS]", -40, 2437),
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));

        try (StandIn cloud = new StandIn(StandIn.CLOUD);
             StandIn station = new StandIn(StandIn.STATION, "--id", ID, "--key", "0", "--interval", "1", "--ap")) {
            Activity wizard = AppStart.launch(Duration.ofSeconds(4));
            wizard.findViewById(R.id.button_connect_your_station).performClick();
            AppStart.idle(Duration.ofSeconds(2));

            // The scan shows the station's own network.
            TextView found = (TextView) wizard.findViewById(R.id.station_found_1);
            // The scan-results broadcast is sent again on every poll, so the wizard rereads the
            // scan until the station shows with its id.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(20), () -> {
                app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                return found.getText().toString().contains(ID);
            }));
            found.performClick();
            AppStart.idle(Duration.ofSeconds(2));

            // Picking the station leads to the step that asks for the home network's password.
            WizardTest.assertStep(wizard, SendApCredentialsFragment.class);
            ((EditText) wizard.findViewById(R.id.ap_password)).setText("secret");
            wizard.findViewById(R.id.send_button).performClick();
            AppStart.idle(Duration.ofMillis(500));
            // After sending, the wizard enables the station's network; connect completes the join
            // and returns its SSID.
            assertEquals(WizardActivity2.WEATHER_STATION_AP_SSID, connect(app, shadowOf(wifi).getLastEnabledNetwork().first));

            assertTrue(AppStart.runUntil(Duration.ofSeconds(20), () -> station.waitForLine("POST /wifi", 0) != null));
            // The request body carries the SSID picked from the scan and the password typed above.
            assertNotNull(station.waitForLine("POST /wifi {\"ssid\":\"HomeNet\",\"wifikey\":\"secret\"}", 0));
            // The wizard then enables HomeNet again, and connect rejoins it on the next line.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(10), () -> "HomeNet".equals(ssid(wifi, shadowOf(wifi).getLastEnabledNetwork().first))));
            connect(app, shadowOf(wifi).getLastEnabledNetwork().first);

            // Reaching the configuration step shows the station's broadcast was heard on the home
            // network.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(30), () -> WizardTest.current(wizard) instanceof StationConfigurationFragment));
        }
    }

    /** The phone joins the configured network of that id, as Android does, and says so. */
    static String connect(Context app, int networkId) {
        // The connection info is set before the broadcast, so receivers that ask the WifiManager
        // see the new network.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        String ssid = ssid(wifi, networkId);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifi).setConnectionInfo(info);
        // The network info reports Wi-Fi as connected and available.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network).putExtra(WifiManager.EXTRA_WIFI_INFO, info));
        return ssid;
    }

    /**
     * Returns the unquoted SSID of the configured network with that id, or null when no configured
     * network has it.
     */
    static String ssid(WifiManager wifi, int networkId) {
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            if (c.networkId == networkId) return c.SSID.replace("\"", "");
        }
        return null;
    }
}
