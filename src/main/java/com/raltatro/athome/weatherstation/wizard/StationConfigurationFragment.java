/*
 * Drives a wizard screen that fetches a weather station's sensor configuration over HTTPS, shows
 * up to four paired sensors, and lets the user add or remove sensors before continuing. A small
 * state machine decides which view groups are shown: every transition sets mState and then calls
 * updateUi. Requests go through HttpsUtils, whose answers arrive in update as Observer
 * notifications. Configuration replies are parsed with Gson and passed to configurationReceived,
 * which either displays them or keeps polling until the sensor count changes. State,
 * configuration, latest action and error text survive recreation through the saved instance state,
 * and a nested Handler swaps the reset instruction images every second while the fragment is
 * started.
 */
package com.raltatro.athome.weatherstation.wizard;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.utils.HttpsUtils;
import com.raltatro.athome.weatherstation.utils.JsonUtils;
import com.raltatro.athome.weatherstation.utils.StationSensorConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Observable;
import java.util.Observer;

public class StationConfigurationFragment extends WizardFragment implements Observer {

    private static final boolean DBG = false;
    private static final String TAG = "StationConfigurationFragment";

    /**
     * Each transition method checks the current state and throws IllegalStateException otherwise.
     * Constants are saved by ordinal in onSaveInstanceState, so reordering them changes what a
     * restored value means.
     */
    private enum State {
        INIT, GETTING_CONFIGURATION, ERROR_WHILE_GETTING_CONFIGURATION, CONFIGURATION_DISPLAYED, ADDING, WAITING_FOR_UPDATED_CONFIGURATION
    }
    private State mState = State.INIT;

    /**
     * Remembers whether the last change was an add or a remove, so the success toast can name it;
     * INVALID until the first action. It is also saved by ordinal.
     */
    private enum Action {
        INVALID, ADD, REMOVE
    }
    private Action mLatestAction = Action.INVALID;

    /**
     * Read from the wizard data in onCreateView; an empty value makes onCreateView throw.
     */
    private String mStationIp;

    private View mWaitingGroup;
    private View mWaitingIcon;
    private TextView mWaitingMessage;
    private View mErrorGroup;
    private TextView mErrorMessage;
    private View mConfigGroup;
    /**
     * These four rows are fixed; updateConfigurationUi later overwrites their ids with 1 to 4, and
     * the long-click handler reads those ids.
     */
    private View mPairedList;
    private View mPaired1;
    private View mPaired2;
    private View mPaired3;
    private View mPaired4;
    private View mAddNewSensorButton;
    private View mEmptyView;
    private View mContinueButton;
    private View mAddingGroup;
    private ImageView mResetSoilImage;
    private ImageView mResetOutdoorImage;
    private MyAnimationHandler mAnimationHandler = new MyAnimationHandler();
    private View mAddingCancelButton;
    private View mAddingDoneButton;

    private StationSensorConfig mConfig;
    private String mHttpUtilErrorMsg;
    private HttpsUtils mHttpsUtils;
    /**
     * Turns each configuration reply into a StationSensorConfig in update.
     */
    private final Gson mGson = new GsonBuilder().serializeNulls().create();
    /**
     * Counts the extra GET requests sent after the first poll; addDone and removePeripheral reset
     * it to 0. With a limit of 6, replies arrive with counts 0 to 5 and each triggers a retry, so
     * the seventh unchanged reply makes the code give up after seven requests in all.
     */
    private int mConfigurationUpdateTrials;

    /**
     * Maximum number of extra configuration requests sent while waiting for the sensor count to change
     * after adding or removing a sensor, before giving up.
     */
    public final static int NUMBER_OF_TRIALS_TO_GET_UPDATED_CONFIGURATION_AFTER_ADDING = 6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_station_configuration, null);
        
        mWaitingGroup = view.findViewById(R.id.waiting_group);
        mWaitingIcon = view.findViewById(R.id.waiting_icon);
        mWaitingMessage = (TextView) view.findViewById(R.id.waiting_message);
        mErrorGroup = view.findViewById(R.id.error_group);
        mErrorMessage = (TextView) view.findViewById(R.id.error_message);
        mConfigGroup = view.findViewById(R.id.config_group);
        mPairedList = view.findViewById(R.id.list);
        mPaired1 = mPairedList.findViewById(R.id.paired_1);
        mPaired2 = mPairedList.findViewById(R.id.paired_2);
        mPaired3 = mPairedList.findViewById(R.id.paired_3);
        mPaired4 = mPairedList.findViewById(R.id.paired_4);
        mEmptyView = view.findViewById(R.id.empty_view);
        mAddNewSensorButton = view.findViewById(R.id.add_new_sensor_button);
        mContinueButton = view.findViewById(R.id.continue_button);
        mAddingGroup = view.findViewById(R.id.adding_group);
        mResetOutdoorImage = (ImageView) view.findViewById(R.id.reset_outdoor_image);
        mResetSoilImage = (ImageView) view.findViewById(R.id.reset_soil_image);
        mAddingCancelButton = view.findViewById(R.id.adding_cancel_button);
        mAddingDoneButton = view.findViewById(R.id.adding_done_button);

        mAddNewSensorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPeripheral(mStationIp);
            }
        });

        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is enabled only in CONFIGURATION_DISPLAYED, which is entered only
                // after mConfig has been assigned.
                getWizardData().setStationId(mConfig.ID);
                goToNextStep();
            }
        });

        mAddingCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCancel();
            }
        });

        mAddingDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDone();
            }
        });

        // A long click asks for confirmation and then removes the peripheral whose id is read from
        // the row at click time. That id is the one set by updateConfigurationUi, so row 0 sends
        // 1, row 3 sends 4. Returning false reports the long click as not consumed.
        for (View items : new View[] { mPaired1, mPaired2, mPaired3, mPaired4 }) {
            items.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final int peripheralId = v.getId();
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    adb.setMessage(R.string.wizard_do_you_want_to_remove_sensor);
                    adb.setNegativeButton(android.R.string.cancel, null);
                    adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            removePeripheral(mStationIp, peripheralId);
                        }
                    });
                    adb.show();
                    return false;
                }
            });
        }

        mStationIp = getWizardData().getStationIp();
        if (mStationIp.isEmpty()) {
            throw new IllegalArgumentException("Need a mStationIp!");
        }

        // Missing keys fall back to the current values, so a bundle without mState leaves the
        // fragment in INIT.
        if (savedInstanceState != null) {
            mState = State.values()[savedInstanceState.getInt("mState", mState.ordinal())];
            mConfig = (StationSensorConfig) savedInstanceState.getSerializable("mConfig");
            mLatestAction = Action.values()[savedInstanceState.getInt("mLatestAction", mLatestAction.ordinal())];
            mHttpUtilErrorMsg = savedInstanceState.getString("mHttpUtilErrorMsg");
        }
        
        // Runs before HttpsUtils exists; updateUi only touches views and mConfig.
        updateUi();
        
        // Each created view gets a new HttpsUtils. onDestroyView removes this fragment as its
        // observer, so replies to an old instance do not drive a destroyed view.
        mHttpsUtils = new HttpsUtils();
        mHttpsUtils.addObserver(this);
        // A request sent before the screen was recreated answers the old HttpsUtils, so it is
        // sent again.
        if (savedInstanceState != null
                && (mState == State.GETTING_CONFIGURATION || mState == State.WAITING_FOR_UPDATED_CONFIGURATION)) {
            mHttpsUtils.getConfiguration(mStationIp, getActivity());
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHttpsUtils.deleteObserver(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match those read in onCreateView. mConfig goes in as a Serializable, and
        // the restore path casts it back.
        outState.putInt("mState", mState.ordinal());
        outState.putSerializable("mConfig", mConfig);
        outState.putInt("mLatestAction", mLatestAction.ordinal());
        outState.putString("mHttpUtilErrorMsg", mHttpUtilErrorMsg);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only INIT triggers a fetch here. A restored waiting state sent its request again in
        // onCreateView; other restored states keep their screen.
        if (mState == State.INIT) {
            getConfiguration(mStationIp);
        }
        // startAnimation clears any pending step first, so repeated starts do not double the swap
        // rate.
        mAnimationHandler.startAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the pending message stops the swap chain, so no image updates run while the
        // fragment is stopped.
        mAnimationHandler.stopAnimation();
    }

    /**
     * Allowed only from INIT. mState changes only after the request is issued, so a reply
     * delivered before that line would find INIT, which configurationReceived ignores.
     */
    private void getConfiguration(String ip) {
        if (mState != State.INIT) {
            throw new IllegalStateException("getConfiguration() must not be called while in state " + mState);
        }
        
        mHttpsUtils.getConfiguration(ip, getActivity());
        
        mState = State.GETTING_CONFIGURATION;
        updateUi();
    }

    /**
     * The message shown is mHttpUtilErrorMsg, which update sets just before calling this method.
     */
    private void errorWhileGettingConfiguration() {
        if (mState != State.GETTING_CONFIGURATION && mState != State.WAITING_FOR_UPDATED_CONFIGURATION) {
            throw new IllegalStateException("errorWhileGettingConfiguration() must not be called while in state " + mState);
        }
        
        mState = State.ERROR_WHILE_GETTING_CONFIGURATION;
        updateUi();
    }

    /**
     * A first fetch stores the config, shows it and writes both the ID and the config to the
     * wizard data. While waiting after an add or remove, the reply is compared with mConfig. In
     * any other state the reply is dropped.
     */
    private void configurationReceived(StationSensorConfig newConfig) {
        if (mState == State.GETTING_CONFIGURATION) {
            mConfig = newConfig;
            
            mState = State.CONFIGURATION_DISPLAYED;
            updateUi();               
            
            getWizardData().setStationId(mConfig.ID);
            getWizardData().setSensorConfig(mConfig);
        } else if (mState == State.WAITING_FOR_UPDATED_CONFIGURATION) {
            /* Check if the number of sensors changed compared to mConfig. */
            if (newConfig.getNumberOfSensor() == mConfig.getNumberOfSensor()) {
                /* Configuration does not look so new:
                 * If we have tried enough times, we may have failed.
                 * If not, we need to retry.
                 */
                if (mConfigurationUpdateTrials < NUMBER_OF_TRIALS_TO_GET_UPDATED_CONFIGURATION_AFTER_ADDING) {
                    mConfigurationUpdateTrials++;
                    mHttpsUtils.getConfiguration(mStationIp, getActivity());
                } else {
                    // After the last retry the new config is displayed anyway, but in this branch
                    // the wizard data keeps its previous sensor config and no success toast is
                    // shown.
                    Toast.makeText(getActivity(), "FAILED", Toast.LENGTH_SHORT).show();
                    /* Anyway, we will display the new config... */
                    mConfig = newConfig;
                    mState = State.CONFIGURATION_DISPLAYED;
                    updateUi();               
                }
            } else {
                /* The received configuration is updated: the number of sensors changed. */
                mConfig = newConfig;
                mState = State.CONFIGURATION_DISPLAYED;
                updateUi();
                
                // Only the sensor config is refreshed here; the station ID written on the first
                // fetch stays as it was.
                getWizardData().setSensorConfig(mConfig);
                if (mLatestAction == Action.ADD) {
                    Toast.makeText(getActivity(), R.string.wizard_sensor_successfully_added, Toast.LENGTH_LONG).show();
                } else if (mLatestAction == Action.REMOVE) {
                    Toast.makeText(getActivity(), R.string.wizard_sensor_successfully_removed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sends the add request and shows the adding panel. Polling for the new sensor starts only
     * when the user presses done (addDone), not here.
     */
    private void addPeripheral(String ip) {
        if (mState != State.CONFIGURATION_DISPLAYED) {
            throw new IllegalStateException("addPeripheral() must not be called while in state " + mState);
        }
        mLatestAction = Action.ADD;
        String json = JsonUtils.addJson();
        mHttpsUtils.postConfiguration(ip, json, getActivity());
        mState = State.ADDING;
        updateUi();   
    }

    /**
     * The delete request and the first GET are sent back to back without waiting for the POST to
     * answer; the count comparison in configurationReceived then decides when the removal has
     * taken effect.
     */
    private void removePeripheral(String ip, int peripheralIdToRemove) {
        if (mState != State.CONFIGURATION_DISPLAYED) {
            throw new IllegalStateException("removePeripheral() must not be called while in state " + mState);
        }
        mLatestAction = Action.REMOVE;
        String json = JsonUtils.delJson(peripheralIdToRemove);

        mHttpsUtils.postConfiguration(ip, json, getActivity());

        /* Poll the configuration to check that the peripheral has been removed. */
        mConfigurationUpdateTrials = 0;
        mHttpsUtils.getConfiguration(mStationIp, getActivity());
        mState = State.WAITING_FOR_UPDATED_CONFIGURATION;
        updateUi();   
    }

    /**
     * Starts polling with a fresh retry count; each unchanged reply sends the next GET from
     * configurationReceived.
     */
    private void addDone() {
        if (mState != State.ADDING) {
            throw new IllegalStateException("addDone() must not be called while in state " + mState);
        }
        
        /* Poll the configuration to check whether the peripheral has been added. */
        mConfigurationUpdateTrials = 0;
        mHttpsUtils.getConfiguration(mStationIp, getActivity());
        mState = State.WAITING_FOR_UPDATED_CONFIGURATION;
        updateUi();   
    }

    /**
     * Only returns to the displayed configuration. The add request already posted is left as it
     * is, and no poll is sent.
     */
    private void addCancel() {
        if (mState != State.ADDING) {
            throw new IllegalStateException("addCancel() must not be called while in state " + mState);
        }
        
        mState = State.CONFIGURATION_DISPLAYED;
        updateUi();   
    }


    /**
     * Every state sets the waiting, error, config and adding groups, so each screen does not
     * depend on the previous one. Only INIT and WAITING_FOR_UPDATED_CONFIGURATION set the waiting
     * text; GETTING_CONFIGURATION keeps the text already shown.
     */
    private void updateUi() {
        switch (mState) {
        case INIT: {
                mWaitingMessage.setText(R.string.wizard_getting_station_configuration);
                mWaitingGroup.animate().alpha(1f);
                setErrorStuffEnabled(false);
                setConfigResultEnabled(false, false);
                setAddingEnabled(false, false);
                break;
            }
        
        case GETTING_CONFIGURATION: {
                mWaitingGroup.animate().alpha(1f);
                setErrorStuffEnabled(false);
                setConfigResultEnabled(false, false);
                setAddingEnabled(false, true);
                break;
            }

        case ERROR_WHILE_GETTING_CONFIGURATION: {
                mWaitingGroup.animate().alpha(1f);
                // The localized prefix is joined directly to the exception's toString().
                String errorMsg = getString(R.string.wizard_ap_error_while_sending) + mHttpUtilErrorMsg;
                mErrorMessage.setText(errorMsg);
                setErrorStuffEnabled(true);
                setConfigResultEnabled(false, false);
                setAddingEnabled(false, false);
                break;
            }

        case CONFIGURATION_DISPLAYED: {
                mWaitingGroup.animate().alpha(0f);
                setErrorStuffEnabled(false);
                // The rows are filled before the group fades in. This state is entered only after
                // mConfig has been assigned.
                updateConfigurationUi(mConfig);
                setConfigResultEnabled(true, true);
                setAddingEnabled(false, true);
                break;
            }

        case ADDING: {
                // Hides the waiting group at once instead of fading it, so the adding panel
                // appears over an empty background.
                mWaitingGroup.setAlpha(0f);
                setErrorStuffEnabled(false);
                setConfigResultEnabled(false, true);
                setAddingEnabled(true, true);
                break;
            }

        case WAITING_FOR_UPDATED_CONFIGURATION: {
                mWaitingMessage.setText(R.string.wizard_getting_updated_station_configuration);
                mWaitingGroup.animate().alpha(1f);
                setErrorStuffEnabled(false);
                setConfigResultEnabled(false, false);
                setAddingEnabled(false, true);
                break;
            }
        }
    }
    
    /**
     * Maps the four outdoor sensor slots to the four rows in order, showing the empty view when
     * the config reports no sensor. Toasts for unsupported types appear each time the
     * configuration is redrawn.
     */
    private void updateConfigurationUi(StationSensorConfig config) {
        View[] items = new View[] { mPaired1, mPaired2, mPaired3, mPaired4 };
        int[] sensors = new int[] { config.SensorOutdoor0, config.SensorOutdoor1, config.SensorOutdoor2, config.SensorOutdoor3 };

        if (config.getNumberOfSensor() == 0) {
            mPairedList.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mPairedList.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }

        for (int i = 0; i < sensors.length; i++) {
            // Stops if there are more sensor slots than rows.
            if (i >= items.length) {
                break;
            }
            ImageView icon = (ImageView) items[i].findViewById(R.id.icon);
            TextView name = (TextView) items[i].findViewById(R.id.name);
            // Gives slot i the id i+1. The row fields keep their references, so later lookups do
            // not rely on the original ids, and the long-click handler passes this number to
            // delJson.
            items[i].setId(i + 1);
            /* Sensor type codes: 0 none, 1 temperature/humidity, 2 soil, 3 UV/gamma, 4 full weather */
            switch(sensors[i]) {
            case 0: {
                items[i].setVisibility(View.GONE);
                break;
            }
            case 1: {
                items[i].setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.sensor_temperature_humidity);
                name.setText(R.string.sensor_type_th);
                break;
            }
            case 2: {
                items[i].setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.sensor_soil);
                name.setText(R.string.sensor_type_soil);
                break;
            }
            // Types 3, 4 and unknown codes are not shown.
            case 3: {
                items[i].setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Peripheral type not supported: TYPE_UV_GAMMA", Toast.LENGTH_SHORT).show();
                break;
            }
            case 4: {
                items[i].setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Peripheral type not supported: TYPE_FULL_WEATHER", Toast.LENGTH_SHORT).show();
                break;
            }
            default:
                items[i].setVisibility(View.GONE);
                Toast.makeText(getActivity(), "Peripheral type not supported:" + sensors[i], Toast.LENGTH_SHORT).show(); 
            }
        }
    }
    
    /**
     * Showing fades the error group in, while hiding sets it to transparent at once.
     */
    private void setErrorStuffEnabled(boolean enabled) {
        if (enabled) {
            mErrorGroup.animate().alpha(1f);
        } else {
            mErrorGroup.setAlpha(0f);
        }
    }
    
    /**
     * Add and continue are clickable only when the group is enabled, which only
     * CONFIGURATION_DISPLAYED requests.
     */
    private void setConfigResultEnabled(boolean enabled, boolean animated) {
        float alpha = enabled ? 1f : 0f;
        if (animated) {
            mConfigGroup.animate().alpha(alpha);
        } else {
            mConfigGroup.setAlpha(alpha);
        }
        mAddNewSensorButton.setEnabled(enabled);
        mContinueButton.setEnabled(enabled);
    }

    /**
     * When animated, showing slides the panel up from its own height to y 0 while fading it in
     * over 500 ms. setListener(null) is needed because the animator keeps its listener between
     * animations, so the earlier hide listener would otherwise set the panel to GONE when the
     * slide ends.
     */
    private void setAddingEnabled(boolean enabled, boolean animated) {
        if (enabled) {
            if (animated) {
                mAddingGroup.setVisibility(View.VISIBLE);
                mAddingGroup.setY(mAddingGroup.getHeight());
                mAddingGroup.animate().alpha(1f).y(0f).setDuration(500).setInterpolator(new DecelerateInterpolator()).setListener(null);
            } else {
                mAddingGroup.setVisibility(View.VISIBLE);
                mAddingGroup.setAlpha(1f);
            }
         } else {
             if (animated) {
                 // The panel is set to GONE only when the fade ends, so it leaves the layout after
                 // it has faded out; its buttons are disabled at once below.
                 mAddingGroup.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                     @Override
                     public void onAnimationStart(Animator animation) {}
                     @Override
                     public void onAnimationRepeat(Animator animation) {}
                     @Override
                     public void onAnimationEnd(Animator animation) {
                         mAddingGroup.setVisibility(View.GONE);
                     }
                     @Override
                     public void onAnimationCancel(Animator animation) {}
                 });
             } else {
                 mAddingGroup.setVisibility(View.GONE);
                 mAddingGroup.setAlpha(0f);
             }
         }
        mAddingCancelButton.setEnabled(enabled);
        mAddingDoneButton.setEnabled(enabled);
    }
    
    /**
     * data is cast to a Message whose obj is a HttpsUtils.Response. A reply with text is parsed by
     * Gson and passed on; an exception's text is stored before the error state is shown.
     */
    @Override
    public void update(Observable observable, Object data) {
        /* Callback for HttpsUtils.getConfiguration() or HttpsUtils.postConfiguration() */
        Message msg = (Message) data;
        // Only GET_CONFIG messages are handled. A response with neither reply nor exception is
        // ignored, and an exception in a state other than GETTING_CONFIGURATION or
        // WAITING_FOR_UPDATED_CONFIGURATION makes errorWhileGettingConfiguration throw.
        if (msg.what == HttpsUtils.GET_CONFIG) {
            HttpsUtils.Response response = (HttpsUtils.Response) msg.obj;
            if (response.getReply() != null) {
                String json = response.getReply();
                StationSensorConfig config = mGson.fromJson(json, StationSensorConfig.class);
                configurationReceived(config);
            } else if (response.getException() != null){
                mHttpUtilErrorMsg = response.getException().toString();
                errorWhileGettingConfiguration();
            }
        }
    }
    
    @SuppressLint("HandlerLeak")
    class MyAnimationHandler extends Handler {
        /**
         * The value only has to match between startAnimation, stopAnimation and handleMessage.
         */
        private static final int MSG_ARROW_ANIMATION = 0x2DF;
        private int animationStep = 0;
        public MyAnimationHandler() {}
        public void startAnimation() {
            removeMessages(MSG_ARROW_ANIMATION);
            sendEmptyMessage(MSG_ARROW_ANIMATION);
        }
        public void stopAnimation() {
            removeMessages(MSG_ARROW_ANIMATION);
        }
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ARROW_ANIMATION) {
                if (animationStep%2 == 0) {
                    mResetOutdoorImage.setImageResource(R.drawable.reset_outdoor);
                    mResetSoilImage.setImageResource(R.drawable.reset_soil);
                } else {
                    mResetOutdoorImage.setImageResource(R.drawable.reset_outdoor_arrow);
                    mResetSoilImage.setImageResource(R.drawable.reset_soil_arrow);
                }
                animationStep++;
                sendEmptyMessageDelayed(MSG_ARROW_ANIMATION, 1000);
            }
        }
    }

}
