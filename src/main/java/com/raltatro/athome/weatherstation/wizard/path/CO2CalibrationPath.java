/*
 * Steps the wizard through a fixed CO2 calibration sequence by keeping an index into STEPS. Each
 * getNextStep call advances the index, instantiates the fragment class found there and moves on
 * past any fragment whose isNeeded is false, returning null once the end is passed. The other
 * methods move the same index, and serialization stores only that index.
 */
package com.raltatro.athome.weatherstation.wizard.path;

import android.content.Context;
import android.util.Log;

import com.raltatro.athome.weatherstation.wizard.C02CalibrationFragment;
import com.raltatro.athome.weatherstation.wizard.C02CalibrationIntroductionFragment;
import com.raltatro.athome.weatherstation.wizard.DiscoveryMyStationFragment;
import com.raltatro.athome.weatherstation.wizard.EnableWifiFragment;
import com.raltatro.athome.weatherstation.wizard.WizardFragment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * CO2CalibrationPath is a wizard path to calibrate the CO2 sensor
 * (Solution similar to ConfigurationPath)
 */
public class CO2CalibrationPath extends Path implements Serializable {
    /** For serialization (implements Serializable) */
    private static final long serialVersionUID = 1L;

    /** The TAG for logs */
    private static final String TAG = "CO2CalibrationPath";

    /** the list of the fragments of the wizard, in their order */
    static final Class<?>[] STEPS = {
        C02CalibrationIntroductionFragment.class,
        EnableWifiFragment.class,
        DiscoveryMyStationFragment.class,
        C02CalibrationFragment.class
    };

    /** The current step (that has been (or is) shown to the user) */
    int mCurrentPosition = -1;

    @Override
    public WizardFragment getNextStep (Context context) {
        WizardFragment nextStep = null;
        // Incrementing first turns the initial -1 into index 0, and the index stays advanced when
        // null is returned.
        mCurrentPosition ++;
        if (mCurrentPosition >= STEPS.length) {
            Log.d(TAG, "End reached");
        } else {
            Class<?> nextStepClass = STEPS[mCurrentPosition];
            try {
                nextStep = (WizardFragment)nextStepClass.newInstance();
                // The recursive call advances again and applies the same test. So if
                // EnableWifiFragment is not needed, a call going from 0 to 1 ends on
                // DiscoveryMyStationFragment at 2.
                while (nextStep != null && !nextStep.isNeeded(context)) {
                    nextStep = getNextStep(context);
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
                nextStep = null;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                nextStep = null;
            }
        }
        return nextStep;
    }

    @Override
    public void setCurrentPosition(String currentFragment) {
        for (int i = 0; i < STEPS.length ; i++) {
            // getName gives the fully qualified class name. With no match the index is left
            // unchanged, and on a match the next getNextStep returns the step after it.
            if (STEPS[i].getName().equals(currentFragment)) {
                mCurrentPosition = i;
                break;
            }
        }
    }

    @Override
    public boolean doesThisStepNeedToBeSkippedWhenBack(String fragment) {
        Log.d(TAG, "doesThisStepNeedToBeSkippedWhenBack returns true");
        return true;
    }

    @Override
    public void setCurrentPositionToBeginning() {
        // Index 0 marks the first step as current, so the next getNextStep starts at STEPS[1].
        mCurrentPosition = 0;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(mCurrentPosition);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        mCurrentPosition = in.readInt();
    }

}
