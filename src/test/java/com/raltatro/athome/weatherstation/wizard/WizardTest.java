/*
 * Tests the wizard's full path for a new station and holds the helpers the other wizard tests
 * share. With Wi-Fi off and network location on, the path runs through Wi-Fi, discovery, sensors,
 * registration check, location, name and registration. The shadowed geocoder turns the simulated
 * fix into Paris. restore saves the activity's state through a parcel and rebuilds it, as when
 * Android stops an app, and the path goes on in the rebuilt wizard. current and assertStep find
 * the step by the fragment in R.id.root.
 */
package com.raltatro.athome.weatherstation.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.AppStart;
import com.raltatro.athome.weatherstation.MainActivity2;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.StandIn;
import com.raltatro.athome.weatherstation.stations.StationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WizardTest.ParisGeocoder.class)
public class WizardTest {

    /** The device's geocoder, which knows Paris. */
    @Implements(Geocoder.class)
    public static class ParisGeocoder {
        /**
         * Reporting a geocoder lets the app turn a fix into a place name.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Any coordinates give Paris, kept at the asked latitude and longitude, as a one-item
            // list.
            Address paris = new Address(Locale.FRANCE);
            paris.setLocality("Paris");
            paris.setAdminArea("Ile-de-France");
            paris.setCountryName("France");
            paris.setLatitude(latitude);
            paris.setLongitude(longitude);
            return Collections.singletonList(paris);
        }
    }

    /**
     * The 12-hex-digit station id shared by the wizard tests.
     */
    static final String ID = "0123456789ab";

    @Test
    public void aNewStationIsSetUpAlongTheFullPath() throws Exception {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        try (StandIn cloud = new StandIn(StandIn.CLOUD);
             StandIn google = new StandIn(StandIn.GOOGLE);
             StandIn station = new StandIn(StandIn.STATION, "--id", ID, "--key", "0", "--interval", "1", "--outdoor", "5,80")) {
            LocationManager lm = (LocationManager) AppStart.app().getSystemService(Context.LOCATION_SERVICE);
            // With the network provider enabled, the wizard takes the automatic location step
            // rather than the search by name.
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

            ((WifiManager) AppStart.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
            // Passing true follows the Wi-Fi-off branch of discoverAndConfigure.
            Activity wizard = discoverAndConfigure(true);

            assertStep(wizard, RegistrationCheckFragment.class);
            assertTrue(AppStart.runUntil(Duration.ofSeconds(20), () -> wizard.findViewById(R.id.result_group).getVisibility() == View.VISIBLE));
            assertEquals(wizard.getString(R.string.wizard_registration_check_result_not_registered), text(wizard, R.id.result_title));
            wizard.findViewById(R.id.continue_button).performClick();
            AppStart.idle(Duration.ofSeconds(2));

            assertStep(wizard, StationLocationFragment.class);
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            fix.setLatitude(48.8566);
            fix.setLongitude(2.3522);
            fix.setTime(System.currentTimeMillis());
            // The fix is placed in Paris, and the geocoder shadow turns it into the address.
            shadowOf(lm).simulateLocation(fix);
            assertTrue(AppStart.runUntil(Duration.ofSeconds(20), () -> wizard.findViewById(R.id.result_group).getVisibility() == View.VISIBLE));
            // Android stops the app here and later makes the wizard again from its saved state.
            Activity again = restore(wizard);
            // The location is shown as the locality and the country.
            assertEquals("Paris, France", text(again, R.id.location));
            again.findViewById(R.id.use_this_location_button).performClick();
            AppStart.idle(Duration.ofSeconds(2));

            assertStep(again, StationNameFragment.class);
            ((EditText) again.findViewById(R.id.name_edit)).setText("Living room");
            again.findViewById(R.id.continue_button).performClick();
            AppStart.idle(Duration.ofSeconds(2));

            assertStep(again, RegistrationFragment.class);
            // The registration step moves on to the end step by itself once the cloud has
            // answered.
            assertTrue(AppStart.runUntil(Duration.ofSeconds(30), () -> current(again) instanceof EndFragment));
            again.findViewById(R.id.ok_button).performClick();
            AppStart.idle(Duration.ofSeconds(1));

            StationManager sm = StationManager.getInstance(again);
            assertEquals(ID, sm.getSelectedStation());
            assertEquals("Living room", sm.getSelectedStationName());
            assertNotNull(station.waitForLine("AuthToken", 0));
            // The cloud log shows the remote request for this station's id.
            assertNotNull(cloud.waitForLine("POST /_ah/api/weather/v1/station/" + ID + "/remote", 0));
            // The end step's OK starts the main screen.
            assertEquals(MainActivity2.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Saves the wizard's state in a parcel, as Android does for an app it stops, and builds the wizard again from it. */
    static Activity restore(Activity wizard) {
        Bundle state = new Bundle();
        // The state is written through a parcel, so anything that is not parcelable fails here
        // just as it would on a device.
        new Instrumentation().callActivityOnSaveInstanceState(wizard, state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Reading must start from the parcel's beginning.
        parcel.setDataPosition(0);
        Bundle saved = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The class loader lets the wizard's own parcelable types be read back.
        saved.setClassLoader(WizardActivity2.class.getClassLoader());
        // setup(saved) takes the new activity through create to resume with the saved state and
        // the same intent.
        Activity again = Robolectric.buildActivity(WizardActivity2.class, wizard.getIntent()).setup(saved).get();
        AppStart.idle(Duration.ofSeconds(1));
        return again;
    }

    /** From the app's start to the registration check: welcome, discovery, the station's sensors. */
    static Activity discoverAndConfigure(boolean wifiOff) {
        Activity wizard = AppStart.launch(Duration.ofSeconds(4));
        assertEquals(WizardActivity2.class, wizard.getClass());
        // Tapped twice: a button that is no longer enabled takes no tap.
        View connect = wizard.findViewById(R.id.button_connect_your_station);
        connect.performClick();
        // The second tap only lands if the first left the button enabled.
        if (connect.isEnabled()) connect.performClick();
        AppStart.idle(Duration.ofSeconds(2));

        if (wifiOff) {
            assertStep(wizard, EnableWifiFragment.class);
            // The switch turns Wi-Fi on; the phone then joins its network.
            ((Switch) wizard.findViewById(R.id.wifi_switch)).setChecked(true);
            assertTrue(((WifiManager) wizard.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
            // A COMPLETED supplicant state stands for the phone having joined its network after
            // Wi-Fi came on.
            wizard.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
            AppStart.idle(Duration.ofSeconds(2));
        }

        // Discovery: the station stand-in is heard and asked for its configuration.
        assertStep(wizard, DiscoveryFragment.class);
        TextView found = (TextView) wizard.findViewById(R.id.station_found_1);
        // Waits for the first found slot to show and name the station id.
        assertTrue(AppStart.runUntil(Duration.ofSeconds(20), () -> found.getVisibility() == View.VISIBLE && found.getText().toString().contains(ID)));
        found.performClick();
        AppStart.idle(Duration.ofSeconds(2));

        assertStep(wizard, StationConfigurationFragment.class);
        // The step is taken as ready once the configuration group's alpha reaches 1.
        assertTrue(AppStart.runUntil(Duration.ofSeconds(20), () -> wizard.findViewById(R.id.config_group).getAlpha() == 1f));
        wizard.findViewById(R.id.continue_button).performClick();
        AppStart.idle(Duration.ofSeconds(2));
        return wizard;
    }

    public static Fragment current(Activity wizard) {
        // Null when no fragment is in R.id.root, which makes assertStep throw instead of failing
        // an assertion.
        return wizard.getFragmentManager().findFragmentById(R.id.root);
    }

    static void assertStep(Activity wizard, Class<?> step) {
        assertEquals(step, current(wizard).getClass());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
