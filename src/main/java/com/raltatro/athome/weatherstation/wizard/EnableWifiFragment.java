/*
 * Wizard step that lets the user turn Wi-Fi on and moves forward once the device is connected. A
 * switch drives WifiManager directly. A receiver, registered from onStart to onStop, mirrors the
 * Wi-Fi state onto the switch and connection progress onto a status line. A completed supplicant
 * state, seen by the receiver or checked in onStart, posts a delayed goToNextStep that onStop
 * cancels.
 */
package com.raltatro.athome.weatherstation.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.R;

public class EnableWifiFragment extends WizardFragment {
    private static final String TAG = "EnableWifiFragment";

    private WifiManager mWifiManager;
    private Switch mWifiSwitch;
    private TextView mStateTv;

    private final Handler mHandler = new Handler();
    
    @Override
    public boolean isNeeded(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return !wm.isWifiEnabled();
    }

    @Override
    public boolean mustBeSkippedWhenBack() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_enable_wifi, null);
        
        mWifiSwitch = (Switch) view.findViewById(R.id.wifi_switch);
            // Takes the current Wi-Fi state at creation; later changes come from the receiver.
            mWifiSwitch.setChecked(mWifiManager.isWifiEnabled());
            mWifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.d(TAG, "onCheckedChanged " + isChecked);
                    // The request is asynchronous, and the switch settles as state broadcasts
                    // arrive.
                    mWifiManager.setWifiEnabled(isChecked);
                }
            });

        mStateTv = (TextView)view.findViewById(R.id.state);
        mStateTv.setText("");
        return view;
    }

    /**
     * Prevents registering twice or unregistering a receiver that was never registered.
     */
    private boolean mWifiManagerReceiverRegistered = false;
    
    @Override
    public void onStart() {
        super.onStart();
        if (!mWifiManagerReceiverRegistered) {            
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            getActivity().registerReceiver(mWifiManagerReceiver, filter);
            mWifiManagerReceiverRegistered = true;
        }
        // The step that onStop dropped, or a connection completed meanwhile, moves on now.
        if (mWifiManager.isWifiEnabled()
                && SupplicantState.COMPLETED.equals(mWifiManager.getConnectionInfo().getSupplicantState())) {
            // Waits 500 ms before moving on, the same delay the receiver uses.
            mHandler.postDelayed(mGoToNextStep, 500);
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (mWifiManagerReceiverRegistered) {            
            getActivity().unregisterReceiver(mWifiManagerReceiver);
            mWifiManagerReceiverRegistered = false;
        }
        // Drops a pending step so that the wizard does not advance after the fragment has stopped.
        mHandler.removeCallbacks(mGoToNextStep);
    }
    
    private final Runnable mGoToNextStep = new Runnable() {
        @Override
        public void run() {
            goToNextStep();
        }
    };

    final BroadcastReceiver mWifiManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int wifiState = intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE);
                Log.d(TAG, "onReceive wifiState " + wifiState);
                // The first switch locks the control during transitions. The second shows the
                // target state, so ENABLING already appears checked and DISABLING unchecked.
                switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLING:
                case WifiManager.WIFI_STATE_ENABLING:
                    // Means "user interaction impossible"
                    mWifiSwitch.setEnabled(false);
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                case WifiManager.WIFI_STATE_ENABLED:
                    // Means "user interaction possible"
                    mWifiSwitch.setEnabled(true);
                    break;
                default:
                    break;
                }
                switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLING:
                case WifiManager.WIFI_STATE_DISABLED:
                    mWifiSwitch.setChecked(false);
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                case WifiManager.WIFI_STATE_ENABLED:
                    mWifiSwitch.setChecked(true);
                    break;
                default:
                    break;
                }
                // The connection status line is cleared only once Wi-Fi is fully off.
                if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    mStateTv.setText("");
                }
            } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                SupplicantState supplicantState = intent.getExtras().getParcelable(WifiManager.EXTRA_NEW_STATE);
                Log.d(TAG, "onReceive supplicantState " + supplicantState);
                
                // Supplicant events that arrive while Wi-Fi is off clear the status instead of
                // showing an SSID.
                if (!mWifiManager.isWifiEnabled()) {
                    mStateTv.setText("");
                } else {
                    String ssid = mWifiManager.getConnectionInfo().getSSID();
                if (SupplicantState.COMPLETED.equals(supplicantState)) {
                    mStateTv.setText(getString(R.string.wizard_connected_to, ssid));
                    // Several COMPLETED events post one delayed goToNextStep.
                    mHandler.removeCallbacks(mGoToNextStep);
                    mHandler.postDelayed(mGoToNextStep, 500);
                } else if (!isSsidValid(ssid)) {
                        mStateTv.setText(R.string.wizard_connecting);
                } else {
                        mStateTv.setText((getString(R.string.wizard_connecting_to, ssid)));
                    }
                }
            }
        }
        
        // Treats null, empty, "0x" and "<unknown ssid>" as no usable SSID.
        private boolean isSsidValid(String ssid) {
            return ssid != null && !ssid.isEmpty() && !"0x".equals(ssid) && !"<unknown ssid>".equals(ssid);
        }
    };
}
