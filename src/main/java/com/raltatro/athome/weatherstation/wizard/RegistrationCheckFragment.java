/*
 * Runs the wizard step that asks a remote server whether the station whose id is in the wizard
 * data is already registered, and shows a waiting, error or result panel. The view is built first,
 * then onStart sends the request through a shared Retrofit service, and the asynchronous callback
 * sets mState and calls updateUi. When the station is registered, the server's key is also posted
 * to the station's IP over HTTPS. The continue button copies the outcome, and for a registered
 * station its name and location, into the wizard data before moving on.
 */
package com.raltatro.athome.weatherstation.wizard;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.PlacePreferences;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.utils.HttpsUtils;
import com.raltatro.athome.weatherstation.utils.JsonUtils;
import com.raltatro.retrofit.SessionService;
import com.raltatro.retrofit.obj.Station;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationCheckFragment extends WizardFragment {
    private static final String TAG = "RegistrationCheckFragment";
    /**
     * The order of these constants matters: the state is saved and restored by ordinal, so
     * reordering them would restore a different state after recreation.
     */
    private enum State {
        INIT,
        CHECKING_REGISTRATION,
        ERROR_WHILE_CHECKING_REGISTRATION,
        REGISTRATION_DISPLAYED,
        NOT_REGISTERED
    }
    /**
     * Drives both which panel updateUi shows and whether onStart sends the request.
     */
    private State mState = State.INIT;
    // Waiting views
    private View     mWaitingGroup;
    private View     mWaitingIcon;
    private TextView mWaitingMessage;
    // Error views
    private View     mErrorGroup;
    private TextView mErrorMessage;
    // Result views
    private View mResultGroup;
    private TextView mResultTitleTv;
    private View mResultDetailsGroup;
    private TextView mNameValueTv;
    private TextView mLocationNameValueTv;
    private Button   mContinueButton;
    // Variables
    private String mStationId; // mandatory
    /**
     * Start empty so the result text views and the saved bundle never receive null before the
     * server answers.
     */
    private String mStationName = "";
    private String mStationLocationName = "";
    /**
     * Coordinates stay 0 unless the server's answer carries a station location.
     */
    private float mStationLatitude;
    private float mStationLongitude;
    private float mStationAltitude;

    /**
     * Returning true makes the wizard skip this check step when the user navigates back.
     */
    @Override
    public boolean mustBeSkippedWhenBack() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The layout is inflated with no parent, so it is attached later by the fragment manager.
        View root = inflater.inflate(R.layout.fragment_wizard_registration_check, null);

        mWaitingGroup = root.findViewById(R.id.waiting_group);
        mWaitingIcon = root.findViewById(R.id.waiting_icon);
        mWaitingMessage = (TextView) root.findViewById(R.id.waiting_message);
        mErrorGroup = root.findViewById(R.id.error_group);
        mErrorMessage = (TextView) root.findViewById(R.id.error_message);
        mResultGroup = root.findViewById(R.id.result_group);
        mResultTitleTv = (TextView) root.findViewById(R.id.result_title);
        mResultDetailsGroup = root.findViewById(R.id.result_details_group);
        mNameValueTv = (TextView) root.findViewById(R.id.name_value);
        mLocationNameValueTv = (TextView) root.findViewById(R.id.location_name_value);
        mContinueButton = (Button) root.findViewById(R.id.continue_button);

        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than REGISTRATION_DISPLAYED, including NOT_REGISTERED, is
                // reported as not registered, and the name and location are then left as they were
                // in the wizard data.
                boolean stationAlreadyRegistered = mState == State.REGISTRATION_DISPLAYED;
                getWizardData().setStationAlreadyRegistered(stationAlreadyRegistered);
                // Read station name and location from state and send that in wizard data
                if (stationAlreadyRegistered) {
                    getWizardData().setStationName(mStationName);
                    getWizardData().setStationLocation(
                            new PlacePreferences.PlaceLocation(mStationLatitude, mStationLongitude, mStationAltitude, mStationLocationName));
                }
                goToNextStep();
            }
        });

        // The id must already be in the wizard data: an empty id throws, so the step cannot run
        // without it.
        mStationId = getWizardData().getStationId();
        if (mStationId.isEmpty()) {
            // This case should not happen when using the wizard
            throw new IllegalArgumentException("Need a mStationId!");
        }

        if (savedInstanceState != null) {
            // Missing keys fall back to the current values, so a bundle without them keeps INIT
            // and the empty defaults.
            mState = State.values()[savedInstanceState.getInt("mState", mState.ordinal())];
            mStationName = savedInstanceState.getString("mStationName", mStationName);
            mStationLocationName = savedInstanceState.getString("mStationLocationName", mStationLocationName);
            mStationLatitude = savedInstanceState.getFloat("mStationLatitude", mStationLatitude);
            mStationLongitude = savedInstanceState.getFloat("mStationLongitude", mStationLongitude);
            mStationAltitude = savedInstanceState.getFloat("mStationAltitude", mStationAltitude);
        }

        // Refreshes the panels once the views are bound, so a restored state shows at once without
        // a new request.
        updateUi();

        return root;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator anim;
        // A positive nextAnim is an animator resource to load; otherwise the default animation
        // from the superclass is used.
        if (nextAnim > 0) {
            anim = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            // Hide / reveal waiting icon
            anim.addListener(new AnimatorListenerAdapter() {
                // Hides the waiting icon while the fragment transition runs and fades it back in
                // when the transition ends.
                public void onAnimationStart(Animator animation) {
                    mWaitingIcon.setAlpha(0f);
                }
                public void onAnimationEnd(Animator animation) {
                    mWaitingIcon.animate().alpha(1f).start();
                }
            });
        } else {
            anim = super.onCreateAnimator(transit, enter, nextAnim);
        }

        return anim;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores every field that updateUi and the continue button read, so a recreated fragment
        // needs no new request once a result is known.
        outState.putInt("mState", mState.ordinal());
        outState.putString("mStationName", mStationName);
        outState.putString("mStationLocationName", mStationLocationName);
        outState.putFloat("mStationLatitude", mStationLatitude);
        outState.putFloat("mStationLongitude", mStationLongitude);
        outState.putFloat("mStationAltitude", mStationAltitude);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The request is sent from INIT, and again after a failure on the next onStart.
        if (mState == State.INIT || mState == State.ERROR_WHILE_CHECKING_REGISTRATION) {
            // Check if station is registered
            getStationRegistration(mStationId);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sends an asynchronous GET for the station; the callback below then changes mState and
     * redraws.
     */
    private void getStationRegistration(String id) {
        Callback<Station> getStationCallback = new Callback<Station>() {

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "getStation failure");
                // Status and reason are logged only when an HTTP response exists; a network
                // failure has none.
                if (error != null && error.getResponse() != null) {
                    Log.d(TAG, "\terror.getResponse().getStatus()=" + error.getResponse().getStatus());
                    Log.d(TAG, "\terror.getResponse().getReason()=" + error.getResponse().getReason());
                }
                // Recording the failure state lets the next onStart retry the request.
                mState = State.ERROR_WHILE_CHECKING_REGISTRATION;
                updateUi();
            }

            @Override
            public void success(Station result, Response response) {
                Log.d(TAG, "getStation success " + (result != null ? result.toString() : "null"));
                //
                // Check if we receive an empty Station object
                // (this is the normal way to tell that the station is not registered)
                //
                if(result.isStationIdSet()) {
                    mStationName = result.name;
                    mStationAltitude = result.altitude;
                    // If the server has no location, the location name and coordinates keep their
                    // previous values. For example, on a first check they stay "" and 0, 0.
                    if (result.stationLocation != null) {
                        mStationLocationName = result.locationName;
                        mStationLatitude = result.stationLocation.latitude;
                        mStationLongitude = result.stationLocation.longitude;
                    }
                    mState = State.REGISTRATION_DISPLAYED;
                    // The key from the server is forwarded to the station before the result is
                    // shown.
                    sendKeyToStation(result.key);
                    updateUi();
                } else {
                    mState = State.NOT_REGISTERED;
                    updateUi();
                }
            }
        };
        sSessionService.getStation(id, getStationCallback);
    }

    /**
     * Wraps the key in the JSON built by JsonUtils.authJson and posts it to the station's IP,
     * which was collected earlier in the wizard data.
     */
    private void sendKeyToStation(String key){
        Log.d(TAG, "sendKeyToStation()  mStationKey="+key);

        String authjson = JsonUtils.authJson(key);
        String stationIp = getWizardData().getStationIp();

        // Post the station key to the station
        new HttpsUtils().postConfiguration(stationIp, authjson, getActivity());

        updateUi();
    }

    /**
     * Show the views according to current state.
     */
    private void updateUi() {
        Log.d(TAG, "updateUi "+ mState);

        // Callbacks can arrive after the fragment has left its activity; the views are then left
        // untouched.
        if (getActivity() != null) {
            switch (mState) {
                // INIT and CHECKING_REGISTRATION share the waiting panel with the same message.
                case INIT:
                case CHECKING_REGISTRATION:
                    mWaitingMessage.setText(R.string.wizard_getting_station_configuration);
                    mWaitingGroup.animate().alpha(1f);
                    mErrorGroup.setVisibility(View.GONE);
                    mResultGroup.setVisibility(View.GONE);
                    break;
                case ERROR_WHILE_CHECKING_REGISTRATION:
                    // TODO get en error message
                    mWaitingGroup.setVisibility(View.GONE);
                    mErrorGroup.setVisibility(View.VISIBLE);
                    mErrorMessage.setText(getString(R.string.wizard_an_error_occured, "TODO"));
                    mResultGroup.setVisibility(View.GONE);
                    break;
                case REGISTRATION_DISPLAYED:
                    mWaitingGroup.setVisibility(View.GONE);
                    mErrorGroup.setVisibility(View.GONE);
                    mResultGroup.setVisibility(View.VISIBLE);
                    // Animation to show the view
                    mResultGroup.setAlpha(0f);
                    // The result panel starts fully transparent and fades in each time updateUi
                    // runs in a result state.
                    mResultGroup.animate().alpha(1f);

                    mResultDetailsGroup.setVisibility(View.VISIBLE);
                    mResultTitleTv.setText(R.string.wizard_registration_check_result_already_registered);
                    mNameValueTv.setText(mStationName);
                    mLocationNameValueTv.setText(mStationLocationName);

                    // 600dp of smallest width is the device-size threshold used for the button
                    // label. For example, a 720dp device gets the tablet text and a 360dp device
                    // gets the phone text.
                    if(getResources().getConfiguration().smallestScreenWidthDp >= 600){
                        mContinueButton.setText(R.string.wizard_registration_check_connect_this_tablet);
                    } else {
                        mContinueButton.setText(R.string.wizard_registration_check_connect_this_phone);
                    }
                    break;
                case NOT_REGISTERED:
                    mWaitingGroup.setVisibility(View.GONE);
                    mErrorGroup.setVisibility(View.GONE);
                    mResultGroup.setVisibility(View.VISIBLE);
                    // Animation to show the view
                    mResultGroup.setAlpha(0f);
                    mResultGroup.animate().alpha(1f);

                    // Unregistered stations hide the name and location rows, so only the title and
                    // the configure button remain.
                    mResultDetailsGroup.setVisibility(View.GONE);
                    mResultTitleTv.setText(R.string.wizard_registration_check_result_not_registered);
                    mContinueButton.setText(R.string.wizard_registration_check_configure_it_now);
                    break;
            }
        }
    }

    public static final int NUMBER_OF_TRIALS_TO_GET_UPDATED_CONFIGURATION_AFTER_ADDING = 6;
    /**
     * The REST adapter and service are static, so every instance of this fragment shares one
     * client for the server endpoint from WizardActivity2.
     */
    private static final RestAdapter sRestAdapter = new RestAdapter.Builder().setEndpoint(WizardActivity2.RALTATRO_SERVER).build();
    private static final SessionService sSessionService = sRestAdapter.create(SessionService.class);
}
