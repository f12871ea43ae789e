package com.raltatro.athome.weatherstation.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatro.athome.weatherstation.R;

/**
 * First step of the CO2 calibration path: explains the calibration; its button goes on.
 */
public class C02CalibrationIntroductionFragment extends WizardFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wizard_co2_calibration_introduction, null);
        view.findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextStep();
            }
        });
        return view;
    }
}
