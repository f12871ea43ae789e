package com.raltatro.athome.weatherstation.wizard;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import com.raltatro.athome.weatherstation.PlacePreferences;
import com.raltatro.athome.weatherstation.utils.StationSensorConfig;

/**
 * This fragment only exists to store the data that we collect during the wizard process, until the registration is over
 */
public class WizardDataFragment extends Fragment {
	private static final String TAG = "WizardDataFragment";

	/**
	 * The class name is the only tag used to find this single data holder, both by the activity
	 * and by every WizardFragment.
	 */
	public static String getFragmentTag() {
		return WizardDataFragment.class.getName();
	}
	
	/**
	 * StationId is the ID of the station. This is its UNIQUE identifier.
	 */
	private String mStationId = "";

	/**
	 * The IP address of the station
	 */
	private String mStationIp = "";
	
	/**
	 * Whether the station is still in AP mode
	 */
	private boolean mStationInAPmode = false;

	/**
	 * This stores the information whether that station has already been registered before.
	 */
	private boolean mStationAlreadyRegistered = false;

	/**
	 * The sensor configuration of the station
	 */
	private StationSensorConfig mSensorConfig = null;

	/**
	 * The location of the station we want to register. May be null if the location has not been set yet
	 */
	private PlacePreferences.PlaceLocation mStationLocation = null;

	/**
	 * True exactly when mStationLocation is non-null, because setStationLocation sets both
	 * together.
	 */
	private boolean mIsStationLocationSet =false;
	
	/**
	 * The name of the station as we want to register it. May be null if not set yet.
	 */
	private String mStationName = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retaining keeps this instance and all its fields across configuration changes. The
		// bundle below restores the saved fields when the fragment is created again from saved
		// state.
		setRetainInstance(true);
		if (savedInstanceState != null) {
			// The defaults passed here match the fields' initial values, so missing keys leave
			// them unchanged.
			mStationId = savedInstanceState.getString("mStationId",mStationId);
			mStationIp = savedInstanceState.getString("mStationIp", mStationIp);
			mStationInAPmode = savedInstanceState.getBoolean("mStationInAPmode");
			mStationAlreadyRegistered= savedInstanceState.getBoolean("mStationAlreadyRegistered");
			mStationLocation = (PlacePreferences.PlaceLocation) savedInstanceState.getSerializable("mStationLocation");
			mIsStationLocationSet= savedInstanceState.getBoolean("mIsStationLocationSet");
			mStationName= savedInstanceState.getString("mStationName",mStationName);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mStationId", mStationId);
		outState.putString("mStationIp", mStationIp);
		outState.putBoolean("mStationInAPmode", mStationInAPmode);
		outState.putBoolean("mStationAlreadyRegistered",mStationAlreadyRegistered);
		outState.putSerializable("mStationLocation",mStationLocation);
		outState.putBoolean("mIsStationLocationSet",mIsStationLocationSet);
		outState.putString("mStationName", mStationName);
	}

	public String getStationId() {
		return mStationId;
	}
	
	public String getStationIp() {
	  return mStationIp;
	}
	
	public void setStationIp(String ip) {
	  mStationIp = ip;
	}

	public void setStationId(String stationId) {
		// A different non-null ID drops the data of the previous station. For example, "A" then
		// "B" clears the registered flag and location and sets the name to "". Setting "A" twice
		// keeps them. A null ID resets nothing but still replaces the stored ID.
		if (stationId != null && !stationId.equals(mStationId)) {
		  setStationAlreadyRegistered(false);
		  setStationLocation(null);
		  setStationName("");
		}
		mStationId = stationId;
	}

	public boolean isStationInAPmode() {
		return mStationInAPmode;
	}

	public void setStationInAPmode(boolean stationInAPmode) {
		this.mStationInAPmode = stationInAPmode;
	}

	public boolean isStationAlreadyRegistered() {
		return mStationAlreadyRegistered;
	}

	public void setStationAlreadyRegistered(boolean stationAlreadyRegistered) {
		this.mStationAlreadyRegistered = stationAlreadyRegistered;
	}
	
	public void setSensorConfig(StationSensorConfig config) {
		mSensorConfig = config;
	}
	
	public StationSensorConfig getSensorConfig() {
	  return mSensorConfig;
	}
	
	public PlacePreferences.PlaceLocation getStationLocation() {
		return mStationLocation;
	}
	
	public boolean isStationLocationSet() {
		return mIsStationLocationSet;
	}

	public void setStationLocation(PlacePreferences.PlaceLocation stationLocation) {
		Log.d(TAG,"setStationLocation " + stationLocation);
		mStationLocation = stationLocation;
		// Updated together with the location so the flag cannot disagree with it.
		mIsStationLocationSet = (mStationLocation != null);
	}
	
	public String getStationName() {
		return mStationName;
	}
	
	public void setStationName(String stationName) {
		mStationName = stationName;
	}
}
