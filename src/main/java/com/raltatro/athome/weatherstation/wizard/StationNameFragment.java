/*
 * Wizard step where the user types a station name. The field is filled first from the text saved
 * in the instance state, else from the name StationManager already holds for the wizard's station
 * id, else from the location chosen earlier in the wizard. The keyboard's Done action and the
 * continue button both go through setNameAndGo, which stores the text in the wizard data and then
 * moves to the next step.
 */
package com.raltatro.athome.weatherstation.wizard;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.PlacePreferences;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.stations.StationManager;

public class StationNameFragment extends WizardFragment {

    private static final String TAG = "StationNameFragment";
    private EditText mNameEdit;
    private View mContinueButton;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        final View view = inflater.inflate(R.layout.fragment_wizard_station_name, null);
        
        String nameEditInit = "";
        // A saved empty string is treated like no saved text. If the user cleared the field and
        // then rotated, the prefill below runs again.
        if (savedInstanceState != null) {
            nameEditInit = savedInstanceState.getString("mNameEdit", nameEditInit);
        }
        
        mNameEdit = (EditText) view.findViewById(R.id.name_edit);
        mNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                
                // Only the Done action is consumed. Returning false for any other action leaves it
                // to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setNameAndGo();
                    handled = true;
                }
                return handled;
            }
        });
        
        if (nameEditInit.isEmpty()) {
            // The name already stored for this station id wins over the location name. The
            // location name is used only when there is no stored name or it is empty.
            String currentName = StationManager.getInstance(getActivity()).getStationName(getWizardData().getStationId());
            if (currentName != null && !currentName.isEmpty()) {
                mNameEdit.setText(currentName);
            } else {
                PlacePreferences.PlaceLocation stationLocation = getWizardData().getStationLocation();
                if (stationLocation != null) {
                    mNameEdit.setText(stationLocation.getLocationName());
                }
            }
        }
        
        mContinueButton = view.findViewById(R.id.continue_button);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNameAndGo();
            }
        });
        
        return view;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mNameEdit is null until onCreateView has run, and in that case nothing is saved.
        if (mNameEdit != null) {
            outState.putString("mNameEdit", mNameEdit.getText().toString());
        }
    }

    private void setNameAndGo() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the step changes, so it does not stay over the next step.
        imm.hideSoftInputFromWindow(mNameEdit.getWindowToken(), 0);
        
        // The text is stored as typed and may be empty. The registration step only applies a
        // non-empty name.
        getWizardData().setStationName(mNameEdit.getText().toString());

        // The Handler is bound to the looper of the calling UI thread, and goToNextStep runs 500
        // ms later. Each call posts its own run.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                goToNextStep();
            }
        }, 500);
    }
}
