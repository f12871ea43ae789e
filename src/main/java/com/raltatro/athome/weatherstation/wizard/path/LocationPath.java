/*
 * Runs the wizard steps that set the station location and then update its registration.
 * getNextStep moves mCurrentPosition forward and drops the manual location screen when the
 * WizardDataFragment reports that a location is already set. It then instantiates the chosen class
 * and recurses past any fragment whose isNeeded is false. It returns null at the end of the list
 * or when instantiation fails, and back navigation is decided per step by asking a new instance of
 * the named fragment.
 */
package com.raltatro.athome.weatherstation.wizard.path;

import android.content.Context;
import android.util.Log;

import com.raltatro.athome.weatherstation.wizard.StationLocationFragment;
import com.raltatro.athome.weatherstation.wizard.StationManualLocationFragment;
import com.raltatro.athome.weatherstation.wizard.StationRegistrationUpdateFragment;
import com.raltatro.athome.weatherstation.wizard.WizardActivity2;
import com.raltatro.athome.weatherstation.wizard.WizardDataFragment;
import com.raltatro.athome.weatherstation.wizard.WizardFragment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * LocationPath is a wizard path to configure the station location
 * (as a dynamic step by step procedure)
 */
public class LocationPath extends Path implements Serializable {
    /** For serialization (implements Serializable) */
    private static final long serialVersionUID = 1L;

    /** The TAG for logs */
    private static final String TAG = "LocationPath";

    /** the list of the fragments of the wizard, in their order */
    static final Class<?>[] STEPS = {
        StationLocationFragment.class,
        StationManualLocationFragment.class,
        StationRegistrationUpdateFragment.class
    };

    /** The current step (that has been (or is) shown to the user) */
    int mCurrentPosition = -1;

    /** A WizardDataFragment; not serialized, so a restored path looks it up again */
    private transient WizardDataFragment mDataFragment;
    
    /** Constructor */
    public LocationPath(WizardDataFragment dataFragment) {
        mDataFragment = dataFragment;
    }

    @Override
    public WizardFragment getNextStep (Context context) {
        WizardFragment nextStep = null;
        if (mDataFragment == null) {
            // mDataFragment is transient, so it is null after deserialization and is taken from
            // the context, which must then be a WizardActivity2.
            mDataFragment = ((WizardActivity2) context).getWizardData();
        }
        mCurrentPosition ++;
        if (mCurrentPosition >= STEPS.length) {
            Log.d(TAG, "End reached");
        } else {
            Class<?> nextStepClass = STEPS[mCurrentPosition];
            
            // With a location set, the call that would show StationManualLocationFragment at 1
            // returns StationRegistrationUpdateFragment at 2 instead.
            if (mDataFragment.isStationLocationSet()) {
                if (nextStepClass == StationManualLocationFragment.class) {
                    Log.d(TAG, "Skipping step " + nextStepClass);
                    mCurrentPosition ++;
                    if (mCurrentPosition >= STEPS.length) {
                        // should not happen
                        Log.d(TAG, "End reached (3)");
                        return null;
                    }
                    nextStepClass = STEPS[mCurrentPosition];
                }
            }

            try {
                nextStep = (WizardFragment)nextStepClass.newInstance();
                // The recursive call advances again and re-applies the location check, so a run of
                // unneeded steps is passed over.
                while (nextStep != null && !nextStep.isNeeded(context)) {
                    nextStep = getNextStep(context);
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
                // An instantiation failure ends the path with null, while the cursor keeps its
                // advanced value.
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
            // The name is compared with the fully qualified class name, and a name not in STEPS
            // leaves the cursor unchanged.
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
                    // A fresh instance is built just to read mustBeSkippedWhenBack, so each step
                    // class decides for itself. Failures become an IllegalArgumentException.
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
        // Any name not found among STEPS is rejected rather than treated as skippable.
        throw new IllegalArgumentException("doesThisStepNeedToBeSkippedWhenBack: Found no step with name " + fragment);
    }

    @Override
    public void setCurrentPositionToBeginning() {
        // Index 0 treats StationLocationFragment as current. The next getNextStep then starts from
        // StationManualLocationFragment or, with a location set, from
        // StationRegistrationUpdateFragment.
        mCurrentPosition = 0;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only the cursor is serialized, and the data fragment is recovered lazily in getNextStep.
        out.writeInt(mCurrentPosition);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        mCurrentPosition = in.readInt();
    }

}
