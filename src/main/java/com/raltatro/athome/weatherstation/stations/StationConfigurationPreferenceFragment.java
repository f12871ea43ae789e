/*
 * Shows and edits the settings of one weather station. The station comes from the launching
 * intent's extra or, if that extra is absent, from the station manager's selected station.
 * onCreate loads the preference entries and makes the name, location, peripherals and CO2
 * calibration entries each open WizardActivity2 in a single-purpose mode for that station.
 * onResume re-reads the name and location from StationManager, so edits made in the wizard appear
 * on return. onCreateView adds two buttons that, after a confirmation, show a non-cancelable
 * progress dialog and ask the server either to unpair this device or to unregister the station.
 * Both server callbacks share the one progress-dialog field, dismiss it on either outcome, and on
 * success remove the station locally and close the screen.
 */
package com.raltatro.athome.weatherstation.stations;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.raltatro.athome.weatherstation.MainActivity2;
import com.raltatro.athome.weatherstation.PlacePreferences;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.wizard.WizardActivity2;
import com.raltatro.retrofit.SessionService;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StationConfigurationPreferenceFragment extends PreferenceFragment {
    private static final String TAG = "StationConfigurationPreferenceFragment";
    
    /**
     * Intent extra read in onCreate; when the launching intent lacks it, the fragment falls back
     * to the currently selected station.
     */
    public static final String EXTRA_STATION_ID = "EXTRA_STATION_ID";
    
    /**
     * Set once in onCreate and then passed to every wizard intent and every server call, so all
     * actions on this screen target the same station.
     */
    String mStationId;

    /**
     * Static, so one adapter and one service are built at class load and shared by every instance
     * of this fragment. With Retrofit 1 on Android, Callback methods run on the main thread, which
     * is why the callbacks below touch dialogs and toasts directly.
     */
    private static final RestAdapter sRestAdapter = new RestAdapter.Builder().
            setEndpoint(WizardActivity2.RALTATRO_SERVER).
            build();
    private static final SessionService sSessionService = sRestAdapter.create(SessionService.class);

    /**
     * Looked up by key in onCreate; each key must exist in preference_station_configuration, since
     * the setSummary and listener calls that follow use these fields without a null check.
     */
    Preference mStationNamePref;
    Preference mStationIdPref;
    Preference mStationLocationPref;
    Preference mStationPeripheralsPref;
    Preference mStationC02CalibrationPref;
    /**
     * Shared by the unpair and unregister flows. Each confirmation replaces it with a new dialog,
     * and whichever callback finishes dismisses the current one.
     */
    private ProgressDialog mUnregisteringProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the hosting activity's intent, which is available here because onCreate runs after
        // the fragment is attached.
        mStationId = getActivity().getIntent().getStringExtra(EXTRA_STATION_ID);
        if (mStationId == null) {
            mStationId = StationManager.getInstance(getActivity()).getSelectedStation();
            Log.d(TAG, "onCreate() no stationId in intent, fallback to selected station: " +  mStationId);
        } else Log.d(TAG, "onCreate() stationId =" +  mStationId);
        // Must come before the findPreference calls, which only search the hierarchy loaded here.
        this.addPreferencesFromResource(R.xml.preference_station_configuration);
        mStationNamePref = findPreference("station_name");
        mStationIdPref = findPreference("station_id");
        mStationLocationPref = findPreference("station_location");
        mStationPeripheralsPref = findPreference("station_peripherals");
        mStationC02CalibrationPref = findPreference("station_C02_calibration");
        // The ID entry is display-only: its listener below just logs and returns true, so a click
        // does nothing else.
        mStationIdPref.setSummary(mStationId);
        mStationNamePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.d(TAG, "onPreferenceClick mStationName");
                // Each wizard launch sends one mode flag plus the station ID, so the wizard works
                // on only that aspect of this station.
                Intent intent = new Intent(getActivity(), WizardActivity2.class);
                intent.putExtra(WizardActivity2.EXTRA_NAME_ONLY, true);
                intent.putExtra(WizardActivity2.EXTRA_STATION_ID, mStationId);
                startActivity(intent);
                // Returning true tells the preference framework that the click has been handled.
                return true;
            }
        });
        mStationIdPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.d(TAG, "onPreferenceClick mStationId");
                return true;
            }
        });
        
        mStationLocationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.d(TAG, "onPreferenceClick mStationLocationPref");
                Intent intent = new Intent(getActivity(), WizardActivity2.class);
                intent.putExtra(WizardActivity2.EXTRA_LOCATION_ONLY, true);
                intent.putExtra(WizardActivity2.EXTRA_STATION_ID, mStationId);
                startActivity(intent);
                return true;
            }
        });
        
        mStationPeripheralsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.d(TAG, "onPreferenceClick mStationPeripherals");
                Intent intent = new Intent(getActivity(), WizardActivity2.class);
                intent.putExtra(WizardActivity2.EXTRA_CONFIGURATION_ONLY, true);
                intent.putExtra(WizardActivity2.EXTRA_STATION_ID, mStationId);
                startActivity(intent);
                return true;
            }
        });

        mStationC02CalibrationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.d(TAG, "onPreferenceClick mStationC02CalibrationPref");
                Intent intent = new Intent(getActivity(), WizardActivity2.class);
                intent.putExtra(WizardActivity2.EXTRA_CO2_CALIBRATION, true);
                intent.putExtra(WizardActivity2.EXTRA_STATION_ID, mStationId);
                startActivity(intent);
                return true;
            }
        });
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.configuration_list_layout, null);
        
        Button unpairRemoteButton = (Button)v.findViewById(R.id.unpair_remote_button);
        // Button wording follows isTablet(); the same check picks the confirmation title and the
        // success toast in unpairRemote.
        if (isTablet()) unpairRemoteButton.setText(R.string.menu_station_unpair_tablet);
        else unpairRemoteButton.setText(R.string.menu_station_unpair_phone);
        unpairRemoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name and token are read at click time, so they reflect the current
                // StationManager state. They are final so the dialog listener and unpairRemote's
                // callback can capture them.
                final String stationName = StationManager.getInstance(getActivity()).getStationName(mStationId);
                final String GCMtoken = StationManager.getInstance(getActivity()).getGcmToken();
                // A missing token ends the flow with an error dialog; no confirmation is shown and
                // no request is sent.
                if (GCMtoken == null) {
                    new AlertDialog.Builder(getActivity()).setMessage("Error: GMC token not in preferences!").create().show();
                } else {
                    new AlertDialog.Builder(getActivity())
                    .setTitle(isTablet()?R.string.menu_station_unpair_tablet:R.string.menu_station_unpair_phone)
                    .setMessage(getString(R.string.station_unpair_confirmation, stationName))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Indeterminate and non-cancelable, so the user cannot leave the
                            // dialog until a callback in unpairRemote dismisses it.
                            mUnregisteringProgressDialog = new ProgressDialog(getActivity());
                            mUnregisteringProgressDialog.setMessage(getString(R.string.station_unpairing, stationName));
                            mUnregisteringProgressDialog.setIndeterminate(true);
                            mUnregisteringProgressDialog.setCancelable(false);
                            mUnregisteringProgressDialog.show();
                            // Returns at once; the result arrives later in the callback built
                            // inside unpairRemote.
                            unpairRemote(mStationId, stationName, GCMtoken);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
                }
            }
        });
        
        v.findViewById(R.id.unregister_station_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same confirmation and progress pattern as the unpair button, but this request
                // needs no token.
                final String stationName = StationManager.getInstance(getActivity()).getStationName(mStationId);
                new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.menu_station_unregister)
                    .setMessage(getString(R.string.station_unregister_confirmation, stationName))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mUnregisteringProgressDialog = new ProgressDialog(getActivity());
                            mUnregisteringProgressDialog.setMessage(getString(R.string.station_unregistering, stationName));
                            mUnregisteringProgressDialog.setIndeterminate(true);
                            mUnregisteringProgressDialog.setCancelable(false);
                            mUnregisteringProgressDialog.show();
                            unregisterStation(mStationId);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
            }
        });
        return v;
    }
    
    @Override
    public void onResume() {
        super.onResume(); 
        StationManager sm = StationManager.getInstance(getActivity());
        // Runs on every resume, including the return from the wizard, so a changed name or
        // location appears here.
        mStationNamePref.setSummary(sm.getStationName(mStationId));
        PlacePreferences.PlaceLocation  place = sm.getStationLocation(mStationId);
        // When no location is stored, the location summary is left as it was.
        if (place != null) {
            mStationLocationPref.setSummary(formatLocationSummary(place));
        }
    }
    
    /**
     * Builds "name (lat° / lon° / altm)". For example, a name of Garden, latitude 48.858370,
     * longitude 2.294481 and altitude 35.4 gives "Garden (48.85837° / 2.29448° / 35m)", with %.0f
     * rounding the altitude. A null or empty name is replaced by location_name_not_set.
     * String.format uses the default locale, so the decimal separator can be a comma.
     */
    private String formatLocationSummary(PlacePreferences.PlaceLocation location) {
        StringBuilder sb = new StringBuilder();
        if ((location != null) && (location.getLocationName() != null) && !location.getLocationName().isEmpty()) 
            sb.append(location.getLocationName());
        else sb.append(getString(R.string.location_name_not_set));
        sb.append(" ");
        // A null location yields only the placeholder name and a trailing space; onResume calls
        // this only with a non-null location.
        if (location != null)
            sb.append(String.format("(%.5f\u00b0 / %.5f\u00b0 / %.0fm)",
                    location.getLatitude(), location.getLongitude(), location.getAltitude()));
        return sb.toString();
    }

    /**
     * Asks the server to drop the pairing between the station and this device's token; the
     * callback reports the outcome and cleans up.
     */
    private void unpairRemote(String stationId, String stationName, String GCMtoken) {
        Callback<Void> unregisterRemoteCallback = new Callback<Void>() {
            @Override
            public void failure(RetrofitError error) {
                // getResponse() is null when no HTTP response arrived, such as a network failure,
                // so a status code is shown only when one exists.
                if ((error != null) && (error.getResponse() != null)) {
                    Log.d(TAG, "unregisterRemote failure getReason()=" + error.getResponse().getReason());
                    Log.d(TAG, "unregisterRemote failure getStatus()=" + error.getResponse().getStatus());
                    Toast.makeText(getActivity(), getString(R.string.wizard_an_error_occured, Integer.toString(error.getResponse().getStatus())), Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(TAG, "unregisterRemote failure error="+ error);
                    Toast.makeText(getActivity(), R.string.wizard_an_error_occured_no_args, Toast.LENGTH_SHORT).show();
                }
                // The dialog is dismissed on failure as well; it is non-cancelable, so it would
                // otherwise stay on screen.
                if (mUnregisteringProgressDialog != null) mUnregisteringProgressDialog.dismiss();
            }

            @Override
            public void success(Void result, Response response) {
                Log.d(TAG, "unregisterRemote success "+ response);
                if (response != null) {
                    Log.d(TAG, "unregisterRemote success result="+ result);
                    Log.d(TAG, "unregisterRemote success getReason()=" + response.getReason());
                    Log.d(TAG, "unregisterRemote success getStatus()=" + response.getStatus());
                }
                // The toast and the dismiss come before removeFromStationManager, which finishes
                // the activity.
                String msg = getString(isTablet()?R.string.station_tablet_unpaired:R.string.station_phone_unpaired, stationName);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                if (mUnregisteringProgressDialog != null) mUnregisteringProgressDialog.dismiss();
                removeFromStationManager(stationId);
            }
        };
        // Sends both the station ID and the token; unregisterStation below sends the ID only.
        sSessionService.unregisterRemote(stationId, GCMtoken, unregisterRemoteCallback);
    }

    private void unregisterStation(String stationId) {
        Callback<Void> unregisterStationCallback = new Callback<Void>() {
            @Override
            public void failure(RetrofitError error) {
                // Same error handling as in unpairRemote: the HTTP status appears in the toast
                // only when a response exists.
                if ((error != null) && (error.getResponse() != null)) {
                    Log.d(TAG, "unregisterStation failure getReason()=" + error.getResponse().getReason());
                    Log.d(TAG, "unregisterStation failure getStatus()=" + error.getResponse().getStatus());
                    Toast.makeText(getActivity(), getString(R.string.wizard_an_error_occured, Integer.toString(error.getResponse().getStatus())), Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(TAG, "unregisterStation failure error="+ error);
                    Toast.makeText(getActivity(), R.string.wizard_an_error_occured_no_args, Toast.LENGTH_SHORT).show();
                }
                if (mUnregisteringProgressDialog != null) mUnregisteringProgressDialog.dismiss();
            }

            @Override
            public void success(Void result, Response response) {
                Log.d(TAG, "unregisterStation success "+ response);
                if (response != null) {
                    Log.d(TAG, "unregisterStation success result="+ result);
                    Log.d(TAG, "unregisterStation success getReason()=" + response.getReason());
                    Log.d(TAG, "unregisterStation success getStatus()=" + response.getStatus());
                }
                Toast.makeText(getActivity(), R.string.station_unregistered, Toast.LENGTH_SHORT).show();
                if (mUnregisteringProgressDialog != null) mUnregisteringProgressDialog.dismiss();
                // Unregistering removes the station locally in the same way as unpairing.
                removeFromStationManager(stationId);
            }
        };
        sSessionService.unregisterStation(stationId, unregisterStationCallback);
    }
    
    /**
     * Shared success path for both flows: it removes the station locally, then closes the screen.
     */
    private void removeFromStationManager(String stationId) {
        StationManager sm = StationManager.getInstance(getActivity());
        sm.removeStation(stationId);
        // With no stations left, the user must acknowledge a dialog before leaving. Otherwise the
        // activity simply finishes and the previous screen shows again.
        if (sm.getStationCount() < 1) {
            new AlertDialog.Builder(getActivity())
            .setMessage(R.string.no_more_paired_station)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // finish() only schedules destruction, so the activity is still usable to
                    // start MainActivity2 on the next line.
                    getActivity().finish();
                    // no station left: open the main activity with the FINISH flag
                    startActivity(new Intent(getActivity(), MainActivity2.class).putExtra(MainActivity2.EXTRA_FINISH, true));
                }
            })
            .create().show();
        }
        else getActivity().finish();
    }

    private boolean isTablet() {
        // Uses smallest width, so the result does not change with rotation. For example, a 360dp
        // phone gives false, and an 800x1280dp tablet gives 800 >= 600, so true.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
