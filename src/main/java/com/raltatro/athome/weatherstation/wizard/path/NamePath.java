/*
 * Runs a two-step wizard that edits the station name and then updates its registration.
 * getNextStep advances mCurrentPosition, reflects the class at that index into a fragment, and
 * recurses past it when isNeeded is false. It returns null at the end or on instantiation failure.
 * Skipping on the way back is decided by a new instance of the named step.
 */
package com.raltatro.athome.weatherstation.wizard.path;

import android.content.Context;
import android.util.Log;

import com.raltatro.athome.weatherstation.wizard.StationNameFragment;
import com.raltatro.athome.weatherstation.wizard.StationRegistrationUpdateFragment;
import com.raltatro.athome.weatherstation.wizard.WizardFragment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * NamePath is a wizard path to configure only the station name
 * (as a dynamic step by step procedure)
 */
public class NamePath extends Path implements Serializable {
    /** For serialization (implements Serializable) */
    private static final long serialVersionUID = 1L;

    /** The TAG for logs */
    private static final String TAG = "NamePath";

    /** the list of the fragments of the wizard, in their order */
    static final Class<?>[] STEPS = {
        StationNameFragment.class,
        StationRegistrationUpdateFragment.class
    };

    /** The current step (that has been (or is) shown to the user) */
    int mCurrentPosition = -1;

    @Override
    public WizardFragment getNextStep (Context context) {
        WizardFragment nextStep = null;
        // With every step needed, the first call from -1 gives StationNameFragment, the second
        // StationRegistrationUpdateFragment, and every later call null.
        mCurrentPosition ++;
        if (mCurrentPosition >= STEPS.length) {
            Log.d(TAG, "End reached");
        } else {
            Class<?> nextStepClass = STEPS[mCurrentPosition];
            try {
                nextStep = (WizardFragment)nextStepClass.newInstance();
                // If StationNameFragment is not needed, the recursion moves on to
                // StationRegistrationUpdateFragment at index 1.
                while (nextStep != null && !nextStep.isNeeded(context)) {
                    nextStep = getNextStep(context);
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
                // An instantiation error returns null, so callers see it as the end of the path.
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
            // Matches fully qualified names only, and an unmatched name keeps the current index.
            if (STEPS[i].getName().equals(currentFragment)) {
                mCurrentPosition = i;
                break;
            }
        }
    }

    @Override
    public boolean doesThisStepNeedToBeSkippedWhenBack(String fragment) {
        for (int i = 0; i < STEPS.length ; i++) {
            if (STEPS[i].getName().equals(fragment)) {
                try {
                    // The answer comes from a freshly constructed fragment, not from one already
                    // shown.
                    WizardFragment frag = (WizardFragment)STEPS[i].newInstance();
                    return frag.mustBeSkippedWhenBack();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                    throw new IllegalArgumentException("doesThisStepNeedToBeSkippedWhenBack: failed to instanciate the fragment " + fragment);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    throw new IllegalArgumentException("doesThisStepNeedToBeSkippedWhenBack: failed to instanciate the fragment " + fragment);
                }
            }
        }
        // Thrown when the name matches neither step.
        throw new IllegalArgumentException("doesThisStepNeedToBeSkippedWhenBack: Found no step with name " + fragment);
    }

    @Override
    public void setCurrentPositionToBeginning() {
        // With index 0, StationNameFragment is treated as current, and the next call yields
        // StationRegistrationUpdateFragment if it is needed.
        mCurrentPosition = 0;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Just the index is kept, so readObject must read the same single int.
        out.writeInt(mCurrentPosition);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        mCurrentPosition = in.readInt();
    }
}
