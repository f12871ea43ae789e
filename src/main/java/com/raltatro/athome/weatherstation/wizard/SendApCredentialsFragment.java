/*
 * Runs a wizard step that hands a home Wi-Fi network's name and password to a weather station over
 * the station's own access point, then waits for the station to show up on that home network. A
 * single State value drives a chain of calls: the user's send starts a switch to the station's
 * access point, and the Wi-Fi broadcast receiver reacts when that connection completes. HTTPS
 * replies arriving through the Observer callback move the flow on, the receiver again notices the
 * return to the home network, and the discovery listener finally spots the station and advances
 * the wizard. Each step method checks the state it expects and throws IllegalStateException
 * otherwise. Every step ends by calling updateUi, which redraws the widgets for the new state.
 */
package com.raltatro.athome.weatherstation.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.utils.HttpsUtils;
import com.raltatro.athome.weatherstation.utils.JsonUtils;
import com.raltatro.athome.weatherstation.utils.StationSensorConfig;
import com.raltatro.athome.weatherstation.utils.UiThread;
import com.raltatro.athome.weatherstation.utils.WifiUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Wizard page that both shows the credential form and runs the connection steps; it observes
 * HttpsUtils for request results and registers its own Wi-Fi receiver and discovery listener
 * between onStart and onStop.
 */
public class SendApCredentialsFragment extends WizardFragment implements Observer {

    /**
     * Steps of the flow, in the order they normally occur; the state is saved by ordinal, so
     * reordering or inserting values changes how a saved Bundle is read back.
     */
    private enum State {
        INIT,
        WARNING_INCOMPATIBLE_AP,   // The AP selected by the user is incompatible, user must
                                   // choose another one
        ERROR_FOUND_NO_AP,         // there was a problem finding adequate APs, user must press retry
        CONNECTING_TO_WEATHER_STATION,
        GETTING_STATION_ID,
        ERROR_WHILE_GETTING_STATION_ID,
        SENDING_CREDENTIALS,
        ERROR_WHILE_SENDING,
        RECONNECTING_TO_REGULAR_AP,
        WAITING_FOR_STATION_BROADCAST,
    }

    private static final String TAG="SendApCredentialsFragment";
    /**
     * Current step; each step method checks it before moving on, and updateUi shows the widgets
     * for it.
     */
    private State mState = State.INIT;


    private Spinner mApNameSpinner;
    /**
     * Set by updateApSpinner when no usable AP was found; setEditFieldsEnabled keeps the spinner
     * disabled while this is true, even in states that enable editing.
     */
    private boolean mApNameSpinnerInvalid = false; // true if there is an error, user should not choose an item in the spinner
    private EditText mApPassword;
    private View mSendButton;
    private View mRetryButton; // Allows the user to retry when in the "ERROR" state
    private View mCredentialsGroup; // The group of widgets getting and sending credentials

    private TextView mErrorMessage;
    private View mErrorGroup; // the group containing the error message and the "retry" button

    private View mIncompatibleApMessage; // Warning message about WPA/WPA2 support

    /**
     * Compared with the SSID reported by each CONNECTED broadcast, so that only the connection
     * switchWifiTo asked for moves the flow on.
     */
    private String mTargetApSsid = ""; // The SSID of the AP we want to connect to
                                       // (vs. the SSID we're actually connected to)
    private String mStationId; // The ID of the station, as returned by get_config

    private View mWaitingIcon;
    private TextView mWaitingMessage;
    private TextView mWaitingTimer;
    private TextView mWaitingExplanation;

    /**
     * Set when waiting begins and saved across rotation, so the elapsed-time display keeps
     * counting from the original start.
     */
    private long mWaitingStartTime; // The time when we started to wait for the weather station to show up
    /**
     * Runs mWaitingTimerRunnable repeatedly while the fragment waits for the station broadcast.
     */
    private final Handler mWaitingTimerHandler = new Handler();

    private final Gson mGson = new GsonBuilder().serializeNulls().create();
    /**
     * Created anew on each view creation, with this fragment registered as its observer so request
     * results reach update.
     */
    private HttpsUtils mHttpsUtils;

    /**
     * Text of the last request exception, appended to the error message in the two HTTP error
     * states.
     */
    private String mHttpErrorMsg;

    private DiscoveryThread mDiscoveryThread;

    // hold the name of the AP selected by the user in the spinner
    // we use this to restore the selection on screen rotation
    private String mSelectedApName;

    /**
     * Builds the view, restores the flow's state after recreation, fills the AP list and wires the
     * send, keyboard Done and retry actions before the first updateUi.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_wizard_send_ap_credentials, null);

        mCredentialsGroup = view.findViewById(R.id.credentials);
        mApNameSpinner = (Spinner) view.findViewById(R.id.ap_name_spinner);
        mApPassword = (EditText) view.findViewById(R.id.ap_password);
        mIncompatibleApMessage = view.findViewById(R.id.incompatible_ap_info);
        mSendButton = view.findViewById(R.id.send_button);

        mWaitingIcon = view.findViewById(R.id.waiting_icon);
        mWaitingMessage = (TextView) view.findViewById(R.id.waiting_message);
        mWaitingTimer = (TextView) view.findViewById(R.id.waiting_timer);
        mWaitingExplanation = (TextView) view.findViewById(R.id.waiting_explanation);

        mErrorGroup = view.findViewById(R.id.error_group);
        mErrorMessage = (TextView) view.findViewById(R.id.error_message);
        mRetryButton = view.findViewById(R.id.retry_button);

        // Reset before restoring so a fresh start preselects nothing in particular and the spinner
        // stays on its first item.
        mSelectedApName = "";

        // The state is restored before updateApSpinner so the saved AP name can be reselected, and
        // updateApSpinner may still replace the state with ERROR_FOUND_NO_AP if no AP is found
        // now.
        if(savedInstanceState!=null) {
            mState = State.values()[savedInstanceState.getInt("mState", mState.ordinal())];
            mSelectedApName = savedInstanceState.getString("mSelectedApName", "");
            String apPassword = savedInstanceState.getString("mApPassword", "");
            mApPassword.setText(apPassword);
            mTargetApSsid = savedInstanceState.getString("mTargetApSsid", mTargetApSsid);
            // The error text is read back from the mSendingErrorMsg key; onSaveInstanceState
            // writes the same value under both keys.
            mHttpErrorMsg = savedInstanceState.getString("mSendingErrorMsg", mHttpErrorMsg);
            mWaitingStartTime = savedInstanceState.getLong("mWaitingStartTime", mWaitingStartTime);
            mStationId = savedInstanceState.getString("mStationId", mStationId);
        }

        updateApSpinner();

        // Pressing Done on the password keyboard behaves like the send button; other editor
        // actions are returned as not handled.
        mApPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    connectToWeatherStation();
                    handled = true;
                }
                return handled;
            }
        });

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectToWeatherStation();
            }
        });

        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryAfterError();
            }
        });

        // Draws the restored or initial state once all widgets and listeners are in place.
        updateUi();

        mHttpsUtils = new HttpsUtils();
        mHttpsUtils.addObserver(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mHttpsUtils.deleteObserver(this);
        // The waiting timer restarts from updateUi when the view is created again.
        stopWaitingCounterUpdate();
    }

    /**
     * Saves everything needed to redraw and continue the flow after recreation; the password field
     * is guarded because this can run when no view was created.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putInt("mState", mState.ordinal());
        outState.putString("mSelectedApName", mSelectedApName);
        if(mApPassword!=null) outState.putString("mApPassword", mApPassword.getText().toString());
        outState.putString("mTargetApSsid", mTargetApSsid);
        outState.putString("mHttpErrorMsg", mHttpErrorMsg);
        outState.putLong("mWaitingStartTime", mWaitingStartTime);
        outState.putString("mSendingErrorMsg", mHttpErrorMsg);
        outState.putString("mStationId", mStationId);
    }

    /**
     * Starts listening for Wi-Fi connection changes and station discovery while the fragment is
     * visible; the flag avoids registering the receiver twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");


        if(!mWifiManagerReceiverRegistered) {
            // Listen to intents to know when we switched wifi connection
            getActivity().registerReceiver(mWifiManagerReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            mWifiManagerReceiverRegistered = true;
        }

        mDiscoveryThread = DiscoveryThread.getInstance(getActivity().getApplicationContext());
        mDiscoveryThread.addListener(mDiscoveryListener);
        // Access point scanning is turned off for the shared discovery thread; this step only
        // needs stations that have joined the home network.
        mDiscoveryThread.setAccessPointScanning(false);
    }

    /**
     * Undoes onStart: unregisters the receiver if registered, detaches the discovery listener and
     * aborts the discovery thread, so no step advances while stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        if(mWifiManagerReceiverRegistered) {
            getActivity().unregisterReceiver(mWifiManagerReceiver);
            mWifiManagerReceiverRegistered = false;
        }

        mDiscoveryThread.removeListener(mDiscoveryListener);
        mDiscoveryThread.abort();
    }

    /**
     * Updates the AP Names spinner
     * asks WiFi manager for a list of all available APs
     */
    private void updateApSpinner() {

        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        // Null while Wi-Fi is off.
        if (configs == null) {
            configs = new ArrayList<WifiConfiguration>();
        }

        // Scan results are whatever the last Wi-Fi scan produced; retryAfterError starts a new
        // scan before calling this again.
        List<ScanResult> scans = wifiManager.getScanResults();

        ArrayList<AP> adapterData = new ArrayList<AP>();

        // 1. Remove the weather station's own AP from the list (if we run the wizard for a second time, we'll have
        //  one for the configured weather station + one newly found ==> we don't want to connect to the configured one!)

        Iterator<WifiConfiguration> iterator = configs.iterator();
        // Removal goes through the iterator so the list can be changed while it is walked.
        while(iterator.hasNext()) {
            WifiConfiguration config = iterator.next();
            String ssidNoQuotes = WifiUtils.removeQuotation(config.SSID);
            if(ssidNoQuotes.equals(WizardActivity2.WEATHER_STATION_AP_SSID)) iterator.remove();
        }

        // 2. Starting with the list of configured APs, we iterate on them and check which ones are in "range" (are in the scan results)
        //  This way, only APs in range are shown (instead of every single AP we've ever successfully connected to)
        //  Also, we don't show 5GHz APs, since they are incompatible with the weather station wifi

        iterator = configs.iterator();
        while(iterator.hasNext()) {
            WifiConfiguration config = iterator.next();
            String ssidNoQuotes = WifiUtils.removeQuotation(config.SSID);

            boolean inRange = false;
            boolean encryptionSupported = false;
            // Every scan entry is checked, so when one SSID appears on several radios the last
            // non-5 GHz entry decides the encryption flag; an SSID seen only at 5 GHz stays out of
            // range.
            for(ScanResult scan : scans) {
                if(scan!=null && scan.SSID!=null) {
                    if(scan.SSID.equals(ssidNoQuotes)) {
                        if(!is5GHzAp(scan)) {
                            inRange = true;
                            encryptionSupported = hasSupportedEncryption(scan);
                        }
                    }
                }
            }

            if(inRange) {
                Log.d(TAG, "AP " + ssidNoQuotes + " is in range (encryptionSupported=" + encryptionSupported + ")");
                adapterData.add(new AP(ssidNoQuotes, encryptionSupported));
            } else {
                Log.d(TAG, "AP " + ssidNoQuotes + " is not in range");
            }
        }

        if(adapterData.isEmpty()) {
            // No configured AP in range: fall back to every AP found by the scan
            for(ScanResult scan : scans) {
                String ssid = WifiUtils.removeQuotation(scan.SSID);
                if(ssid!=null && !ssid.isEmpty() && !is5GHzAp(scan) && !(WizardActivity2.WEATHER_STATION_AP_SSID.equals(ssid))) {
                    adapterData.add(new AP(ssid, hasSupportedEncryption(scan)));
                }
            }
        }

        // An empty list puts the flow straight into ERROR_FOUND_NO_AP and locks the spinner,
        // leaving retry as the only action.
        if(adapterData.isEmpty()) {
            // Something went wrong while looking for acceptable APs. Display an error immediately
            mState = State.ERROR_FOUND_NO_AP;
            mApNameSpinnerInvalid = true;
        } else {
            mApNameSpinnerInvalid = false;
        }

        SpinnerAdapter adapter = new ApNameSpinnerAdapter(getActivity(), adapterData);
        mApNameSpinner.setAdapter(adapter);
        // Setting the adapter and later calling setSelection both trigger onItemSelected, which
        // redraws the UI and may change the state.
        mApNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemSelected "+position);
                AP item = (AP)parent.getAdapter().getItem(position);

                // Choosing an AP, before sending, resets the state from its encryption support
                // alone. Unsupported APs get the warning state, which blocks sending. A selection
                // made again by a recreated view keeps a later state.
                mSelectedApName = item.mSsid;
                if (mState == State.INIT || mState == State.WARNING_INCOMPATIBLE_AP) {
                    mState = item.mEncryptionSupported ? State.INIT : State.WARNING_INCOMPATIBLE_AP;
                }

                updateUi();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.d(TAG, "onNothingSelected");
            }
        });

        // Reselects the AP chosen before recreation or retry by matching its name; with no match
        // the spinner stays on its default item.
        for(int n=0;n<adapter.getCount(); n++) {
            String name = ((AP)adapter.getItem(n)).mSsid;
            if(name.equals(mSelectedApName)) {
                mApNameSpinner.setSelection(n);
                break;
            }
        }
    }

    /**
     * Sets every relevant widget for each state, so a state's look does not depend on the state
     * before it; each of the ten states is handled.
     */
    private void updateUi() {

        switch(mState) {
            case INIT: {
                setEditFieldsEnabled(true);
                mCredentialsGroup.setVisibility(View.VISIBLE);
                mIncompatibleApMessage.setVisibility(View.GONE);
                mSendButton.setEnabled(true);
                mSendButton.animate().alpha(1f);
                mWaitingIcon.setAlpha(0f);
                mWaitingMessage.setAlpha(0f);

                setErrorStuffEnabled(false);
                setWaitingTimerStuffEnabled(false);
                break;
            }
            case WARNING_INCOMPATIBLE_AP: {
                // The password is disabled after setEditFieldsEnabled(true), which would otherwise
                // re-enable it; the spinner stays usable so another AP can be picked.
                setEditFieldsEnabled(true);
                mApPassword.setEnabled(false);
                mCredentialsGroup.setVisibility(View.VISIBLE);
                mIncompatibleApMessage.setVisibility(View.VISIBLE);
                mSendButton.setEnabled(false);
                mSendButton.animate().alpha(0f);
                mWaitingIcon.setAlpha(0f);
                mWaitingMessage.setAlpha(0f);

                setErrorStuffEnabled(false);
                setWaitingTimerStuffEnabled(false);
                break;
            }
            case ERROR_FOUND_NO_AP: {
                setEditFieldsEnabled(false);
                mCredentialsGroup.setVisibility(View.VISIBLE);
                mIncompatibleApMessage.setVisibility(View.GONE);
                mSendButton.setEnabled(false);
                mSendButton.animate().alpha(0f);
                mWaitingIcon.setAlpha(0f);
                mWaitingMessage.setAlpha(0f);

                mErrorMessage.setText(R.string.wizard_ap_error_no_wifi_acces_point_found);
                setErrorStuffEnabled(true);
                setWaitingTimerStuffEnabled(false);
                break;
            }
            case CONNECTING_TO_WEATHER_STATION: {
                setEditFieldsEnabled(false);
                mCredentialsGroup.setVisibility(View.VISIBLE);
                mIncompatibleApMessage.setVisibility(View.GONE);
                mSendButton.setEnabled(false);
                mSendButton.animate().alpha(0f);
                mWaitingIcon.animate().alpha(1f);
                mWaitingMessage.animate().alpha(1f);
                mWaitingMessage.setText(R.string.wizard_ap_connecting);


                setErrorStuffEnabled(false);
                setWaitingTimerStuffEnabled(false);
                break;
            }
            case GETTING_STATION_ID:
            case SENDING_CREDENTIALS: {
                setEditFieldsEnabled(false);
                mCredentialsGroup.setVisibility(View.VISIBLE);
                mIncompatibleApMessage.setVisibility(View.GONE);
                mSendButton.setEnabled(false);
                mSendButton.animate().alpha(0f);
                mWaitingIcon.animate().alpha(1f);
                mWaitingMessage.animate().alpha(1f);
                mWaitingMessage.setText(R.string.wizard_ap_sending);


                setErrorStuffEnabled(false);
                setWaitingTimerStuffEnabled(false);
                break;
            }

            case ERROR_WHILE_GETTING_STATION_ID:
            case ERROR_WHILE_SENDING: {
                setEditFieldsEnabled(false);
                mCredentialsGroup.setVisibility(View.VISIBLE);
                mIncompatibleApMessage.setVisibility(View.GONE);
                mSendButton.setEnabled(false);
                mSendButton.animate().alpha(0f);
                mWaitingIcon.setAlpha(0f);
                mWaitingMessage.setAlpha(0f);


                // The same message serves both HTTP failure states: the fixed prefix followed by
                // the exception text stored by update.
                String errorMsg = getString(R.string.wizard_ap_error_while_sending) + mHttpErrorMsg;
                setErrorStuffEnabled(true);
                mErrorMessage.setText(errorMsg);
                setWaitingTimerStuffEnabled(false);
                break;
            }
            case RECONNECTING_TO_REGULAR_AP: {
                setEditFieldsEnabled(false);
                mCredentialsGroup.setVisibility(View.VISIBLE);
                mIncompatibleApMessage.setVisibility(View.GONE);
                mSendButton.setEnabled(false);
                mSendButton.animate().alpha(0f);
                mWaitingIcon.animate().alpha(1f);
                mWaitingMessage.animate().alpha(1f);
                mWaitingMessage.setText(R.string.wizard_ap_disconnecting);

                setErrorStuffEnabled(false);
                setWaitingTimerStuffEnabled(false);
                break;
            }
            case WAITING_FOR_STATION_BROADCAST: {
                setEditFieldsEnabled(false);
                mCredentialsGroup.setVisibility(View.GONE);
                mIncompatibleApMessage.setVisibility(View.GONE);
                mSendButton.setEnabled(false);
                mSendButton.animate().alpha(0f);
                mWaitingIcon.animate().alpha(1f);
                mWaitingMessage.animate().alpha(1f);
                mWaitingMessage.setText(R.string.wizard_ap_waiting_for_weather_station_to_connect);
                // The text is cleared so the previous count does not flash before the timer
                // runnable first fires 200 ms later.
                mWaitingTimer.setText("");

                setErrorStuffEnabled(false);
                setWaitingTimerStuffEnabled(true);
                break;
            }
        }
    }

    /**
     * Enabling still leaves the spinner disabled when no valid AP exists; disabled fields are
     * dimmed to 30% opacity.
     */
    private void setEditFieldsEnabled(boolean enabled) {
        mApNameSpinner.setEnabled(enabled && !mApNameSpinnerInvalid);
        mApPassword.setEnabled(enabled);
        mCredentialsGroup.setAlpha(enabled ? 1 : 0.3f);
    }

    /**
     * Showing the error group fades it in, while hiding is immediate, so stale errors vanish at
     * once.
     */
    private void setErrorStuffEnabled(boolean enabled) {
        mRetryButton.setEnabled(enabled);
        if (enabled) {
            mErrorGroup.animate().alpha(1f);
        } else {
            mErrorGroup.setAlpha(0f);
        }
    }

    /**
     * Enabling restarts the repeating timer; disabling only clears the text and hides the
     * explanation.
     */
    private void setWaitingTimerStuffEnabled(boolean enabled) {
        if(enabled) {
            startWaitingCounterUpdate();
            mWaitingExplanation.setVisibility(View.VISIBLE);
        } else {
            mWaitingTimer.setText("");
            mWaitingExplanation.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * First step of sending: only allowed from INIT, it either asks the station for its
     * configuration at once when the phone is already on the station's AP, or switches Wi-Fi and
     * lets the receiver continue.
     */
    private void connectToWeatherStation() {
        Log.d(TAG, "connectToWeatherStation");

        if(mState!=State.INIT) throw new IllegalStateException("connectToWeatherStation() must not be called while in state "+mState);

        mState = State.CONNECTING_TO_WEATHER_STATION;

        String currentlyConnected = WifiUtils.getCurrentSSID(getActivity());

        if(currentlyConnected!=null && currentlyConnected.equals(WizardActivity2.WEATHER_STATION_AP_SSID)) {
            // We're already connected to the station!
            Log.d(TAG, "connectToWeatherStation: already connected to the weather station!");
            // getConfiguration needs CONNECTING_TO_WEATHER_STATION, which is why the state is set
            // before this branch.
            getConfiguration();

        } else {
            switchWifiTo(WizardActivity2.WEATHER_STATION_AP_SSID);
        }

        updateUi();
    }

    /**
     * Starts the configuration request that carries the station's ID; the reply comes back through
     * update as a GET_CONFIG message.
     */
    private void getConfiguration() {
        Log.d(TAG, "getConfiguration");

        if(mState!=State.CONNECTING_TO_WEATHER_STATION)
            throw new IllegalStateException("getConfiguration() must not be called while in state "+mState);

        mHttpsUtils.getConfiguration(getActivity());
        mState = State.GETTING_STATION_ID;
        updateUi();
    }

    /**
     * Stores the station's ID in the wizard data and immediately sends the credentials while still
     * in GETTING_STATION_ID, the state sendCredentials requires.
     */
    private void configurationReceived(StationSensorConfig config) {
        Log.d(TAG, "configurationReceived "+config);

        if(mState!=State.GETTING_STATION_ID)
            throw new IllegalStateException("configurationReceived() must not be called while in state "+mState);

        // A missing, empty or placeholder ID is replaced by the ID the wizard already holds from
        // the station's AP, with quotes removed.
        if(config.ID==null || config.ID.isEmpty() || config.ID.equals("000000000000")) {
            // Workaround: the station returned no usable ID, we'll use the ID of the AP
            mStationId = WifiUtils.removeQuotation(getWizardData().getStationId());
            Log.d(TAG, "Received a null ID from the station!, using the one for the AP instead: " + mStationId);
        } else {
            mStationId = config.ID;
        }


        Log.d(TAG, "configurationReceived mStationId = "+mStationId);
        Log.d(TAG, "getWizardData().setStationId("+mStationId+")");
        getWizardData().setStationId(mStationId);
        sendCredentials();
    }

    private void errorWhileGetConfiguration() {
        Log.d(TAG, "errorWhileGetConfiguration");

        if(mState!=State.GETTING_STATION_ID)
            throw new IllegalStateException("errorWhileGetConfiguration() must not be called while in state "+mState);

        mState = State.ERROR_WHILE_GETTING_STATION_ID;
        updateUi();
    }

    /**
     * Posts the selected SSID and the typed password as JSON to the station; the reply arrives in
     * update as a POST_CREDENTIALS message.
     */
    private void sendCredentials() {

        Log.d(TAG, "sendCredentials");

        if(mState!=State.GETTING_STATION_ID)
            throw new IllegalStateException("sendCredentials() must not be called while in state "+mState);
        // Relies on the spinner having a selected AP, which holds because sending starts only from
        // INIT and an empty list forces ERROR_FOUND_NO_AP.
        AP selectedAp = (AP)mApNameSpinner.getSelectedItem();
        String ssid = WifiUtils.removeQuotation(selectedAp.mSsid);
        String password = mApPassword.getText().toString();

        String asJson = JsonUtils.config2Json(ssid, password);
        Log.d(TAG, "Sending credentials "+ssid);

        mHttpsUtils.postCredentials(asJson, getActivity());

        mState = State.SENDING_CREDENTIALS;
        updateUi();
    }

    private void errorWhileSending() {
        Log.d(TAG, "errorWhileSending");

        if(mState!=State.SENDING_CREDENTIALS)
            throw new IllegalStateException("errorWhileSending() must not be called while in state "+mState);

        mState = State.ERROR_WHILE_SENDING;
        updateUi();
    }

    /**
     * Returns to INIT from any of the three error states; when no AP was found it first rescans
     * and rebuilds the list, other errors keep the current list and inputs.
     */
    private void retryAfterError() {
        Log.d(TAG, "retryAfterError");

        if(mState!=State.ERROR_WHILE_SENDING && mState!=State.ERROR_WHILE_GETTING_STATION_ID &&
                mState!=State.ERROR_FOUND_NO_AP)
            throw new IllegalStateException("retryAfterError() must not be called while in state "+mState);

        if(mState == State.ERROR_FOUND_NO_AP) {
            // we need to scan first
            mErrorGroup.animate().alpha(0f);
            WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            wifiManager.startScan();

            // The one-second delay gives the scan time to produce results; if the list is still
            // empty, updateApSpinner puts the flow back into ERROR_FOUND_NO_AP.
            UiThread.runDelayed(1000, new Runnable() {
                @Override
                public void run() {
                    mState = State.INIT;
                    updateApSpinner();
                    updateUi();
                }
            });
        } else {
            mState = State.INIT;
            updateUi();
        }


    }

    /**
     * After the credentials were accepted, forgets the station's AP and switches back to the AP
     * the user chose, so the phone does not rejoin the station's network.
     */
    private void reconnectToRegularAp() {
        Log.d(TAG, "reconnectToRegularAp");

        if(mState!=State.SENDING_CREDENTIALS)
            throw new IllegalStateException("reconnectToRegularAp() must not be called while in state "+mState);

        mState = State.RECONNECTING_TO_REGULAR_AP;

        // First remove the weather station's AP from the list of available APs
        removeAP(WizardActivity2.WEATHER_STATION_AP_SSID);

        AP selectedAp = (AP)mApNameSpinner.getSelectedItem();
        String ssid = WifiUtils.removeQuotation(selectedAp.mSsid);

        switchWifiTo(ssid);

        updateUi();
    }

    /**
     * Entered once the phone is back on the chosen AP; records the start time for the elapsed
     * display and waits for the discovery thread to report the station.
     */
    private void waitForWeatherStationBroadcast() {
        Log.d(TAG, "waitForWeatherStationBroadcast");

        if(mState!=State.RECONNECTING_TO_REGULAR_AP)
            throw new IllegalStateException("waitForWeatherStationBroadcast() must not be called while in state "+mState);

        mState = State.WAITING_FOR_STATION_BROADCAST;
        mWaitingStartTime = System.currentTimeMillis();

        updateUi();

        // We'll get notified via the mDiscoveryListener callback
    }

    /**
     * Removing pending callbacks first keeps a single timer chain, even when updateUi shows the
     * waiting state more than once.
     */
    private void startWaitingCounterUpdate() {
        mWaitingTimerHandler.removeCallbacks(mWaitingTimerRunnable);
        mWaitingTimerHandler.postDelayed(mWaitingTimerRunnable, 200);
    }

    private void stopWaitingCounterUpdate() {
        mWaitingTimerHandler.removeCallbacks(mWaitingTimerRunnable);
    }

    /**
     * Call this to switch the default wifi to an AP identified by its SSID.
     * If it is not configured yet and is the weather station's AP, it is added
     */
    private void switchWifiTo(final String ssid) {
        Log.d(TAG, "switchWifiTo("+ssid+")");

        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

        // Stored before switching so the receiver can tell the requested connection from any other
        // network change.
        mTargetApSsid = ssid;

        // Looking if we already know the target AP
        List<WifiConfiguration> configuredAPs = wifiManager.getConfiguredNetworks();

        for(WifiConfiguration i : configuredAPs){
            wifiManager.disableNetwork(i.networkId);
        }
        // Only the first saved entry with a matching SSID is enabled, after which the method
        // returns.
        for(WifiConfiguration i : configuredAPs){
            String itemSsidNoQuotes = WifiUtils.removeQuotation(i.SSID);
            if(itemSsidNoQuotes!=null && itemSsidNoQuotes.equals(mTargetApSsid)) {
                Log.d(TAG, "   enableNetwork " + itemSsidNoQuotes);
                boolean ret = wifiManager.enableNetwork(i.networkId, true);
                Log.d(TAG, "(a) wifiManager.enableNetwork(" + i.networkId + " / " + itemSsidNoQuotes + ") returns " + ret);

                wifiManager.reassociate();

                return;
            }
        }


        // A network the phone has not saved is created here: the station's open one, or the
        // chosen AP with the password sent to the station.
        if(mTargetApSsid.equals(WizardActivity2.WEATHER_STATION_AP_SSID)) {
            // Create a new entry
            WifiConfiguration wc = new WifiConfiguration();
            // WifiConfiguration expects an ASCII SSID wrapped in double quotes; KeyMgmt.NONE
            // declares the station's AP as an open network.
            wc.SSID = "\"" + WizardActivity2.WEATHER_STATION_AP_SSID + "\"";
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wc.hiddenSSID = false;
            wc.status = WifiConfiguration.Status.ENABLED;
            int id = wifiManager.addNetwork(wc);
            Log.d(TAG, "   addNetwork " + mTargetApSsid + " returns " + id);

            boolean ret = wifiManager.enableNetwork(id, true);
            Log.d(TAG, "(b) wifiManager.enableNetwork(" + id + " / " + mTargetApSsid + ") returns " + ret);
        } else {
            WifiConfiguration wc = new WifiConfiguration();
            wc.SSID = "\"" + mTargetApSsid + "\"";
            // The new network is a pre-shared-key network using the same password that was sent to
            // the station, also in double quotes.
            wc.preSharedKey = "\"" + mApPassword.getText().toString() + "\"";
            wifiManager.enableNetwork(wifiManager.addNetwork(wc), true);
        }
    }

    /**
     * Removes every saved network whose unquoted SSID equals the given one, so duplicate entries
     * all go.
     */
    private void removeAP(String ssid) {
        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

        List<WifiConfiguration> configuredAPs = wifiManager.getConfiguredNetworks();

        for(WifiConfiguration config : configuredAPs){
            String configSsidNoQuotes = WifiUtils.removeQuotation(config.SSID);
            if(ssid.equals(configSsidNoQuotes)) {
                Log.d(TAG, "removeAP: removing "+config.SSID+"/"+config.networkId);
                wifiManager.removeNetwork(config.networkId);
            }
        }
    }

    private boolean mWifiManagerReceiverRegistered = false;
    /**
     * Reacts only to Wi-Fi reaching CONNECTED on the SSID that switchWifiTo targeted, and then
     * only in the two states that wait for a switch; other connections are logged and ignored.
     */
    BroadcastReceiver mWifiManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        // connected to an access point
                        String ssidNoQuotes = WifiUtils.removeQuotation(wifiInfo.getSSID());
                        // The same target match means different things by state: the station's AP
                        // leads to the configuration request, the chosen AP leads to waiting for
                        // the broadcast.
                        if(mTargetApSsid.equals(ssidNoQuotes)) {
                            if(mState==State.CONNECTING_TO_WEATHER_STATION) {
                                Log.d(TAG, "Switched to " + wifiInfo.getSSID() + " - let's get its ID (configuration)");
                                getConfiguration();
                            } else if(mState==State.RECONNECTING_TO_REGULAR_AP) {
                                Log.d(TAG, "Switched to " + wifiInfo.getSSID() + " - let's wait for the weather station to show up");
                                waitForWeatherStationBroadcast();
                            }
                        } else {
                            Log.d(TAG, "Switched to "+wifiInfo.getSSID()+" - nothing to do");
                        }

                    }

                }
            }
        }
    };

    /**
     * One spinner entry: the unquoted SSID and whether its scan advertised a supported
     * pre-shared-key encryption.
     */
    private static class AP {

        public final String mSsid;
        public final boolean mEncryptionSupported;

        public AP(String ssid, boolean encryptionSupported) {
            mSsid = ssid;
            mEncryptionSupported = encryptionSupported;
        }
    }

    /**
     * Shows the AP list in the spinner, with each row's item being the AP object that the
     * selection listener and sendCredentials cast back.
     */
    private class ApNameSpinnerAdapter extends BaseAdapter {

        final LayoutInflater mLayoutInflater;
        final List<AP> mAPs;

        public ApNameSpinnerAdapter(Context context, List<AP> APs) {
            mLayoutInflater = LayoutInflater.from(context);
            mAPs = APs;
        }

        @Override
        public int getCount() {
            return mAPs.size();
        }

        @Override
        public Object getItem(int position) {
            return mAPs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as IDs, since the list is rebuilt whole rather than edited.
            return position;
        }


        @Override
        public boolean isEnabled(int position){
            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            AP ap = mAPs.get(position);
            View v;

            // A new row is inflated on every call instead of reusing convertView.
            v = mLayoutInflater.inflate(R.layout.item_wizard_ap_list, null);

            TextView tv = (TextView)v.findViewById(R.id.name);
            tv.setText(ap.mSsid);

            // APs without supported encryption are shown in a different text color; choosing one
            // leads to the incompatible-AP warning.
            if(!ap.mEncryptionSupported) {
                tv.setTextColor(0xffff0000);
            }

            return v;
        }
    }

    /**
     * Frequencies are in MHz, so a 2.4 GHz channel such as 2437 gives false and a 5 GHz channel
     * such as 5180 gives true.
     */
    private static boolean is5GHzAp(ScanResult scanResult) {
        return scanResult.frequency>4000;
    }

    /**
     * Checks the capabilities text for PSK, so "[WPA2-PSK-CCMP][ESS]" counts as supported and an
     * open "[ESS]" does not.
     */
    private static boolean hasSupportedEncryption(ScanResult scanResult) {
        return scanResult.capabilities.contains("PSK");
    }


    /**
     * Receives HttpsUtils results: msg.what names the request and msg.obj holds the Response; each
     * result either moves the flow to its next step or into an error state.
     */
    @Override
    public void update(Observable observable, Object data) {
        // A non-null reply means success, and a null reply with an exception
        // means failure.
        Message msg = (Message) data;

        Log.d(TAG, "update "+msg.what+" "+msg.obj);

        if(msg.what==HttpsUtils.GET_CONFIG) {
            HttpsUtils.Response response = (HttpsUtils.Response)msg.obj;
            if(response.getReply()!=null) {
                Log.d(TAG,"GET_CONFIG successful: " +response.getReply());
                // The reply text is parsed with Gson, but it is acted on only while still in
                // GETTING_STATION_ID; otherwise it is dropped.
                StationSensorConfig config = mGson.fromJson(response.getReply(), StationSensorConfig.class);
                if(mState==State.GETTING_STATION_ID) {
                    configurationReceived(config);
                }
            } else if(response.getException()!=null) {
                Log.d(TAG,"Error returned by GET_CONFIG: " +response.getException());
                mHttpErrorMsg = response.getException().toString();
                errorWhileGetConfiguration();
            }
        } else if(msg.what==HttpsUtils.POST_CREDENTIALS) {
            HttpsUtils.Response response = (HttpsUtils.Response) msg.obj;

            // A response with neither a reply nor an exception changes nothing and leaves the flow
            // in SENDING_CREDENTIALS.
            if(response.getReply()==null) {
                if(response.getException()!=null) {
                    Log.d(TAG, "Error while sending: " + response.getException());
                    mHttpErrorMsg = response.getException().toString();
                    errorWhileSending();
                }

            } else {
                Log.d(TAG, "Credentials sent successfully ("+response.getReply()+")");
                reconnectToRegularAp();
            }
        }
    }



    /**
     * Ends the step: only while waiting for the broadcast does it look through the found stations
     * for one that is not in AP mode and carries the expected ID.
     */
    private DiscoveryThread.Listener mDiscoveryListener = new DiscoveryThread.Listener() {

        @Override
        public void onUpdate() {
            Log.d(TAG, "mDiscoveryListener onUpdate");

            if(mState == State.WAITING_FOR_STATION_BROADCAST) {


                List<DiscoveryThread.DiscoveredStation> stations = mDiscoveryThread.getFoundStations();
                for (DiscoveryThread.DiscoveredStation s : stations) {
                    if (!s.isAPmode() && mStationId.equals(s.getId())) {
                        // That's our station!
                        Log.d(TAG, "mDiscoveryListener onUpdate This is our station! Let's proceed to configuration now");

                        getWizardData().setStationIp("https://" + s.getAddress());

                        goToNextStep();

                        stopWaitingCounterUpdate();
                    } else {
                        Log.d(TAG, "mDiscoveryListener onUpdate: not our station: " + s.getId() + " (" + s.getAddress() + ")");
                    }
                }
            }
        }

        @Override
        public void onError(int errorCode, String msg, Exception exception) {
            // Discovery errors are only logged; the flow stays in its current state.
            Log.e(TAG, "mDiscoveryListener onError "+errorCode+" "+msg, exception);
        }
    };

    /**
     * Shows the time since mWaitingStartTime as minutes and zero-padded seconds, e.g. 125000 ms
     * elapsed gives dt 125, m 2, s 5 and "2:05".
     */
    private final Runnable mWaitingTimerRunnable = new Runnable() {

        @Override
        public void run() {
            long t = System.currentTimeMillis();
            long dt = (t-mWaitingStartTime)/1000L; // elapsed time in seconds

            long m = dt / 60; // minutes
            long s = dt % 60; // seconds

            if(mWaitingTimer!=null) mWaitingTimer.setText(String.format(Locale.US,"%d:%02d", m,s));
            // Reschedules itself every 200 ms until stopWaitingCounterUpdate or
            // startWaitingCounterUpdate removes it.
            mWaitingTimerHandler.postDelayed(this, 200); // reschedule a call in 200ms
        }
    };

}
