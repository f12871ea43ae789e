/*
 * Drives the wizard step that registers a weather station with the server, sends the station its
 * key, gets a GCM token and registers this device as a remote for the station. mState records the
 * current step; each step sets it and refreshes the UI, and a failure switches to the matching
 * error state with text in mErrorMessage. Results arrive through Retrofit callbacks, through the
 * HttpsUtils observer and from a background token thread, and later steps are posted to mHandler,
 * often with a delay. onStart starts the flow from INIT only, and onStop aborts the token thread
 * and drops pending messages.
 */
package com.raltatro.athome.weatherstation.wizard;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.PlacePreferences;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.stations.StationManager;
import com.raltatro.athome.weatherstation.utils.HttpsUtils;
import com.raltatro.athome.weatherstation.utils.JsonUtils;
import com.raltatro.athome.weatherstation.utils.StationSensorConfig;
import com.raltatro.retrofit.SessionService;
import com.raltatro.retrofit.obj.Remote;
import com.raltatro.retrofit.obj.Station;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationFragment extends WizardFragment implements Observer {
	
	private static final String TAG = "RegistrationFragment";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	static final int DEVICE_TYPE_ANDROID=0;
	
    static final String GOOGLE_TOKEN_SCOPE =  "oauth2:email";
	static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private String mGoogleAccountName; 
    private String mGoogleAccountToken;
    private String mGCMToken;
    private String mStationIp;
    private String mStationKey;
    
    /**
     * Its ordinal is what onSaveInstanceState stores, so the step survives recreation of the
     * fragment.
     */
    private State mState = State.INIT;
    
    private View mProgressGroup;
    private TextView mProgressMessage;
    private TextView mErrorMessageTv;
    private View mWaitingIcon;
	private HttpsUtils mHttpsUtils;
	/**
	 * Kept so onStop can abort it; the field stays set after the thread ends.
	 */
	private GetGCMTokenThread mGetGCMTokenThread = null;
	/**
	 * Created with the fragment, so it is bound to the looper of the thread that constructs it;
	 * background results and delayed steps are posted here.
	 */
	private MyHandler mHandler = new MyHandler();
	/**
	 * Set by each failure path and inserted into the error string when updateUi shows an error
	 * state.
	 */
	private String mErrorMessage = "";

	@Override
	public boolean mustBeSkippedWhenBack() {
		return true;
	}
    
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		mStationIp = getWizardData().getStationIp();
		// A station IP is required before any view exists; an empty one ends here with an
		// exception.
		if(mStationIp.isEmpty()){
            throw new IllegalArgumentException("Need a mStationIp!");
		}

		// Saved values override the fresh ones; each getter's default is the current value, so a
		// missing key leaves that field unchanged.
		if(savedInstanceState != null){
			// The state is stored as its ordinal and mapped back through values(), e.g. 3 becomes
			// SENDING_KEY_TO_STATION.
			mState = State.values()[savedInstanceState.getInt("mState", mState.ordinal())];
			mStationIp = savedInstanceState.getString("mStationIp", mStationIp);
			mStationKey = savedInstanceState.getString("mStationKey", mStationKey);
			mGoogleAccountName = savedInstanceState.getString("mGoogleAccountName", mGoogleAccountName);
			mGoogleAccountToken = savedInstanceState.getString("mGoogleAccountToken", mGoogleAccountToken);
			mErrorMessage = savedInstanceState.getString("mErrorMessage", mErrorMessage);
		}
		
        View rootView = inflater.inflate(R.layout.fragment_wizard_registration, null);

        mErrorMessageTv = (TextView) rootView.findViewById(R.id.error_message);
        
        mProgressGroup = rootView.findViewById(R.id.progress_group);
        mProgressMessage = (TextView)rootView.findViewById(R.id.progress_message);
        mWaitingIcon = rootView.findViewById(R.id.progress_icon);

        mHttpsUtils = new HttpsUtils();
        // HttpsUtils results arrive in update(); this observer is removed again in onDestroyView.
        mHttpsUtils.addObserver(this);
        // Shows the view for whatever state was restored, before onStart can advance it.
        updateUi();
        
        return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        mHttpsUtils.deleteObserver(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("mState", mState.ordinal());
		outState.putString("mStationIp", mStationIp);
		outState.putString("mStationKey", mStationKey);
		outState.putString("mGoogleAccountName", mGoogleAccountName);
		outState.putString("mGoogleAccountToken", mGoogleAccountToken);
		outState.putString("mErrorMessage", mErrorMessage);
	}

	@Override 
	public void onStart() { 
		super.onStart(); 
		
		// Work starts only from INIT; any other state, including one restored from a bundle,
		// starts nothing here.
		if(mState == State.INIT){
			// A station the server already knows skips registration and key delivery: it is stored
			// locally with an empty key and the flow goes straight to the GCM token, which
			// getGCMToken accepts from INIT.
			if(getWizardData().isStationAlreadyRegistered()){
				addStationToStationManager("");
				getGCMToken();
			}
			else{
				registerStation(); 
			}
		}
	} 
	
	@Override
	public void onStop() {
		super.onStop();
		// abort only stops the thread from posting its results; the token request already under
		// way is not interrupted.
		if(mGetGCMTokenThread != null){
			mGetGCMTokenThread.abort();
		}
		// Drops pending delayed steps so no queued transition or next-step call runs while the
		// fragment is stopped.
		mHandler.removeAllMessages();
	}


	/**
	 * Shared by all instances and built once against the wizard's server endpoint; SessionService
	 * calls through it report back via callbacks.
	 */
	private static final RestAdapter sRestAdapter = new RestAdapter.Builder().setEndpoint(WizardActivity2.RALTATRO_SERVER).build();
	private static final SessionService sSessionService = sRestAdapter.create(SessionService.class);

	/**
	 * Order matters: saved state is restored by ordinal, so reordering or inserting constants
	 * changes what a saved bundle maps to. Each working step has a matching error state.
	 */
	private enum State {
		INIT,
		REGISTERING_STATION,
		REGISTERING_STATION_ERROR,
		SENDING_KEY_TO_STATION,
		SENDING_KEY_TO_STATION_ERROR,
		GETTING_GCM_TOKEN,
		GCM_TOKEN_ERROR,
		REGISTERING_REMOTE,
		REGISTERING_REMOTE_ERROR,
		DONE	
	}

	/**
	 * Maps mState onto the progress group, progress text and error text; it only reads state, so
	 * the delayed MSG_UPDATE_UI messages can call it again at any time.
	 */
	private void updateUi() {
        switch (mState) {
        case INIT:
            mProgressGroup.setVisibility(View.GONE);
			mErrorMessageTv.setVisibility(View.GONE);
            break;
            
        case REGISTERING_STATION:	
        case SENDING_KEY_TO_STATION:
            mProgressMessage.setText(R.string.wizard_registrating_station);
            mProgressGroup.setVisibility(View.VISIBLE);
			mErrorMessageTv.setVisibility(View.GONE);
			break;
			
        case GETTING_GCM_TOKEN:	
        case REGISTERING_REMOTE:
        	// Chooses the text by smallest width: 600dp or more gets the tablet text, e.g. 720
        	// gives tablet and 411 gives phone.
        	if (getResources().getConfiguration().smallestScreenWidthDp>=600) {
                mProgressMessage.setText(R.string.wizard_registrating_tablet);
        	}
        	else {
                mProgressMessage.setText(R.string.wizard_registrating_phone);
        	}
            mProgressGroup.setVisibility(View.VISIBLE);
			mErrorMessageTv.setVisibility(View.GONE);
            break;
            
        case SENDING_KEY_TO_STATION_ERROR:
        case GCM_TOKEN_ERROR:
        case REGISTERING_STATION_ERROR:	
        case REGISTERING_REMOTE_ERROR:
        	mProgressGroup.setVisibility(View.GONE);
        	// mErrorMessage fills the format argument of the error string.
        	mErrorMessageTv.setText(getString(R.string.wizard_an_error_occured, mErrorMessage));
			mErrorMessageTv.setVisibility(View.VISIBLE);
        	break;
        	
			
        case DONE:
            mProgressMessage.setText(R.string.wizard_registration_successful);
            mProgressGroup.setVisibility(View.VISIBLE);
			mErrorMessageTv.setVisibility(View.GONE);
            // Fades out the waiting icon, leaving only the success message visible.
            mWaitingIcon.animate().alpha(0);
            break;
		}
	}

	private void getGCMToken() {
		// Allowed after the key was sent, or from INIT when the station was already registered;
		// any other state throws.
		if(mState != State.SENDING_KEY_TO_STATION
				&& mState != State.INIT
				){
            throw new IllegalStateException("Can not call getGCMToken() when state is " + mState);			
		}
		
		mState = State.GETTING_GCM_TOKEN;
		updateUi();
		
		// A new thread on each call; the field is replaced so onStop aborts the latest one.
		mGetGCMTokenThread = new GetGCMTokenThread();
		mGetGCMTokenThread.start();
	}

	private void registerStation() {
		if(mState != State.INIT){
            throw new IllegalStateException("Can not call registerStation() when state is " + mState);			
		}
		
		mState = State.REGISTERING_STATION;
        updateUi();

		Callback<Station> setStationCallback = new Callback<Station>() {

			@Override
			public void failure(RetrofitError error) {
				Log.d(TAG, "registerStation failure " + error);
				if(error != null){
					Log.d(TAG, "failure " + error.toString());
				}
				mState = State.REGISTERING_STATION_ERROR;
				mErrorMessage = "Register Station failure: " + (error != null ? error.toString() : "null");
		        updateUi();
		        // The UI is refreshed now and again after 1000 ms through the handler.
		        mHandler.sendEmptyMessageDelayed(MyHandler.MSG_UPDATE_UI, 1000);
			}
			@Override
			public void success(Station result, Response response) {
				Log.d(TAG, "registerStation success " + result.toString());
				// The server returns the station key; it is stored locally at once, before it is
				// sent to the station.
				mStationKey = result.key;
				addStationToStationManager(mStationKey);
				// Key delivery runs only when both the IP and the returned key are non-empty.
				if(mStationIp != null 
						&& !mStationIp.isEmpty()
						&& mStationKey != null
						&& !mStationKey.isEmpty()
						){
					sendKeyToStation();
				}
			}
		};
		
		String stationId = getWizardData().getStationId(); 
        String stationName = getWizardData().getStationName(); 
        PlacePreferences.PlaceLocation stationLocation = getWizardData().getStationLocation();
        // Without a location, 0 is sent for all three coordinates and an empty city; coordinates
        // are narrowed from double to float.
        float latitude = stationLocation != null ? (float)stationLocation.getLatitude() : 0f;
        float longitude = stationLocation != null ? (float)stationLocation.getLongitude() : 0f;
        float altitude = stationLocation != null ? (float)stationLocation.getAltitude() : 0f;
        String city = stationLocation != null ? stationLocation.getLocationName() : "";
        StationSensorConfig config = getWizardData().getSensorConfig();
        // Each sensor slot is sent as its integer in decimal text, e.g. 3 becomes "3", or as ""
        // when there is no sensor config.
        String sensorNameOutdoor0 = config == null ? "" : Integer.toString(config.SensorOutdoor0);
        String sensorNameOutdoor1 = config == null ? "" : Integer.toString(config.SensorOutdoor1);
        String sensorNameOutdoor2 = config == null ? "" : Integer.toString(config.SensorOutdoor2);
        String sensorNameOutdoor3 = config == null ? "" : Integer.toString(config.SensorOutdoor3);

		Log.d(TAG, "registerStation " + stationId + " " + stationName + " " + latitude + " " + longitude + " " + altitude + " " + city + " " + sensorNameOutdoor0 + " " + sensorNameOutdoor1 + " " + sensorNameOutdoor2 + " " + sensorNameOutdoor3);
		// The result comes back in setStationCallback.
		sSessionService.registerStation(stationId, stationName, latitude, longitude, altitude, city, sensorNameOutdoor0, sensorNameOutdoor1, sensorNameOutdoor2, sensorNameOutdoor3, setStationCallback);
	}

    private void sendKeyToStation() {

        Log.d(TAG, "sendKeyToStation()  mStationIp="+mStationIp);

        // Set before the post, since the reply path in update() leads to getGCMToken, which
        // requires SENDING_KEY_TO_STATION.
        mState = State.SENDING_KEY_TO_STATION;

        // The key is wrapped by JsonUtils.authJson and posted to the station as its configuration.
        String msg = JsonUtils.authJson(mStationKey);

        mHttpsUtils.postConfiguration(mStationIp, msg, getActivity());

        updateUi();
    }

	@Override
	public void update(Observable observable, Object data) {
		// HttpsUtils notifies with a Message; only POST_CONFIGURATION results are handled here.
		Message message = (Message)data;
		Log.d(TAG, "HttpsUtil update " + message.what + " " + message.obj);

        if (message.what == HttpsUtils.POST_CONFIGURATION) {
            HttpsUtils.Response response = (HttpsUtils.Response) message.obj;
            // A reply means the station took the key; the GCM step is posted with a 1000 ms delay,
            // not called directly.
            if (response.getReply() != null) {
                Log.d(TAG, "POST_ACTION successful: " + response.getReply());
				mHandler.sendEmptyMessageDelayed(MyHandler.MSG_GET_GCM_TOKEN, 1000);
            } else {
                // With neither a reply nor an exception, nothing changes and the state stays
                // SENDING_KEY_TO_STATION.
                if (response.getException() != null) {
                    Log.d(TAG, "Error returned by POST_ACTION: " + response.getException());
					mErrorMessage = response.getException().toString();
                    mState = State.SENDING_KEY_TO_STATION_ERROR;
					// The error text appears after 1000 ms, through the handler.
					mHandler.sendEmptyMessageDelayed(MyHandler.MSG_UPDATE_UI, 1000);
                }
            }
        }
	}
	

	/**
	 * Runs the blocking GCM register call off the handler's thread and reports back only through
	 * mHandler messages.
	 */
	private class GetGCMTokenThread extends Thread{
		/**
		 * Volatile because abort() is called from onStop on another thread while run() reads it.
		 */
		private volatile boolean mAborted = false;
		
		private void abort(){
			mAborted = true;
		}
		
		@Override
		public void run() {
			Log.d(TAG, "GetGCMTokenThread run()");
			
			try{
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getActivity());
				Log.d(TAG, "GetGCMTokenThread getting gcm token");
				// Blocks until the token arrives or an IOException is thrown.
				mGCMToken = gcm.register(GCM_SENDER_ID);
				Log.d(TAG, "GetGCMTokenThread: token=" + mGCMToken);

			}catch (IOException e) {

				mErrorMessage = "GCM: " + e.getMessage();
				// The error is only marked here; the UI picks it up through MSG_UPDATE_UI in the
				// finally block.
				mState = RegistrationFragment.State.GCM_TOKEN_ERROR;

            }finally{
            	// After an abort nothing is posted. Otherwise the UI update is queued first, then
            	// the success message unless the state is GCM_TOKEN_ERROR, and the handler runs
            	// them in that order.
            	if(!mAborted){
	            	mHandler.sendEmptyMessage(MyHandler.MSG_UPDATE_UI);
	            	if(mState != RegistrationFragment.State.GCM_TOKEN_ERROR){
	            		mHandler.sendEmptyMessage(MyHandler.MSG_GCM_TOKEN_SUCCESS);
	            	}
            	}
            }
		}
		
	}
	


	private void registerRemote() {
		// Reached only through MSG_GCM_TOKEN_SUCCESS after getGCMToken, so the state is normally
		// still GETTING_GCM_TOKEN.
		if(mState != State.GETTING_GCM_TOKEN){
            throw new IllegalStateException("Can not call registerRemote() when state is " + mState);			
		}
		
		// No updateUi here; GETTING_GCM_TOKEN and REGISTERING_REMOTE show the same text.
		mState = State.REGISTERING_REMOTE;
		
		
		Callback<Remote> registerRemoteCallback = new Callback<Remote>() {

			@Override
			public void failure(RetrofitError error) {
				Log.d(TAG, "registerRemote failure " + error);
				if(error != null){
					Log.d(TAG, "failure " + error.toString());
				}
				mState = State.REGISTERING_REMOTE_ERROR;
				mErrorMessage = "Register Remote failure: " + (error != null ? error.toString() : "null");
		        updateUi();
			}
			@Override
			public void success(Remote remote, Response response) {
				Log.d(TAG, "registerRemote success " + remote);
				mState = State.DONE;
				// The DONE screen shows after 1000 ms and the wizard moves on after 2000 ms, so
				// the success message stays visible for about one second.
				mHandler.sendEmptyMessageDelayed(MyHandler.MSG_UPDATE_UI, 1000);
				mHandler.sendEmptyMessageDelayed(MyHandler.MSG_GO_TO_NEXT_STEP, 2000);
			}
		};
		
		String uuid = getWizardData().getStationId();
		Log.d(TAG, "registerRemote " + uuid + " " + mGCMToken + " " + DEVICE_TYPE_ANDROID);
		// The station id is sent as the uuid, with the GCM token and DEVICE_TYPE_ANDROID (0).
		sSessionService.registerRemote(uuid, mGCMToken, DEVICE_TYPE_ANDROID, registerRemoteCallback);
	}



	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler{
		/**
		 * Message codes posted by the fragment and its token thread; removeAllMessages clears each
		 * of them.
		 */
		public static final int MSG_UPDATE_UI = 10;
		public static final int MSG_GET_GCM_TOKEN = 12;
		public static final int MSG_GCM_TOKEN_SUCCESS = 13;
		public static final int MSG_GO_TO_NEXT_STEP = 14;
		public void removeAllMessages(){
			removeMessages(MSG_UPDATE_UI);
			removeMessages(MSG_GET_GCM_TOKEN);
			removeMessages(MSG_GCM_TOKEN_SUCCESS);
			removeMessages(MSG_GO_TO_NEXT_STEP);
		}
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_UPDATE_UI){
				updateUi();
			}else if(msg.what == MSG_GET_GCM_TOKEN){
				getGCMToken();
			}else if(msg.what == MSG_GCM_TOKEN_SUCCESS){
				// The token is saved locally before remote registration starts.
				StationManager.getInstance(getActivity()).saveGcmToken(mGCMToken);
				registerRemote();
			}else if(msg.what == MSG_GO_TO_NEXT_STEP && getActivity() != null){
				goToNextStep();
			}
		}
	}
	


	/**
	 * Stores the station locally and makes it the selected station. An invalid station id is only
	 * logged, and nothing is stored. Without a location, an empty name and 0 are stored, as
	 * registerStation sends them.
	 */
	private void addStationToStationManager(String stationKey){
		WizardDataFragment wizardData = getWizardData();
        if(!StationManager.isStationIdValid(wizardData.getStationId())){
            Log.e(TAG, "addStationToStationManager invalid station id! " + wizardData.getStationId());
        }else{
			StationSensorConfig sensorConfig = getWizardData().getSensorConfig();
			
			// Sensor values are formatted as in registerStation.
			String sensor0 = sensorConfig == null ? "" : Integer.toString(sensorConfig.SensorOutdoor0);
			String sensor1 = sensorConfig == null ? "" : Integer.toString(sensorConfig.SensorOutdoor1);
			String sensor2 = sensorConfig == null ? "" : Integer.toString(sensorConfig.SensorOutdoor2);
			String sensor3 = sensorConfig == null ? "" : Integer.toString(sensorConfig.SensorOutdoor3);
			PlacePreferences.PlaceLocation location = wizardData.getStationLocation();
			StationManager.getInstance(getActivity()).addStation(wizardData.getStationId(),
					wizardData.getStationName(),
					stationKey,
					location != null ? location.getLocationName() : "",
					location != null ? location.getLatitude() : 0,
					location != null ? location.getLongitude() : 0,
					location != null ? location.getAltitude() : 0,
					sensor0,
					sensor1,
					sensor2,
					sensor3
					);
			// The station is selected only after it has been added.
			StationManager.getInstance(getActivity()).setSelectedStation(wizardData.getStationId());
        }
	}
	
}
