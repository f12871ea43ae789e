/*
 * Lists up to five stations found by DiscoveryThread and lets the user pick one to continue the
 * wizard. onStart gets the thread from DiscoveryThread.getInstance, registers mDiscoveryListener
 * and turns access-point scanning on; onStop removes the listener and aborts. Updates are posted
 * to mHandler and redraw the rows through updateUi, which also counts the valid stations. Tapping
 * a row, or tapping the screen when exactly one valid station exists, stores the station's data in
 * the wizard data through onStationClick and calls goToNextStep. mDisableButtons blocks taps after
 * a pick and during fragment transitions.
 */
package com.raltatro.athome.weatherstation.wizard;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.utils.UiThread;
import com.raltatro.retrofit.obj.Station;

import java.util.List;

/**
 * The fragment for station discovery, both in AP mode and regular mode.
 * It has 2 animation (the <code>transit</code> parameter in
 * {@link #onCreateAnimator(int, boolean, int)} can be ignored:
 * <li>when coming from the next screen ("next") and coming from the previous screen ("previous")
 * <br/>
 */
public class DiscoveryFragment extends WizardFragment {
    private static final String TAG = "DiscoveryFragment";
    private DiscoveryThread mDiscoveryThread;

    /**
     * Recounted by every updateUi over the shown rows only. A screen tap acts only while this
     * count is positive.
     */
    private int mNumberOfValidStations = 0;
    private ImageView mWaitingIcon;
    private TextView mStation1;
    private TextView mStation2;
    private TextView mStation3;
    private TextView mStation4;
    private TextView mStation5;
    private TextView mTapToContinue;
    private TextView mFoundText;
    private View mTapToContinueGroup;
    private View mRoot;
    private View mHowToText;
    /**
     * Set on the first pick so that a second tap cannot move the wizard on twice. Only the end of
     * an animator built in onCreateAnimator clears it.
     */
    private boolean mDisableButtons = false;
    private TextView mErrorTextView;
    /**
     * Set by onError and kept across recreation. Nothing here resets them, so once shown the error
     * stays.
     */
    private boolean mHasError = false;
    private String mErrorMessage = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mHasError = savedInstanceState.getBoolean("mHasError", mHasError);
            mErrorMessage = savedInstanceState.getString("mErrorMessage", mErrorMessage);
        }

        View view = inflater.inflate(R.layout.fragment_wizard_discovery_existing_station, null);

        mWaitingIcon = (ImageView) view.findViewById(R.id.waiting_icon);
        mFoundText = (TextView) view.findViewById(R.id.found_text);
        mStation1 = (TextView) view.findViewById(R.id.station_found_1);
        mStation2 = (TextView) view.findViewById(R.id.station_found_2);
        mStation3 = (TextView) view.findViewById(R.id.station_found_3);
        mStation4 = (TextView) view.findViewById(R.id.station_found_4);
        mStation5 = (TextView) view.findViewById(R.id.station_found_5);
        mTapToContinue = (TextView) view.findViewById(R.id.tap_to_continue);
        mTapToContinueGroup = view.findViewById(R.id.tap_to_continue_group);
        // The blinking animation starts even while its group is hidden.
        mTapToContinue.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.tap_to_continue));
        mHowToText = view.findViewById(R.id.wizard_looking_for_a_new_raltatro_weather_station_how_to);
        mErrorTextView = (TextView) view.findViewById(R.id.error_message);

        mRoot = view.findViewById(R.id.fragment_root);
        // A tap anywhere on the screen picks the first valid station. It only acts while at least
        // one station is valid and buttons are enabled.
        mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateUi makes the root clickable only when exactly one station is valid, so
                // this tap picks that single station. With several valid stations the user must
                // tap a row.
                if (mNumberOfValidStations > 0 && !mDisableButtons) {
                    mDisableButtons = true;
                    List<DiscoveryThread.DiscoveredStation> foundStations = mDiscoveryThread.getFoundStations();
                    for (DiscoveryThread.DiscoveredStation s : foundStations) {
                        if (s.isValid()) {
                            onStationClick(s);
                            break;
                        }
                    }
                }
            }
        });

        View.OnClickListener stationItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mDisableButtons) {
                    mDisableButtons = true;
                    // updateUi stores the station in the row's tag. Rows for invalid stations are
                    // made unclickable, and hidden rows are GONE, so they get no clicks.
                    DiscoveryThread.DiscoveredStation s = (DiscoveryThread.DiscoveredStation)v.getTag();
                    onStationClick(s);
                }
            }
        };
        mStation1.setOnClickListener(stationItemClickListener);
        mStation2.setOnClickListener(stationItemClickListener);
        mStation3.setOnClickListener(stationItemClickListener);
        mStation4.setOnClickListener(stationItemClickListener);
        mStation5.setOnClickListener(stationItemClickListener);

        updateUi();

        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mHasError", mHasError);
        outState.putString("mErrorMessage", mErrorMessage);
    }

    private void onStationClick(DiscoveryThread.DiscoveredStation s) {
        if (s.isAPmode()) {
            getWizardData().setStationInAPmode(true);
            getWizardData().setStationId(s.getId());
            goToNextStep();
        } else {
            getWizardData().setStationInAPmode(false);
            getWizardData().setStationId(s.getId());
            getWizardData().setStationIp("https://" + s.getAddress());
            goToNextStep();
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator;
        // A positive nextAnim is an animator resource. The waiting icon is hidden and taps are
        // blocked while it runs; at the end the icon fades in and taps are allowed again. With no
        // resource, the superclass decides.
        if (nextAnim > 0) {
            animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mWaitingIcon.setAlpha(0f);
                    mDisableButtons = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mWaitingIcon.animate().alpha(1f).start();
                    mDisableButtons = false;
                }
            });
        } else {
            animator =  super.onCreateAnimator(transit, enter, nextAnim);
        }
        return animator;
    }

    @Override
    public void onStart() {
        super.onStart();
        mDiscoveryThread = DiscoveryThread.getInstance(getActivity().getApplicationContext());
        mDiscoveryThread.addListener(mDiscoveryListener);
        // This screen asks for access-point scanning; DiscoveryMyStationFragment turns it off.
        mDiscoveryThread.setAccessPointScanning(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is removed before the abort. onStart registers it again and sets the
        // scanning mode anew.
        mDiscoveryThread.removeListener(mDiscoveryListener);
        mDiscoveryThread.abort();
    }


    private DiscoveryThread.Listener mDiscoveryListener = new DiscoveryThread.Listener() {
        @Override
        public void onUpdate() {
            // The redraw runs on mHandler's thread. Updates that arrive while the fragment is
            // detached, paused or hidden are dropped rather than drawn.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "mDiscoveryListener onUpdate " + isAdded() + isResumed() + isVisible() + "  this=" + DiscoveryFragment.this);
                    if (isAdded() && isResumed() && isVisible()) {
                        updateUi();
                    }
                }
            });
        }

        @Override
        public void onError(int errorCode, String msg, Exception e) {
            Log.e(TAG, "mDiscoveryListener onError " + errorCode + " " + msg, e);
            // Builds "msg (code)", for example "timeout (3)", or just "(3)" when msg is null, as
            // the argument of the error string.
            StringBuilder sb = new StringBuilder();
            if (msg != null) {
                sb.append(msg).append(" ");
            }
            sb.append("(" + errorCode + ")");
            mErrorMessage = getActivity().getString(R.string.wizard_an_error_occured, sb.toString());
            mHasError = true;
            // Unlike onUpdate, this redraw does not check whether the fragment is added, resumed
            // or visible.
            UiThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateUi();
                }
            });
        }
    };

    Handler mHandler = new Handler();

    private void updateUi() {
        // onCreateView calls updateUi before onStart has set the thread, so it is fetched here on
        // first use.
        if (mDiscoveryThread == null) {
            mDiscoveryThread = DiscoveryThread.getInstance(getActivity().getApplicationContext());
        }
        List<DiscoveryThread.DiscoveredStation> stations = mDiscoveryThread.getFoundStations();

        TextView[] views = {mStation1, mStation2, mStation3, mStation4, mStation5};
        mNumberOfValidStations = 0;
        int i;
        // Only the first five stations get rows, in the order the thread returns them.
        for (i = 0; i < stations.size() && i < views.length; i++) {
            TextView v = views[i];
            v.setVisibility(View.VISIBLE);
            DiscoveryThread.DiscoveredStation s = stations.get(i);
            // The row text is the registered name, if it is non-empty, on its own line, followed
            // by one of three things: the error string if the query failed, else the station ID,
            // else the address. A station named "Garden" with ID "A1" shows "Garden\nA1".
            String details = "";
            Station registrationData = s.getRegistrationData();
            if (registrationData != null && registrationData.name != null && !registrationData.name.isEmpty()) {
                details += registrationData.name;
            }
            if (s.hasQueryError()) {
                if (! details.isEmpty()) {
                    details +="\n";
                }
                details += getString(R.string.wizard_an_error_occured_no_args);
            } else if (s.getId() != null) {
                if (! details.isEmpty()) {
                    details +="\n";
                }
                details += s.getId();
            } else {
                if (! details.isEmpty()) {
                    details +="\n";
                }
                details += s.getAddress();
            }
            v.setText(details);
            v.setTag(s);
            // Invalid stations are dimmed to 0.3 and cannot be clicked; only valid ones add to the
            // count.
            v.animate().alpha(s.isValid() ? 1f : 0.3f);
            v.setClickable(s.isValid());
            if (s.isValid()) {
                mNumberOfValidStations++;
            }
        }
        // The leftover rows are hidden and their tags cleared. Their alpha is reset to 0.3, so a
        // row that returns starts dimmed. When more than five stations are found, this loop does
        // not run.
        for (i = stations.size(); i < views.length; i++) {
            views[i].setVisibility(View.GONE);
            views[i].setTag(null);
            views[i].setAlpha(0.3f);
        }

        // With no valid station the how-to text replaces the found and tap prompts. The plural
        // message shows stations.size(), which also counts invalid and unshown stations.
        if (mNumberOfValidStations == 0) {
            mFoundText.setVisibility(View.GONE);
            mTapToContinueGroup.setVisibility(View.GONE);
            mHowToText.setVisibility(View.VISIBLE);
        } else if (mNumberOfValidStations == 1) {
            mRoot.setClickable(true);
            mFoundText.setVisibility(View.VISIBLE);
            mFoundText.setText(R.string.wizard_found_one_station);
            mTapToContinueGroup.setVisibility(View.VISIBLE);
            mTapToContinue.setText(R.string.wizard_tap_to_continue);
            mHowToText.setVisibility(View.GONE);
        } else {
            // With several valid stations a tap on the screen no longer picks one; only the rows
            // respond.
            mRoot.setClickable(false);
            mFoundText.setVisibility(View.VISIBLE);
            mFoundText.setText(getString(R.string.wizard_found_n_stations, stations.size()));
            mTapToContinueGroup.setVisibility(View.VISIBLE);
            mTapToContinue.setText(R.string.wizard_tap_a_station_to_continue);
            mHowToText.setVisibility(View.GONE);
        }
        if (mHasError) {
            mErrorTextView.setVisibility(View.VISIBLE);
            mErrorTextView.setText(mErrorMessage);
        } else {
            mErrorTextView.setVisibility(View.GONE);
        }
    }
}
