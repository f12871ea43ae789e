package com.raltatro.athome.weatherstation.wizard;

import android.app.Fragment;
import android.content.Context;

/**
 * Base class for all wizard fragments.
 * Each step of the wizard will have its own fragment
 */
public abstract class WizardFragment extends Fragment {

	/**
	 * Each step must be identified by a FragmentTag, that can be used by the FragmentManager to retrieve each one of them
	 * @return the unique fragment tag that represent this Fragment
	 */
	public String getTagName() {
		// All instances of one step class share this tag. The activity reuses a fragment found
		// under it, names the back stack entry with it, and passes it to the Path.
		return getClass().getName();
	}
	
	/**
	 * to know whether the step is needed, i.e. perform checks to ensure this step is really needed, invalid step or step already performed so you don't need to do it again
	 * default behaviour is step needed
	 * @return true if the step is needed, false otherwise
	 */
	public boolean isNeeded(Context context) {
		return true;
	}
	
	/**
	 * determines whether this step should be skipped when user press back, or should it be accessible from the back stack.
	 * by default, a step should always be accessible, if you want to skip some steps, override this one.
	 * @return true if the step should be skipped when going back
	 */
	public boolean mustBeSkippedWhenBack() {
		return false;
	}
	
	/**
	 * get the dataholder fragment where you should store your data
	 * @return the WizardDataFragment that is needed by all WizardFragment so that data are retain while orientation changes
	 */
	protected WizardDataFragment getWizardData() {
		// Same lookup as in WizardActivity2. The activity adds this fragment before any step, so a
		// missing one throws.
		WizardDataFragment wdf = (WizardDataFragment) getFragmentManager().findFragmentByTag(WizardDataFragment.getFragmentTag());
		if(wdf == null) {
			throw new IllegalStateException("There should always be a WizardDataFragment instance in the FragmentManager. I must be created and added by the Activity");
		}
		return wdf;
	}
	
	/**
	 * go to next step in the wizard. must be called from the UI elements
	 */
	protected void goToNextStep() {
		// Also throws when the fragment is detached, since getActivity() then returns null and
		// fails instanceof.
		if (!(getActivity() instanceof WizardActivity2)) {
			throw new IllegalStateException ("This fragment currently works with WizardActivity2 only!");
		}
		WizardActivity2 activity = (WizardActivity2) getActivity();
		activity.goToNextStep();
	}
}
