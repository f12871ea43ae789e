/*
 * Sends a CO2 calibration request to the station at the wizard's IP, shows its progress or
 * failure, and then moves the wizard on. onCreateView restores the saved state, looks up the
 * views, registers this fragment as Observer of a new HttpsUtils, and starts the request or
 * schedules the end step. update() receives the POST_ACTION reply, sets mState to DONE or ERROR,
 * redraws through updateUi and posts mEndRunnable, which calls goToNextStep after 1 s on success
 * or 2 s on error. mState decides both what updateUi shows and what a recreated fragment does
 * next.
 */
package com.raltatro.athome.weatherstation.wizard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.utils.HttpsUtils;
import com.raltatro.athome.weatherstation.utils.JsonUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * The CO2 calibration screen: sends the calibration request to the station
 *
 */
public class C02CalibrationFragment extends WizardFragment implements Observer {
    private static final String TAG = "C02CalibrationFragment";

    private String mStationIp;
    private HttpsUtils mHttpsUtils;
    private String mHttpUtilErrorMsg;
    private View mWaitingIcon;
    private View mProgressGroup;
    private TextView mProgressMessage;
    private TextView mErrorMessageTv;

    /**
     * Saved and restored by ordinal, so reordering these constants changes which state a stored
     * bundle maps to.
     */
    private enum State {
        INIT,
        CALIBRATION_TRIGGERED,
        ERROR,
        DONE
    };
    private State mState = State.INIT;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mStationIp = getWizardData().getStationIp();
        // An empty IP aborts the screen with an exception; a null IP fails here with a
        // NullPointerException.
        if (mStationIp.isEmpty()) {
            throw new IllegalArgumentException("Need a mStationIp!");
        }
        // The saved values overwrite the IP just read from the wizard data. A missing "mState" key
        // keeps the current state.
        if (savedInstanceState != null) {
            mState = State.values()[savedInstanceState.getInt("mState", mState.ordinal())];
            mStationIp = savedInstanceState.getString("mStationIp");
            mHttpUtilErrorMsg = savedInstanceState.getString("mHttpUtilErrorMsg");
        }
        View view = inflater.inflate(R.layout.fragment_wizard_co2_calibration, null);

        mErrorMessageTv = (TextView) view.findViewById(R.id.error_message);
        mProgressGroup = view.findViewById(R.id.progress_group);
        mProgressMessage = (TextView) view.findViewById(R.id.progress_message);
        mWaitingIcon = view.findViewById(R.id.progress_icon);

        // This must come after the view lookups, because updateUi writes to all four views.
        updateUi();

        mHttpsUtils = new HttpsUtils();
        mHttpsUtils.addObserver(this);

        // Only INIT sends the request. A recreated fragment lost the pending reply, which answers
        // the old HttpsUtils, or the end step that onDestroy removed, so it sends or posts it again.
        if (mState == State.INIT || (savedInstanceState != null && mState == State.CALIBRATION_TRIGGERED)) {
            // The state is set to CALIBRATION_TRIGGERED before the post, so a fragment saved while
            // waiting sends the request again when it is recreated.
            startCalibration();
        } else if (savedInstanceState != null) {
            // Reached after recreation in DONE or ERROR. The delay here is always 1 s, including
            // for ERROR.
            mHandler.postDelayed(mEndRunnable, 1000);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops replies from reaching update() once the views are gone.
        mHttpsUtils.deleteObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending end step so goToNextStep does not run after the fragment is destroyed.
        mHandler.removeCallbacks(mEndRunnable);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("mState", mState.ordinal());
        outState.putString("mStationIp", mStationIp);
        outState.putString("mHttpUtilErrorMsg", mHttpUtilErrorMsg);
    }

    private void startCalibration() {
        Log.d(TAG,"startCalibration()");
        mState = State.CALIBRATION_TRIGGERED;

        String co2json = JsonUtils.co2Json();

        mHttpsUtils.postAction(mStationIp, co2json, getActivity());

        updateUi();
    }

    private void updateUi() {
        switch (mState) {
            case INIT:
                mProgressGroup.setVisibility(View.GONE);
                mErrorMessageTv.setVisibility(View.GONE);
                break;

            case CALIBRATION_TRIGGERED:
                mProgressGroup.setVisibility(View.VISIBLE);
                mErrorMessageTv.setVisibility(View.GONE);
                break;

            case ERROR:
                mProgressGroup.setVisibility(View.GONE);
                mErrorMessageTv.setVisibility(View.VISIBLE);
                // mHttpUtilErrorMsg, the exception text from update(), fills the string's
                // argument.
                mErrorMessageTv.setText(getString(R.string.wizard_an_error_occured, mHttpUtilErrorMsg));
                break;

            case DONE:
                mProgressGroup.setVisibility(View.VISIBLE);
                mErrorMessageTv.setVisibility(View.GONE);
                mProgressMessage.setText(R.string.wizard_calibration_request_success);
                // On success the progress group stays visible with a new message, and the waiting
                // icon fades out.
                mWaitingIcon.animate().alpha(0f);
                break;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        Message msg = (Message) data;
        Log.d(TAG, "HttpsUtil update " + msg.what + " " + msg.obj);
        // Other message types are ignored. A response with neither a reply nor an exception leaves
        // the state at CALIBRATION_TRIGGERED and posts no end step.
        if (msg.what == HttpsUtils.POST_ACTION) {
            HttpsUtils.Response response = (HttpsUtils.Response)msg.obj;
            if (response.getReply() != null) {
                Log.d(TAG, "POST_ACTION successful: " + response.getReply());
                mState = State.DONE;
                updateUi();
                mHandler.postDelayed(mEndRunnable, 1000);
            } else if (response.getException() != null) {
                Log.d(TAG, "Error returned by POST_ACTION: " + response.getException());
                mHttpUtilErrorMsg = response.getException().toString();
                mState = State.ERROR;
                updateUi();
                mHandler.postDelayed(mEndRunnable, 2000);
            }
        }
    }

    /**
     * A Handler made with no Looper binds to the Looper of the thread that creates the fragment.
     */
    private Handler mHandler = new Handler();
    private Runnable mEndRunnable = new Runnable() {
        @Override
        public void run() {
            // This skips the step if the fragment has been detached by the time the delay ends.
            if (getActivity() != null) {
                goToNextStep();
            }
        }
    };
}
