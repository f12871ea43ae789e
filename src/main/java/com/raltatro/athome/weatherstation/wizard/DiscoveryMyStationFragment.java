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
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.utils.UiThread;

/**
 * The fragment waiting until the station with the wizard's station ID is discovered
 * on the local network, then going to the next step with its address.
 */
public class DiscoveryMyStationFragment extends WizardFragment {
    private static final String TAG = "DiscoveryMyStationFragment";
    private DiscoveryThread mDiscoveryThread;

    private ImageView mWaitingIcon;
    private View mHowToText;
    private boolean mHasError = false;
    private String mErrorMessage = null;
    private TextView mErrorTextView;
    /**
     * Read from the wizard data in each onCreateView and never saved. An empty ID throws, and a
     * null ID fails at isEmpty.
     */
    private String mMyStationID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mHasError = savedInstanceState.getBoolean("mHasError", mHasError);
            mErrorMessage = savedInstanceState.getString("mErrorMessage", mErrorMessage);
        }

        mMyStationID = getWizardData().getStationId();
        if (mMyStationID.isEmpty()) {
            throw new IllegalArgumentException("Found no valid EXTRA_STATION_ID! (this is mandatory)");
        }

        View view = inflater.inflate(R.layout.fragment_wizard_discovery_my_station, null);

        mWaitingIcon = (ImageView) view.findViewById(R.id.waiting_icon);
        mHowToText = view.findViewById(R.id.wizard_you_must_be_on_the_same_wifi);
        mErrorTextView = (TextView) view.findViewById(R.id.error_message);

        // This shows either the restored error or the how-to text before discovery has started.
        updateUi();

        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mHasError", mHasError);
        outState.putString("mErrorMessage", mErrorMessage);
    }


    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator;
        // A positive nextAnim is an animator resource. The waiting icon is hidden while it runs
        // and fades in at the end; no taps need blocking on this screen.
        if (nextAnim > 0) {
            animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mWaitingIcon.setAlpha(0f);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mWaitingIcon.animate().alpha(1f).start();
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
        // Only stations on the regular network are searched; DiscoveryFragment turns access-point
        // scanning on.
        mDiscoveryThread.setAccessPointScanning(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        mDiscoveryThread.removeListener(mDiscoveryListener);
        // The listener is removed before the abort, and onStart registers it again.
        mDiscoveryThread.abort();
    }


    private DiscoveryThread.Listener mDiscoveryListener = new DiscoveryThread.Listener() {
        @Override
        public void onUpdate() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "mDiscoveryListener onUpdate " + isAdded() + isResumed() + isVisible() + "  this=" + DiscoveryMyStationFragment.this);
                    // Matches seen while the fragment is paused, hidden or detached are skipped
                    // and not retried until the next update.
                    if (isAdded() && isResumed() && isVisible()) {
                        for (DiscoveryThread.DiscoveredStation s : mDiscoveryThread.getFoundStations()) {
                            // The first station whose ID matches wins, and the loop stops right
                            // after goToNextStep.
                            if (mMyStationID.equals(s.getId())) {
                                final String ip = "https://" + s.getAddress();
                                Log.d(TAG, "Found our station: " + mMyStationID + " / " + ip);
                                getWizardData().setStationIp(ip);
                                goToNextStep();
                                break;
                            }
                        }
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
            // This redraw runs without checking whether the fragment is added, resumed or visible.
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
        if (mDiscoveryThread == null) {
            mDiscoveryThread = DiscoveryThread.getInstance(getActivity().getApplicationContext());
        }
        // The error replaces the how-to text. Since nothing here resets mHasError, the how-to text
        // does not come back once an error has been shown.
        if (mHasError) {
            mHowToText.setVisibility(View.GONE);
            mErrorTextView.setVisibility(View.VISIBLE);
            mErrorTextView.setText(mErrorMessage);
        } else {
            mHowToText.setVisibility(View.VISIBLE);
            mErrorTextView.setVisibility(View.GONE);
        }
    }
}
