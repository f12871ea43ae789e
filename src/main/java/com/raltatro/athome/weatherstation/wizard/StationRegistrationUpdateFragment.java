/*
 * Wizard step that fetches the station's registration from the server, merges in the wizard's
 * name, location and outdoor sensor slots, sends it back, then stores the station locally and
 * selects it. A State enum drives the flow: onStart starts the fetch from INIT, the fetch callback
 * chains into updateRegistration, and every callback sets the state before the views are refreshed
 * through updateUi, either directly or through MyHandler messages. onStop drops pending messages
 * and onStart posts them again for a DONE state, so a success still leads to the next step after a
 * stop.
 */
package com.raltatro.athome.weatherstation.wizard;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.PlacePreferences;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.stations.StationManager;
import com.raltatro.athome.weatherstation.utils.StationSensorConfig;
import com.raltatro.retrofit.SessionService;
import com.raltatro.retrofit.obj.Station;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StationRegistrationUpdateFragment extends WizardFragment {

    private static final String TAG = "StationRegistrationUpdateFragment";

    /**
     * States in the order the requests go through them. Nothing in this class leaves either error
     * state, so an error stays on screen until the user leaves the step.
     */
    private enum State {
        INIT,
        GETTING_CURRENT_REGISTRATION,
        GETTING_CURRENT_REGISTRATION_ERROR,
        UPDATING_REGISTRATION,
        UPDATING_REGISTRATION_ERROR,
        DONE
    }

    /**
     * The adapter and service are static, so they are built once and shared by every instance.
     * Retrofit 1 delivers Callback results on Android's main thread by default, which lets the
     * callbacks change views and state directly.
     */
    private static final RestAdapter sRestAdapter = new RestAdapter.Builder()
            .setEndpoint(WizardActivity2.RALTATRO_SERVER).build();
    private static final SessionService sSessionService = sRestAdapter
            .create(SessionService.class);

    private State mState = State.INIT;
    private MyHandler mHandler = new MyHandler();
    private String mStationId; // input parameter (in)
    /**
     * Set only by a fetch that returned a station with its id set. It is then edited in place by
     * updateRegistration and sent back.
     */
    private Station mCurrentRegistration; // work objects (out)
    private String mErrorMessage = "";     // work objects (out)

    private TextView mErrorMessageTv;

    private View mProgressGroup;

    private TextView mProgressMessage;

    private View mWaitingIcon;

    @Override
    public boolean mustBeSkippedWhenBack() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The state is restored by ordinal, so reordering the enum changes what saved values
            // mean. The fetched Station is not saved, only the state and the error text, so a
            // request that was under way answers the old fragment and is started again.
            mState = State.values()[savedInstanceState.getInt("mState", mState.ordinal())];
            if (mState == State.GETTING_CURRENT_REGISTRATION || mState == State.UPDATING_REGISTRATION) {
                mState = State.INIT;
            }
            mErrorMessage = savedInstanceState.getString("mErrorMessage", mErrorMessage);
        }

        // The id is read before any view exists. An invalid id fails at once, so this step cannot
        // be shown without a station chosen earlier.
        mStationId = getWizardData().getStationId();
        if (!StationManager.isStationIdValid(mStationId)) {
            throw new IllegalArgumentException("StationRegistrationUpdateFragment requires a station ID!");
        }

        View view = inflater.inflate(R.layout.fragment_wizard_registration, null);

        mErrorMessageTv = (TextView) view.findViewById(R.id.error_message);
        mProgressGroup = view.findViewById(R.id.progress_group);
        mProgressMessage = (TextView) view.findViewById(R.id.progress_message);
        mWaitingIcon = view.findViewById(R.id.progress_icon);

        // Called right away so that a restored error or DONE state shows its views on the new
        // layout.
        updateUi();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("mState", mState.ordinal());
        outState.putString("mErrorMessage", mErrorMessage);
    }

    @Override
    public void onStart() {
        super.onStart();

        //---------------------
        // Set up service call
        //---------------------
        if (mState == State.INIT) {
            // getCurrentRegistration throws unless the state is INIT, which is why it is only
            // reached from that branch. An error state does nothing here, so its message stays
            // shown.
            getCurrentRegistration();
        } else if (mState == State.DONE && !mHandler.hasMessages(MyHandler.MSG_GO_TO_NEXT_STEP)) {
            // The messages dropped in onStop, or by a recreation, are posted again.
            mHandler.sendEmptyMessage(MyHandler.MSG_UPDATE_UI);
            // A first success shows its UI after 1 s and moves on after 2 s. After a stop it shows
            // the UI at once and moves on 1 s later. The hasMessages check avoids posting a second
            // step change while one is still pending.
            mHandler.sendEmptyMessageDelayed(MyHandler.MSG_GO_TO_NEXT_STEP, 1000);
        }
    }

    @Override
    public void onStop() {
        // onStart posts the dropped messages again for a DONE state.
        super.onStop();
        //---------------------
        // Drop pending handler messages
        //---------------------
        mHandler.removeAllMessages();
    }


    //-----------------------------------------------------------------------------
    // UPDATE UI
    //-----------------------------------------------------------------------------
    private void updateUi() {
        // Chooses which of the progress group and the error text is visible. The views are taken
        // from onCreateView, so this needs the view to have been created. It runs on each direct
        // state change and on each MSG_UPDATE_UI message.
        switch (mState) {
        case INIT:
            //-----------------------------------------------------------------------------
            // INIT
            //-----------------------------------------------------------------------------
            mProgressGroup.setVisibility(View.GONE);
            mErrorMessageTv.setVisibility(View.GONE);
            break;

        case GETTING_CURRENT_REGISTRATION:
        case UPDATING_REGISTRATION:
            //-----------------------------------------------------------------------------
            // Getting or updating the station registration
            //-----------------------------------------------------------------------------
            mProgressMessage.setText(R.string.wizard_updating_station_registration);
            mProgressGroup.setVisibility(View.VISIBLE);
            mErrorMessageTv.setVisibility(View.GONE);
            break;

        case UPDATING_REGISTRATION_ERROR:
        case GETTING_CURRENT_REGISTRATION_ERROR:
            //-----------------------------------------------------------------------------
            // An error occurred while getting or updating the registration
            //-----------------------------------------------------------------------------
            mProgressGroup.setVisibility(View.GONE);
            // The stored error text fills the argument of the formatted string resource.
            mErrorMessageTv.setText(getString(R.string.wizard_an_error_occured, mErrorMessage));
            mErrorMessageTv.setVisibility(View.VISIBLE);
            break;

        case DONE:
            //-----------------------------------------------------------------------------
            // The station is successfully registered
            //-----------------------------------------------------------------------------
            mProgressMessage.setText(R.string.wizard_registration_successful);
            mProgressGroup.setVisibility(View.VISIBLE);
            mErrorMessageTv.setVisibility(View.GONE);
            // Only the DONE state fades the icon. A recreated view starts with the icon at the
            // alpha set in its layout.
            mWaitingIcon.animate().alpha(0.0f); // fade out the waiting icon when done
            break;
        }
    }


    //********************************************************************************
    //
    // SERVER REQUEST / Update a station registration
    //
    //********************************************************************************
    private void getCurrentRegistration() {
        // Guard so a second fetch cannot start while one is pending or after the first has ended.
        if (mState != State.INIT) {
            throw new IllegalStateException("Can not call getCurrentRegistration() when state is "+ mState);
        }

        mState = State.GETTING_CURRENT_REGISTRATION;
        updateUi();

        Callback<Station> getStationCallback = new Callback<Station>() {
            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "getStation failure");
                // The user may have left the wizard meanwhile.
                if (!isAdded()) {
                    return;
                }
                // Status and reason are logged only when the error carries an HTTP response.
                if (error != null && error.getResponse() != null) {
                    Log.d(TAG, "\terror.getResponse().getStatus()=" + error.getResponse().getStatus());
                    Log.d(TAG, "\terror.getResponse().getReason()=" + error.getResponse().getReason());
                }

                mState = State.GETTING_CURRENT_REGISTRATION_ERROR;
                mErrorMessage = "Register Station failure: "+(error != null ? error.toString() : "null");
                updateUi();
            }
            @Override
            public void success(Station result, Response response) {
                Log.d(TAG, "getStation success "+(result != null ? result.toString() : "null"));
                if (!isAdded()) {
                    return;
                }
                // A result without a station id counts as an unregistered station, and no update
                // is sent.
                if (result != null && result.isStationIdSet()) {
                    mCurrentRegistration = result;
                    // The state is still GETTING_CURRENT_REGISTRATION here, which
                    // updateRegistration requires. Setting any other state first would make it
                    // throw.
                    updateRegistration();
                } else {
                    mState = State.GETTING_CURRENT_REGISTRATION_ERROR;
                    mErrorMessage = "This station is not registered!";
                    updateUi();
                }
            }
        };

        sSessionService.getStation(mStationId, getStationCallback);
    }

    private void updateRegistration() {
        // Reached only from a successful fetch, so mCurrentRegistration is set by then.
        if (mState != State.GETTING_CURRENT_REGISTRATION) {
            throw new IllegalStateException("Can not call registerStation() when state is "+ mState);
        }

        mState = State.UPDATING_REGISTRATION;
        updateUi();

        Callback<Station> setStationCallback = new Callback<Station>() {
            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "registerStation failure " + error);
                if (error != null) {
                    Log.d(TAG, "failure " + error.toString());
                }
                // Logging comes before the isAdded check, so failures are logged even after the
                // fragment has left its activity.
                if (!isAdded()) {
                    return;
                }

                mState = State.UPDATING_REGISTRATION_ERROR;
                mErrorMessage = "Register Station failure: "+(error != null ? error.toString() : "null");
                updateUi();

                // Update the UI after 1 second
                mHandler.sendEmptyMessageDelayed(MyHandler.MSG_UPDATE_UI, 1000);
            }
            @Override
            public void success(Station result, Response response) {
                Log.d(TAG, "registerStation success "+ result.toString());
                if (!isAdded()) {
                    return;
                }

                // The station is stored locally before DONE is set. The views still show the
                // updating text until MSG_UPDATE_UI arrives one second later.
                addStationToStationManager();

                mState = State.DONE;
                // Update the UI after 1 second
                mHandler.sendEmptyMessageDelayed(MyHandler.MSG_UPDATE_UI, 1000);
                // Go to next step after 2 second
                mHandler.sendEmptyMessageDelayed(MyHandler.MSG_GO_TO_NEXT_STEP, 2000);
            }
        };

        //-----------------
        // Set new settings
        //-----------------
        String newStationName = getWizardData().getStationName();
        // A null or empty wizard name keeps the name the server already had.
        if (newStationName != null && !newStationName.isEmpty()) {
            mCurrentRegistration.name = newStationName;
        }

        // Lat/Lng/alt
        PlacePreferences.PlaceLocation location = getWizardData().getStationLocation();
        // Without a wizard location, the server's position, altitude and location name are sent
        // back unchanged. Coordinates are narrowed from double to float.
        if (location != null) {
            // A registration without a position gets one.
            if (mCurrentRegistration.stationLocation == null) {
                mCurrentRegistration.stationLocation = new Station.GeoPt();
            }
            mCurrentRegistration.stationLocation.latitude = (float) location.getLatitude();
            mCurrentRegistration.stationLocation.longitude = (float) location.getLongitude();
            mCurrentRegistration.altitude = (float) location.getAltitude();
            mCurrentRegistration.locationName = location.getLocationName();
        }

        // Outdoor sensors
        StationSensorConfig sensors = getWizardData().getSensorConfig();
        // Each sensor value is sent as its decimal text, so for example 3 becomes "3".
        if (sensors != null) {
            mCurrentRegistration.slot0 = Integer.toString(sensors.SensorOutdoor0);
            mCurrentRegistration.slot1 = Integer.toString(sensors.SensorOutdoor1);
            mCurrentRegistration.slot2 = Integer.toString(sensors.SensorOutdoor2);
            mCurrentRegistration.slot3 = Integer.toString(sensors.SensorOutdoor3);
        }

        Log.d(TAG, "updateRegistration: registerStation "+mCurrentRegistration);
        // A registration with no position on the server and none from the wizard is sent with
        // latitude and longitude 0.
        sSessionService.registerStation(mCurrentRegistration.stationId, // stationId
                                        mCurrentRegistration.name,      // stationName
                                        mCurrentRegistration.stationLocation != null ? mCurrentRegistration.stationLocation.latitude : 0, // positionLatitude
                                        mCurrentRegistration.stationLocation != null ? mCurrentRegistration.stationLocation.longitude : 0, // positionLongitude
                                        mCurrentRegistration.altitude,  // altitude
                                        mCurrentRegistration.locationName,
                                        mCurrentRegistration.slot0,    // slot0
                                        mCurrentRegistration.slot1,    // slot1
                                        mCurrentRegistration.slot2,    // slot2
                                        mCurrentRegistration.slot3,    // slot3
                                        setStationCallback);
    }

    /**
     * Copies the registration as sent, together with the key from the fetched station, into
     * StationManager. It then selects the station by the wizard's id, which is the id the fetch
     * used.
     */
    private void addStationToStationManager() {
        WizardDataFragment wdf = getWizardData();
        StationManager.getInstance(getActivity()).addStation(mCurrentRegistration.stationId,
                mCurrentRegistration.name,
                mCurrentRegistration.key,
                mCurrentRegistration.locationName,
                mCurrentRegistration.stationLocation != null ? mCurrentRegistration.stationLocation.latitude : 0,
                mCurrentRegistration.stationLocation != null ? mCurrentRegistration.stationLocation.longitude : 0,
                mCurrentRegistration.altitude,
                mCurrentRegistration.slot0,
                mCurrentRegistration.slot1,
                mCurrentRegistration.slot2,
                mCurrentRegistration.slot3);

        // Set the station as selected
        StationManager.getInstance(getActivity()).setSelectedStation(wdf.getStationId());
    }

    //********************************************************************************
    //
    // Service message handler
    //
    //********************************************************************************
    @SuppressLint("HandlerLeak")
    private class MyHandler extends Handler {
        public static final int MSG_UPDATE_UI = 10;
        public static final int MSG_GO_TO_NEXT_STEP = 14;

        /**
         * Removes only the two message kinds this class posts.
         */
        public void removeAllMessages() {
            removeMessages(MSG_UPDATE_UI);
            removeMessages(MSG_GO_TO_NEXT_STEP);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_UI) {
                updateUi();
            } else if (msg.what == MSG_GO_TO_NEXT_STEP && getActivity() != null) {
                goToNextStep();
            }
        }
    }
}
