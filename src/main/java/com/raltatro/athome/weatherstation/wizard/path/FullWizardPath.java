/*
 * Builds the main setup wizard from an ordered list of eleven fragment classes, choosing each next
 * screen from the station state held in a WizardDataFragment. getNextStep advances
 * mCurrentPosition, then applies fixed skip rules in order: the welcome screen when
 * skipWelcomeScreen was called, the location and name screens when the station is already
 * registered, the AP credentials screen when the station is not in AP mode, and the manual
 * location screen when a location is set. The chosen class is instantiated, and if its isNeeded is
 * false the method recurses to the next index. Back navigation asks a fresh instance of the named
 * fragment whether to skip it.
 */
package com.raltatro.athome.weatherstation.wizard.path;

import android.content.Context;
import android.util.Log;

import com.raltatro.athome.weatherstation.wizard.DiscoveryFragment;
import com.raltatro.athome.weatherstation.wizard.EnableWifiFragment;
import com.raltatro.athome.weatherstation.wizard.EndFragment;
import com.raltatro.athome.weatherstation.wizard.RegistrationCheckFragment;
import com.raltatro.athome.weatherstation.wizard.RegistrationFragment;
import com.raltatro.athome.weatherstation.wizard.SendApCredentialsFragment;
import com.raltatro.athome.weatherstation.wizard.StationConfigurationFragment;
import com.raltatro.athome.weatherstation.wizard.StationLocationFragment;
import com.raltatro.athome.weatherstation.wizard.StationManualLocationFragment;
import com.raltatro.athome.weatherstation.wizard.StationNameFragment;
import com.raltatro.athome.weatherstation.wizard.WelcomeFragment;
import com.raltatro.athome.weatherstation.wizard.WizardActivity2;
import com.raltatro.athome.weatherstation.wizard.WizardDataFragment;
import com.raltatro.athome.weatherstation.wizard.WizardFragment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * FullWizardPath is the main "full" wizard path to configure the station.
 * It chains all daughter steps
 * (that should be simple Screen Fragments to decide the next step)
 */
public class FullWizardPath extends Path implements Serializable {
    /** For serialization (implements Serializable) */
    private static final long serialVersionUID = 1L;

    /** The TAG for logs */
    private static final String TAG = "FullWizardPath";

    /** the list of the fragments of the wizard, in their order */
    static final Class<?>[] STEPS = {
        WelcomeFragment.class,
        EnableWifiFragment.class,
        DiscoveryFragment.class,
        SendApCredentialsFragment.class,
        StationConfigurationFragment.class,
        RegistrationCheckFragment.class,
        StationLocationFragment.class,
        StationManualLocationFragment.class,
        StationNameFragment.class,
        RegistrationFragment.class,
        EndFragment.class
    };

    /** A WizardDataFragment; not serialized, so a restored path looks it up again */
    private transient WizardDataFragment mDataFragment;
    /**
     * Set only by skipWelcomeScreen. It is not serialized, so a deserialized path has it false.
     */
    private boolean mSkipWelcomeScreen = false;
    
    /** The current step (that has been (or is) shown to the user) */
    int mCurrentPosition = -1;
    
    /** Constructor */
    public FullWizardPath(WizardDataFragment dataFragment) {
        mDataFragment = dataFragment;
    }

    /**
     * skipWelcomeScreen must be called in order to skip the WelcomeScreen
     */
    public void skipWelcomeScreen() {
        mSkipWelcomeScreen = true;
    }
    
    @Override
    public WizardFragment getNextStep (Context context) {
        WizardFragment ret = null;
        if (mDataFragment == null) {
            // The data fragment is transient, so after deserialization it is fetched again here.
            // The context must then be a WizardActivity2, or the cast fails.
            mDataFragment = ((WizardActivity2) context).getWizardData();
        }
        mCurrentPosition ++;
        if (mCurrentPosition >= STEPS.length) {
            Log.d(TAG, "End reached");
        } else {
            Class<?> nextStep = STEPS[mCurrentPosition];

            // maybe skip the welcome screen
            if (mSkipWelcomeScreen) {
                // WelcomeFragment sits at index 0, so this only applies on the first call from -1.
                // After setCurrentPositionToBeginning the cursor is already past it.
                if (nextStep == WelcomeFragment.class) {
                    Log.d(TAG, "Skipping step " + nextStep);
                    mCurrentPosition ++;
                    if (mCurrentPosition >= STEPS.length) {
                        Log.d(TAG, "End reached (2)");
                        return ret;
                    }
                    nextStep = STEPS[mCurrentPosition]; 
                }
            }

            if (mDataFragment.isStationAlreadyRegistered()) {
                // Skips the run of location and name screens: from RegistrationCheckFragment at 5,
                // the cursor moves through 6, 7 and 8 and lands on RegistrationFragment at 9.
                while ((nextStep == StationLocationFragment.class)
                || (nextStep == StationManualLocationFragment.class)
                || (nextStep == StationNameFragment.class)) {
                    Log.d(TAG, "Skipping step " + nextStep);
                    mCurrentPosition ++;
                    if (mCurrentPosition >= STEPS.length) {
                        // should not happen
                        Log.d(TAG, "End reached (3)");
                        return ret;
                    }
                    nextStep = STEPS[mCurrentPosition];
                }
            }
            
            if (!mDataFragment.isStationInAPmode()) {
                // When the station is not in AP mode, the cursor passes from 3 to
                // StationConfigurationFragment at 4.
                while (nextStep == SendApCredentialsFragment.class) {
                    Log.d(TAG, "Skipping step " + nextStep);
                    mCurrentPosition ++;
                    if (mCurrentPosition >= STEPS.length) {
                        // should not happen
                        Log.d(TAG, "End reached (4)");
                        return ret;
                    }
                    nextStep = STEPS[mCurrentPosition];
                }
            }
            
            if (mDataFragment.isStationLocationSet()) {
                // Each rule is tested once, in this order, against the class the previous rules
                // left. For example, after StationLocationFragment at 6, with a location set and
                // the station unregistered, the cursor moves from 7 to StationNameFragment at 8.
                if (nextStep == StationManualLocationFragment.class) {
                    Log.d(TAG, "Skipping step " + nextStep);
                    mCurrentPosition ++;
                    if (mCurrentPosition >= STEPS.length) {
                        // should not happen
                        Log.d(TAG, "End reached (5)");
                        return ret;
                    }
                    nextStep = STEPS[mCurrentPosition];
                }
            }
            
            try {
                ret = (WizardFragment)nextStep.newInstance();
                // isNeeded is checked after the skip rules, and the recursive call applies all the
                // rules again to the following index.
                while (ret != null && !ret.isNeeded(context)) {
                    Log.d(TAG, "Skipping " + nextStep);
                    ret = getNextStep(context);
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
                // Unlike the shorter paths, a failed instantiation is raised as an
                // IllegalArgumentException rather than returned as null.
                throw new IllegalArgumentException("getNextStep: failed to instanciate the fragment " + nextStep);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new IllegalArgumentException("getNextStep: failed to instanciate the fragment " + nextStep);
            }
        }
        return ret;
    }

    @Override
    public void setCurrentPosition(String currentFragment) {
        for (int i = 0; i < STEPS.length ; i++) {
            if (STEPS[i].getName().equals(currentFragment)) {
                // On a match, the next getNextStep continues with the step after currentFragment,
                // with the skip rules applied. An unknown name leaves the cursor where it was.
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
                    // The answer comes from a freshly constructed fragment built only for this
                    // question, not from the one on screen.
                    WizardFragment frag = (WizardFragment)STEPS[i].newInstance();
                    boolean ret = frag.mustBeSkippedWhenBack();
                    Log.d(TAG, "doesThisStepNeedToBeSkippedWhenBack " + fragment + " returns " + ret);
                    return ret;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                    throw new IllegalArgumentException("doesThisStepNeedToBeSkippedWhenBack: failed to instanciate the fragment " + fragment);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    throw new IllegalArgumentException("doesThisStepNeedToBeSkippedWhenBack: failed to instanciate the fragment " + fragment);
                }
            }
        }
        // Reached only when no class name matches, so callers must pass a name from STEPS.
        throw new IllegalArgumentException("doesThisStepNeedToBeSkippedWhenBack: Found no step with name " + fragment);
    }

    @Override
    public void setCurrentPositionToBeginning() {
        mCurrentPosition = 0;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only the cursor is stored, so mSkipWelcomeScreen and mDataFragment are not restored by
        // readObject.
        out.writeInt(mCurrentPosition);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        mCurrentPosition = in.readInt();
    }

}
