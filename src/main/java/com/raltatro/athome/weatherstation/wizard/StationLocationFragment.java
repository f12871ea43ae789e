/*
 * Finds the station's position automatically as a wizard step: it connects a Google Play services
 * client, takes one fused location fix, asks ElevationRequest for the altitude on an AsyncTask,
 * then reverse-geocodes up to five addresses on a second AsyncTask. A State field records the
 * running stage; each stage method sets it, starts its work and redraws, and the completion
 * callbacks chain to the next stage, ending in DONE or GETTING_LOCATION_ERROR. onSaveInstanceState
 * and onCreateView carry the state and results across recreation, onStop cancels the work and
 * onStart restarts the interrupted stage. The two buttons hand a location, or null, to the wizard
 * data and advance.
 */
package com.raltatro.athome.weatherstation.wizard;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.ElevationRequest;
import com.raltatro.athome.weatherstation.PlacePreferences;
import com.raltatro.athome.weatherstation.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the connection and location callback, so onConnected, onConnectionFailed and
 * onLocationChanged below are driven by the client built in getLocation.
 */
public class StationLocationFragment extends WizardFragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

	private static final boolean DBG = false;
    private static final String TAG = "StationLocationFragment";

    private View mWaitingGroup;
    private View mResultGroup;
    private View mWaitingIcon;
    private View mContinueButton;
    private View mChooseAnotherButton;
    private TextView mLocation;

    /**
     * Reverse-geocoding results in the geocoder's order; null until GetAddressTask succeeds. The
     * continue button and the DONE display read only element 0.
     */
    public Address[] mLocationAddresses;
    /**
     * Coordinates from the fused fix, and the altitude from ElevationRequest, which stays 0.0 if
     * the elevation call threw.
     */
    double mLocationLatitude;
    double mLocationLongitude;
    double mLocationAltitude;

    // States
    private State mState = State.INIT;
    /**
     * Text shown in the error state; written by both tasks' exception paths and by
     * onConnectionFailed.
     */
    public String mErrorMessage = "";
    /**
     * Saved as its ordinal, so reordering or inserting constants changes what a restored bundle
     * maps to.
     */
    private static enum State {
        INIT,
        GETTING_LOCATION,
        GETTING_LOCATION_ELEVATION,
        GETTING_LOCATION_NAME,
        GETTING_LOCATION_ERROR,
        DONE
    }

    // Request objects
    LocationRequest mLocationRequest;
    // Stores the current instantiation of the location client in this object
    GoogleApiClient mLocationClient;

    // Get elevation task.
    GetElevationTask mGetElevationTask;

    // Get address task.
    GetAddressTask mGetAddressTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
        	// Reads the ordinal back; the current value, INIT on first creation, is the default
        	// when the key is absent.
        	mState = State.values()[savedInstanceState.getInt("mState", mState.ordinal())];
            mLocationLatitude = savedInstanceState.getDouble("mLocationLatitude");
            mLocationLongitude = savedInstanceState.getDouble("mLocationLongitude");
            mLocationAltitude = savedInstanceState.getDouble("mLocationAltitude");
            Parcelable[] addresses = savedInstanceState.getParcelableArray("mLocationAddresses");
            // The bundle returns a Parcelable[]; copyOf into a new Address[] gives the element
            // type the field needs, and null stays null.
            mLocationAddresses = addresses == null ? null : Arrays.copyOf(addresses, addresses.length, Address[].class);
            mErrorMessage = savedInstanceState.getString("mErrorMessage", mErrorMessage);
        }

        View view = inflater.inflate(R.layout.fragment_wizard_station_location, null);
        mWaitingGroup = view.findViewById(R.id.waiting_group);
        mResultGroup = view.findViewById(R.id.result_group);
        mWaitingIcon = view.findViewById(R.id.waiting_icon);
        mLocation = (TextView) view.findViewById(R.id.location);
        mContinueButton = view.findViewById(R.id.use_this_location_button);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no address, a zero latitude, longitude and altitude and an empty name are
                // stored instead.
                if (mLocationAddresses == null || mLocationAddresses.length == 0 ) {
                	PlacePreferences.PlaceLocation loc = new PlacePreferences.PlaceLocation(0,0,0, "");
                	getWizardData().setStationLocation(loc);
                }
                else {
                	// The stored name is the locality plus the sub-admin area, falling back to the
                	// admin area when the sub-admin area is null or empty, with ", " added only
                	// after earlier text. Example: locality "A" with sub-admin "C" gives "A, C";
                	// null locality, empty sub-admin and admin "B" gives "B".
                	Address mostRelevantAddress = mLocationAddresses[0];
                	StringBuilder locationString = new StringBuilder();
                	// Update location information from address.
            		if (mostRelevantAddress.getLocality() != null) {
            			locationString.append(mostRelevantAddress.getLocality());
            		}
            		String sAdministrativeArea = mostRelevantAddress.getSubAdminArea();
            		if(sAdministrativeArea != null && sAdministrativeArea.length() > 0) {
            			locationString.append(locationString.length() > 0 ? ", " : "").append(sAdministrativeArea);
            		}
            		else {
            			sAdministrativeArea = mostRelevantAddress.getAdminArea();
            			if(sAdministrativeArea != null && sAdministrativeArea.length() > 0) {
            				locationString.append(locationString.length() > 0 ? ", " : "").append(sAdministrativeArea);
            			}
            		}

            		// Latitude and longitude come from the address itself, not from the fused fix,
            		// while the altitude is the one fetched for the fix.
            		PlacePreferences.PlaceLocation loc = new PlacePreferences.PlaceLocation(mostRelevantAddress.getLatitude(),
                            mostRelevantAddress.getLongitude(),
                            mLocationAltitude,
                            locationString.toString());
                	getWizardData().setStationLocation(loc);

                }
                goToNextStep();
            }
        });
        mChooseAnotherButton = view.findViewById(R.id.choose_another_button);
        mChooseAnotherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Null tells the wizard data that no automatic location was chosen.
            	getWizardData().setStationLocation(null);
                goToNextStep();
            }
        });

        return view;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator;
        // Only for a real animator resource: the waiting icon is hidden while the transition runs
        // and faded in once it ends; otherwise the default animator is used.
        if(nextAnim > 0) {
            animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mWaitingIcon.setAlpha(0);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    mWaitingIcon.animate().alpha(1).start();
                }
            });
        }
        else {
            animator = super.onCreateAnimator(transit, enter, nextAnim);
        }
        return animator;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys match those read back in onCreateView; the address array is parcelled as a whole.
		outState.putInt("mState", mState.ordinal());
		outState.putDouble("mLocationLatitude", mLocationLatitude);
		outState.putDouble("mLocationLongitude", mLocationLongitude);
		outState.putDouble("mLocationAltitude", mLocationAltitude);
		outState.putParcelableArray("mLocationAddresses", mLocationAddresses);
		outState.putString("mErrorMessage", mErrorMessage);
	}

    @Override
    public void onStart() {
        super.onStart();
        // Resumes from the saved state. onStop disconnected the client and cancelled the elevation
        // and address tasks, so the step that was running is restarted from the start. Finished
        // states only redraw.
        switch(mState) {
            case INIT:
                getLocation();
                break;

            case GETTING_LOCATION:
                getLocation();
                break;

            case GETTING_LOCATION_ELEVATION:
                getLocationElevation();
                break;

            case GETTING_LOCATION_NAME:
                getLocationName();
                break;

            case GETTING_LOCATION_ERROR:
            case DONE:
                updateUi();
                break;
        }
    }

    @Override
    public void onStop() {
        // The client can be null when onStart never reached getLocation, as when the fragment was
        // restored in DONE.
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        // cancel(false) lets a running background call finish, but per AsyncTask its onPostExecute
        // is then not delivered, so no further stage starts after stop.
        if (mGetElevationTask != null)
            mGetElevationTask.cancel(false);
        if (mGetAddressTask!= null)
            mGetAddressTask.cancel(false);
        super.onStop();
    }

    private void updateUi() {
        switch(mState) {
            // INIT falls through: it zeroes the waiting group's alpha so the shared fade to 1
            // starts from transparent, while the other waiting states fade from whatever alpha
            // they have.
            case INIT:
                mWaitingGroup.setAlpha(0);
            case GETTING_LOCATION:
            case GETTING_LOCATION_ELEVATION:
            case GETTING_LOCATION_NAME:
                mWaitingGroup.setVisibility(View.VISIBLE);
                mWaitingGroup.animate().alpha(1);
                mResultGroup.setVisibility(View.INVISIBLE);
                break;

            case GETTING_LOCATION_ERROR:
                mWaitingGroup.setVisibility(View.INVISIBLE);
                mResultGroup.setVisibility(View.VISIBLE);
                // Without a result the continue button is removed, leaving only the choose-another
                // path.
                mContinueButton.setVisibility(View.GONE);
                mResultGroup.setAlpha(0);
                mResultGroup.animate().alpha(1);
                mLocation.setText(getString(R.string.wizard_an_error_occured, mErrorMessage));
                mLocation.setTextColor(Color.BLACK);
                break;

            case DONE:
                mWaitingGroup.setVisibility(View.INVISIBLE);
                mResultGroup.setVisibility(View.VISIBLE);
                mResultGroup.setAlpha(0);
                mResultGroup.animate().alpha(1);

                // Display results
                Address mostRelevantAddress = mLocationAddresses[0];
                String addressText = mostRelevantAddress.getLocality() == null ? mostRelevantAddress.getCountryName()
                        : String.format("%s, %s", mostRelevantAddress.getLocality(), mostRelevantAddress.getCountryName());
                mLocation.setText(addressText);
                break;
        }
    }

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		int errorCode = connectionResult.getErrorCode();

        // Handle any errors associated with locating the user's current location.
		GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), 0).show();

        // The dialog is shown and the step still falls to the error state; nothing here retries
        // the connection.
        mErrorMessage = GooglePlayServicesUtil.getErrorString(errorCode);
        mState = State.GETTING_LOCATION_ERROR;
        updateUi();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
        // Continue the initialization process
        LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is checked; when it is off the step is skipped with no
        // location.
        if(! locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Network location is disabled: skip automatic location
        	getWizardData().setStationLocation(null);
            goToNextStep();
        }
        else {
            // Issue a request for a single location update
            final LocationRequest locationRequest =
                    LocationRequest
                    .create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setNumUpdates(1);
            // setNumUpdates(1) limits the request to a single fix, delivered to onLocationChanged
            // on this fragment.
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, locationRequest, this);
        }
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onLocationChanged(Location location) {
        if(DBG) Log.d(TAG, "onLocationChanged updates received: " + location);
        // A fix is accepted only while waiting for one; an update in any other stage is logged and
        // ignored, so it cannot restart the chain.
        if(mState == State.GETTING_LOCATION) {
            mLocationLatitude = location.getLatitude();
            mLocationLongitude = location.getLongitude();
            getLocationElevation();
        }
        else {
        	Log.e(TAG, "Should not get onLocationChanged() callback while state is " + mState + "!");
        }
	}

    private void getLocation() {
        // Reinitialize
        mState = State.GETTING_LOCATION;
        // A new client on each call; onStop disconnects the previous one, and the outcome arrives
        // in onConnected or onConnectionFailed.
        mLocationClient = new GoogleApiClient.Builder(getActivity())
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this).build();
        mLocationClient.connect();
        updateUi();
    }

    private void getLocationElevation() {
        mState = State.GETTING_LOCATION_ELEVATION;
        // The task captures the coordinates when created, so later changes to the fields don't
        // reach a running request.
        mGetElevationTask = new GetElevationTask(mLocationLatitude, mLocationLongitude);
        mGetElevationTask.execute();
        updateUi();
    }

    private void getLocationName() {
        mState = State.GETTING_LOCATION_NAME;
        // Asks the geocoder for at most 5 addresses around the fix.
        mGetAddressTask = new GetAddressTask(getActivity(), mLocationLatitude, mLocationLongitude, 5);
        mGetAddressTask.execute();
        updateUi();
    }

    /**
    * Get Elevation AsyncTask
    */
    private class GetElevationTask extends AsyncTask<Void, Void, Double> {

        final private double mLatitude;
        final private double mLongitude;

        public GetElevationTask(double latitude, double longitude) {
            mLatitude = latitude;
            mLongitude = longitude;
        }

        @Override
        protected Double doInBackground(Void... params) {
            // Starts at 0.0 so an IllegalArgumentException still yields a value and the chain goes
            // on to geocoding with that altitude.
            double elevation = 0.0;

            try {
            	elevation = ElevationRequest.getElevation(mLatitude, mLongitude);
            }
            catch (IllegalArgumentException e) {
                String errorString = "Illegal arguments " +
                        Double.toString( mLatitude ) +
                        " , " +
                        Double.toString( mLongitude ) +
                        " passed to address service";
                Log.e( TAG, errorString, e );
                mErrorMessage = e.getMessage();
            }
            return elevation;
        }

		/**
		 * Runs on the UI thread, where the altitude is stored and the geocoding stage is started.
		 */
		@Override
        protected void onPostExecute(Double elevation) {
            super.onPostExecute(elevation);

            // Store the altitude
            mLocationAltitude = elevation;

            // Queue for reverse geocoding
            getLocationName();
            updateUi();
        }
    }

    /**
     * Get Address AsyncTask
     */
    private class GetAddressTask extends AsyncTask<Void, Void, Integer> {

    	// Store the context passed to the AsyncTask when the system instantiates it.
    	private final Context mContext;
    	// Store the latitude passed to the AsyncTask when the system instantiates it.
    	private final double mLatitude;
    	// Store the longitude passed to the AsyncTask when the system instantiates it.
    	private final double mLongitude;
    	/**
    	 * Upper bound on the addresses requested from the geocoder.
    	 */
    	private final int mNumberOfAddresses;
    	/**
    	 * Written in doInBackground and read in onPostExecute; stays null when getFromLocation
    	 * threw.
    	 */
    	private List<Address> mAddresses;

    	public GetAddressTask(Context context, double latitude, double longitude, int numberOfAddressesReturned) {
    	    super();
    	    // Set Geocoder Context
    	    mContext = context;
    	    // Set Latitude
    	    mLatitude = latitude;
    	    mLongitude = longitude;
    	    mNumberOfAddresses = numberOfAddressesReturned;
    	}

    	@Override
    	protected Integer doInBackground(Void... params) {
    	    // Results are requested for the device's default locale.
    	    Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
    	    int numberOfAddressFound = 0;

    	    try {
    	        mAddresses = geocoder.getFromLocation(mLatitude, mLongitude, mNumberOfAddresses);
    	        // A null list from the geocoder counts as zero addresses.
    	        numberOfAddressFound = (mAddresses != null) ? mAddresses.size() : 0;
    	    }
    	    // Catch network or other I/O problems.
    	    catch (IOException iOException) {
    	    	Log.e(TAG, "IO Exception in getFromLocation()", iOException);
    	        mErrorMessage = iOException.getMessage();
    	    }
    	    // Catch incorrect latitude or longitude values
    	    catch (IllegalArgumentException illegalArgumentException) {
    	        String errorString = "Illegal arguments " +
    	                Double.toString( mLatitude ) +
    	                " , " +
    	                Double.toString( mLongitude ) +
    	                " passed to address service";
    	        Log.e( TAG, errorString, illegalArgumentException );
                mErrorMessage = illegalArgumentException.getMessage();
    	    }
    	    return numberOfAddressFound;
    	}

		@Override
    	protected void onPostExecute(Integer addressCount) {
    	    super.onPostExecute(addressCount);

    	    // No address, from an empty result or a caught exception, ends in the error state,
    	    // where the continue button is hidden.
    	    if( mAddresses == null || mAddresses.size()  == 0 ) {
    	    	mState = State.GETTING_LOCATION_ERROR;
                updateUi();
    	    }
    	    else {
    	        // If the reverse geocode returned an address
    	        for (Address address : mAddresses) {
    	        	String addressText = String.format("%s, %s", address.getLocality(), address.getCountryName());
	                if( DBG ) Log.i( TAG, "Translated address: " + addressText );
    	        }

    	        // Copied into an array so the results can be saved with putParcelableArray and
    	        // restored in onCreateView; the geocoder's order is kept, so index 0 matches the
    	        // list's first entry.
    	        mLocationAddresses = new Address[mAddresses.size()];
    	        for (int i = 0; i < mAddresses.size(); i++) {
					mLocationAddresses[i] = mAddresses.get(i);
				}

    	        mState = State.DONE;
                updateUi();
    	    }
    	}
    }
}
