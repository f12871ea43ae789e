package com.raltatro.athome.weatherstation.wizard.path;

import android.content.Context;

import com.raltatro.athome.weatherstation.wizard.WizardFragment;

import java.io.Serializable;

/**
 * The Path class must be extended by all objects describing a full path (with all its steps) for the wizard
 */
public abstract class Path implements Serializable {
    
    /**
     * @param currentActivity a Context
     * @return the next step (or null if none)
     */
    public abstract WizardFragment getNextStep(Context currentActivity);
    
    /**
     * @param lastStep the last step (the next step to call getNextStep)
     */
    public abstract void setCurrentPosition(String lastStep);
    
    /**
     * The method that tells whether we must be skipped when going back on it.
     * Note the implementation is left to the Path, in order to distinguish the context,
     * i.e. when this method is called.
     * @param currentStep currentStep is the name of the step
     * @return true if the step must be skipped when coming back from it
     */
    public abstract boolean doesThisStepNeedToBeSkippedWhenBack(String currentStep);

    /**
     * Place the cursor back at the beginning of the path
     */
    public abstract void setCurrentPositionToBeginning();

}
