package com.raltatro.athome.weatherstation.wizard;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentManager.BackStackEntry;
import android.app.FragmentManager.OnBackStackChangedListener;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.raltatro.athome.weatherstation.MainActivity2;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.wizard.path.CO2CalibrationPath;
import com.raltatro.athome.weatherstation.wizard.path.ConfigurationPath;
import com.raltatro.athome.weatherstation.wizard.path.FullWizardPath;
import com.raltatro.athome.weatherstation.wizard.path.LocationPath;
import com.raltatro.athome.weatherstation.wizard.path.NamePath;
import com.raltatro.athome.weatherstation.wizard.path.Path;
import com.raltatro.retrofit.obj.Station;

/**
 * Hosts each wizard step as a fragment in R.id.root. The Path decides the order of steps, and each
 * back stack entry is named after its step's tag, so the Path position can be resynced from the
 * back stack.
 */
public class WizardActivity2 extends Activity implements OnBackStackChangedListener {
  private static final String TAG = "WizardActivity2";

  public static final String WEATHER_STATION_AP_SSID = "RaltatroWeather";

  // this is the URL to the path where the "weather" API service is located; the system property
  // raltatro.server sets it
  public static final String RALTATRO_SERVER = System.getProperty("raltatro.server", "https://weather-cloud.example/_ah/api/weather/v1/");

  /**
   * Whether to skip the welcome screen and go straight to the registration first step
   */
  public static final String EXTRA_SKIP_WELCOME_SCREEN = "SKIP_WELCOME_SCREEN";
  
  /**
   * The ID of the station we want to configure
   */
  public static final String EXTRA_STATION_ID = "STATION_ID";

  /**
   * Whether to only do the configuration step
   */
  public static final String EXTRA_CONFIGURATION_ONLY = "CONFIGURATION_ONLY";
  
  /**
   * Whether to only do the location step
   */
  public static final String EXTRA_LOCATION_ONLY = "LOCATION_ONLY";
  
  /**
   * Whether to only do the name step
   */
  public static final String EXTRA_NAME_ONLY = "NAME_ONLY";
  
  public static final String EXTRA_STATION_REGISTRATION = "STATION_REGISTRATION";

  /**
   * Whether to only do the CO2 calibration step
   */
  public static final String EXTRA_CO2_CALIBRATION = "C02_CALIBRATION";

  // the discovery thread
  DiscoveryThread mDiscoveryThread;
  
  // the sequence of steps followed by this wizard
  private Path mPath;
  
  // only when the full wizard is run with its welcome screen, the main app is launched at the end
  private boolean mLaunchMainAppAtTheEnd = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    final FragmentManager fm = getFragmentManager();
    // Registered before the first step is committed, so every back stack change, including the
    // first, updates the Path position.
    fm.addOnBackStackChangedListener(this);
    //first, retrieve savedinstancestate if any
    if (savedInstanceState != null) {
      // On recreation the Path and the end-of-wizard flag come back from the bundle, and the
      // FragmentManager restores the step fragments itself.
      mPath = (Path) savedInstanceState.getSerializable("mPath");
      mLaunchMainAppAtTheEnd = savedInstanceState.getBoolean("mLaunchMainAppAtTheEnd",mLaunchMainAppAtTheEnd);
    }
    // check whether there is already the UI fragment that stores all registration data, this is a way to persist information (at least while the activity is running)
    if (getFragmentManager().findFragmentByTag(WizardDataFragment.getFragmentTag()) == null) {
      // if not, create one UI fragment and add it to the activity
      fm.beginTransaction().add(new WizardDataFragment(), WizardDataFragment.getFragmentTag()).commit();
      // do the pending transaction right now
      fm.executePendingTransactions();
    }
    // loading view
    setContentView(R.layout.activity_wizard_2);
    // The data fragment must already be attached here, because getWizardData() below throws if
    // findFragmentByTag cannot see it. This is why executePendingTransactions is called above.
    Fragment fragmentAlreadyInPlace = fm.findFragmentById(R.id.root);
    // A fragment already in R.id.root means a step was restored with the activity. Starting a step
    // again would stack a duplicate.
    if (fragmentAlreadyInPlace == null) {
      if (getIntent() != null) {
        boolean configOnly = getIntent().getBooleanExtra(EXTRA_CONFIGURATION_ONLY, false);
        boolean nameOnly = getIntent().getBooleanExtra(EXTRA_NAME_ONLY, false);
        boolean locationOnly = getIntent().getBooleanExtra(EXTRA_LOCATION_ONLY, false);
        boolean co2CalibrationOnly = getIntent().getBooleanExtra(EXTRA_CO2_CALIBRATION, false);
        String stationId = getIntent().getStringExtra(EXTRA_STATION_ID);
        Station station = (Station) getIntent().getSerializableExtra(EXTRA_STATION_REGISTRATION);
        
        // Only the first flag set in this order applies. Every single-step mode requires
        // EXTRA_STATION_ID and throws IllegalArgumentException without it.
        if (configOnly) {
        	if (stationId == null)
        		throw new IllegalArgumentException("no EXTRA_STATION_ID found while using EXTRA_CONFIGURATION_ONLY!");
        	// setStationId clears the registration flag, location and name when the ID differs
        	// from the stored one.
        	getWizardData().setStationId(stationId);
          mPath = new ConfigurationPath();
          mLaunchMainAppAtTheEnd = false;
        }  else if (locationOnly) {
          	if (stationId == null)
          		throw new IllegalArgumentException("no EXTRA_STATION_ID found while using EXTRA_LOCATION_ONLY!");
          	getWizardData().setStationId(stationId);
            mPath = new LocationPath(getWizardData());
            mLaunchMainAppAtTheEnd = false;
        } else if (nameOnly) {
          	if (stationId == null)
          		throw new IllegalArgumentException("no EXTRA_STATION_ID found while using EXTRA_NAME_ONLY!");
          	getWizardData().setStationId(stationId);
            mPath = new NamePath();
            mLaunchMainAppAtTheEnd = false;
        } else if (co2CalibrationOnly) {
          	if (stationId == null)
          		throw new IllegalArgumentException("no EXTRA_STATION_ID found while using EXTRA_CO2_CALIBRATION!");
          	getWizardData().setStationId(stationId);
            mPath = new CO2CalibrationPath();
            mLaunchMainAppAtTheEnd = false;
        }
      }
      // Still null when no single-step flag was given and nothing was restored, so the full wizard
      // runs.
      if (mPath == null) {
        // if none of those extra are given, then we want the whole Wizard, we might skip the welcome screen though
        mPath = new FullWizardPath(getWizardData());
        boolean skipWelcomeScreen = false;
        if (getIntent() != null) {
          skipWelcomeScreen = getIntent().getBooleanExtra(EXTRA_SKIP_WELCOME_SCREEN, skipWelcomeScreen);
        }
        if (skipWelcomeScreen) {
          ((FullWizardPath)mPath).skipWelcomeScreen();
          // if skip welcome screen, I don't want to relaunch the main app when finishing
          mLaunchMainAppAtTheEnd = false;
        } else {
          // if we didn't skip the welcome screen, we want to launch the app at the end
          mLaunchMainAppAtTheEnd = true;
        }
      }
      // The first step goes through startFragment, which has no enter animation and has no
      // previous fragment to remove.
      startFragment(mPath.getNextStep(this));
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Paired with the registration in onCreate.
    getFragmentManager().removeOnBackStackChangedListener(this);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("mPath", mPath);
    outState.putBoolean("mLaunchMainAppAtTheEnd", mLaunchMainAppAtTheEnd);
    
  }

  @Override
  protected void onStart() {
    super.onStart();
    // start the discovery thread here as we need it for a lot of steps
    mDiscoveryThread = DiscoveryThread.getInstance(getApplicationContext());
  }

  @Override
  protected void onStop() {
    super.onStop();
    // stop the discovery thread
    mDiscoveryThread.abort();
  }

  @Override
  public void onBackStackChanged() {
    // when the back stack is changed, we want to make sure the Path of the step we are on is the current one.
    final FragmentManager fm = getFragmentManager();
    // Entry names are the step tag names given to addToBackStack, which is what setCurrentPosition
    // receives.
    final int backStackEntries = fm.getBackStackEntryCount();
    if ( backStackEntries > 0 ) {
      // the top of the back stack is the step currently displayed
      BackStackEntry entry = fm.getBackStackEntryAt(backStackEntries-1);
      Log.d(TAG,"onBackStackChanged: " + entry.getName());
      mPath.setCurrentPosition(entry.getName());
    } else {
      // we reached the beginning of the stack somehow
      Log.d(TAG,"onBackStackChanged: stack empty");
      mPath.setCurrentPositionToBeginning();
    }
  }

  /**
   * Skip some steps when going back.
   */
  @Override
  public void onBackPressed() {
    final FragmentManager fm = getFragmentManager();
    int backStackEntries = fm.getBackStackEntryCount();
    if ( backStackEntries > 1 ) {
      Log.d(TAG,"onBackPressed entryCount>1");
      String fragName = fm.getBackStackEntryAt(backStackEntries-2).getName();
      if (mPath.doesThisStepNeedToBeSkippedWhenBack(fragName)) {
        // skip this step when pressing back
        Log.d(TAG,"onBackPressed: popBackStack skipping " + fragName);
        fm.popBackStack(fragName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      } else {
        Log.d(TAG,"onBackPressed: popBackStack");
        fm.popBackStack();
      }
    } else if (backStackEntries == 1) {
      // With a single entry there is no earlier step to fall back to. A skippable step ends the
      // activity without popping.
      String fragName = fm.getBackStackEntryAt(0).getName();
      if (mPath.doesThisStepNeedToBeSkippedWhenBack(fragName)) {
        // the only remaining step must be skipped, so exit directly
        Log.d(TAG,"onBackPressed entryCount==1 finish");
        finish();
     } else {
        Log.d(TAG,"onBackPressed entryCount==1 popBackStack -> super");
        fm.popBackStack();
        super.onBackPressed();
      }
    } else {
      Log.d(TAG,"onBackPressed entryCount==0 -> super");
      // finish the activity since there are no entries in the backstack, so the activity should get removed
      super.onBackPressed();
    }
  }

  public WizardDataFragment getWizardData() {
    WizardDataFragment wdf = (WizardDataFragment) getFragmentManager().findFragmentByTag(WizardDataFragment.getFragmentTag());
    if(wdf == null) {
      throw new IllegalStateException("There should always be a WizardDataFragment instance in the FragmentManager. I must be created and added by the Activity");
    }
    return wdf;
  }
  /**
   * Reuses a fragment already registered under the same tag, otherwise the given one. The step is
   * added without removing anything, which suits only the first step.
   */
  private void startFragment(WizardFragment fragment) {
    WizardFragment f;
    f = (WizardFragment) getFragmentManager().findFragmentByTag(fragment.getTagName());
    if (f == null) {
      f = fragment;
    }
    getFragmentManager()
    .beginTransaction()
    .setCustomAnimations(0, 0, R.anim.in_from_left, R.anim.out_to_right)
    .addToBackStack(f.getTagName())
    .add(R.id.root, f,f.getTagName())
    .commit();
  }

  /**
   * MainActivity2 is launched only for the full wizard started with its welcome screen. The
   * activity finishes in every case.
   */
  private void reachEnd() {
    if (mLaunchMainAppAtTheEnd) {
      Intent intent = new Intent(this, MainActivity2.class);    
      startActivity(intent);
    }
    finish();
  }

  public void goToNextStep() {
    // A null step means the Path has no step left, so the wizard ends.
    WizardFragment fragment = mPath.getNextStep(this);
    if ( fragment == null ) {
      reachEnd();
    } else {
      goToStep(fragment);
    }
  }

  /**
   * Adding the new step and removing the shown one in a single back-stacked transaction lets a pop
   * undo both, bringing the previous step back with the reverse animation.
   */
  private void goToStep(WizardFragment fragment) {
    WizardFragment f;
    f = (WizardFragment) getFragmentManager().findFragmentByTag(fragment.getTagName());
    if (f == null) {
      f = fragment;
    }
    Fragment previousFragment = getFragmentManager().findFragmentById(R.id.root);
    getFragmentManager()
    .beginTransaction()
    .setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left, R.anim.in_from_left, R.anim.out_to_right)
    .addToBackStack(f.getTagName())
    .add(R.id.root, f ,f.getTagName())
    .remove(previousFragment)
    .commit();
  }
}
