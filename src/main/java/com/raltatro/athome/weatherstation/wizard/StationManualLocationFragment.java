/*
 * Lets the user pick the station location by name as a wizard step. A search runs
 * PlacesRequest.autocomplete on a worker thread and shows the places in a list; tapping one runs
 * PlacesRequest.details and then ElevationRequest, each on its own thread. Every thread posts its
 * result to a Handler, which updates the shared fields and the State on the thread owning that
 * Handler and starts the next request, so the order is list, geolocation, altitude. Once the
 * altitude arrives the location is stored in the wizard data and the step advances after a short
 * delay. State and fetched data survive recreation through the saved bundle.
 */
package com.raltatro.athome.weatherstation.wizard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.ElevationRequest;
import com.raltatro.athome.weatherstation.PlacePreferences;
import com.raltatro.athome.weatherstation.PlacesRequest;
import com.raltatro.athome.weatherstation.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class StationManualLocationFragment extends WizardFragment {
    private static final boolean DBG = false;
    private static final String TAG = "StationManualLocationFragment";
    // Resource
    private static final String KEY_PLACE_NAME = "place_name";
    private static final String KEY_PLACE_INFO = "place_info";
    // Views
    EditText mEditText;
    Button mSearchButton;
    View mWaitingIcon;
    ListView mList;
    // States
    private State mState = State.INIT;
    /**
     * Saved as its ordinal, so the constant order matters for restore.
     */
    private static enum State {
        INIT,
        GETTING_LIST,
        LIST_OK,
        GETTING_GEOLOCATION,
        GETTING_ALTITUDE,
        DONE
    }
    // Data
    private ArrayList<PlacesRequest.Place> mPlaces;
    /**
     * Details of the tapped place; its coordinates feed the elevation request and its name becomes
     * the stored location name.
     */
    private PlacesRequest.GeoLocation mGeoLocation;
    private double mAltitude;

    // Handler
    private MyHandler mHandler = new MyHandler();
    @SuppressLint("HandlerLeak")
    private class MyHandler extends Handler {
        /**
         * Message kinds; removeAllMessages clears exactly these four.
         */
        public static final int MSG_UPDATE_LIST = 100;
        public static final int MSG_UPDATE_GEOLOCATION = 101;
        public static final int MSG_UPDATE_ALTITUDE = 102;
        public static final int MSG_GO_NEXT_STEP = 103;

        public void removeAllMessages() {
            removeMessages(MSG_UPDATE_LIST);
            removeMessages(MSG_UPDATE_GEOLOCATION);
            removeMessages(MSG_UPDATE_ALTITUDE);
            removeMessages(MSG_GO_NEXT_STEP);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            if(msg.what == MSG_UPDATE_LIST) {
                mPlaces = (ArrayList<PlacesRequest.Place>) msg.obj;
                // Null places are dropped here, so list row N is mPlaces.get(N).
                mPlaces.removeAll(Collections.singleton(null));
                mState = State.LIST_OK;
                updateUi();
            }
            else if(msg.what == MSG_UPDATE_GEOLOCATION) {
                mGeoLocation = (PlacesRequest.GeoLocation) msg.obj;
                // getElevation switches to GETTING_ALTITUDE without redrawing, so the redraw
                // follows it here.
                getElevation(mGeoLocation.getLatitude(), mGeoLocation.getLongitude());
                updateUi();
            }
            else if(msg.what == MSG_UPDATE_ALTITUDE) {
                // The elevation thread posted a boxed double, unboxed back here.
                mAltitude = (Double) msg.obj;
                mState = State.DONE;
                updateUi();

                PlacePreferences.PlaceLocation loc = new PlacePreferences.PlaceLocation(mGeoLocation.getLatitude(),
                        mGeoLocation.getLongitude(),
                        mAltitude,
                        mGeoLocation.getPlaceName());
                getWizardData().setStationLocation(loc);

                // Hide the soft keyboard before moving to the next step.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

                // Go to the next step after a short delay.
                sendEmptyMessageDelayed(MSG_GO_NEXT_STEP, 500);
            }
            else if(msg.what == MSG_GO_NEXT_STEP) {
                // Arrives 500 ms after DONE; onStop removes it, so leaving within that time means
                // this step does not advance.
                goToNextStep();
            }
        }
    }

    // Threads
    PlaceRequestThread mPlaceRequestThread = null;
    /**
     * Each field holds the latest thread of its kind, so a new request can abort the previous one.
     */
    ElevationRequestThread mElevationRequestThread = null;
    GeoLocationRequestThread mGeoLocationRequestThread = null;

    @Override
    public boolean mustBeSkippedWhenBack() {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if( savedInstanceState != null ) {
            // The current value is the default when no state was saved under the key.
            mState = State.values()[savedInstanceState.getInt("mState", mState.ordinal())];
            // Places and geolocation travel as Serializable, so both types must stay serializable
            // for restore to work.
            mPlaces = (ArrayList<PlacesRequest.Place>) savedInstanceState.getSerializable("mPlaces");
            mGeoLocation = (PlacesRequest.GeoLocation) savedInstanceState.getSerializable("mGeoLocation");
            mAltitude = savedInstanceState.getDouble("mAltitude");
        }

        View view = inflater.inflate(R.layout.fragment_wizard_station_location_manual_selection, null);

        mEditText = (EditText) view.findViewById(R.id.name);
        mSearchButton = (Button) view.findViewById(R.id.search_button);
        mWaitingIcon = view.findViewById(R.id.waiting_icon);
        mList = (ListView) view.findViewById(R.id.list);

        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search( mEditText.getText().toString() );
            }
        });
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed; other actions return false and
                // keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Run a search.
                    search( mEditText.getText().toString() );

                    // Tell key handling system that the event is handled.
                    handled = true;
                }
                return handled;
            }
        });
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes mPlaces directly; the place's reference is what the
                // details request takes.
                geolocalize(mPlaces.get(position).getReference());
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read back in onCreateView.
        outState.putInt("mState", mState.ordinal());
        outState.putSerializable("mPlaces", mPlaces);
        outState.putSerializable("mGeoLocation", mGeoLocation);
        outState.putDouble("mAltitude", mAltitude);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws from the restored state. In LIST_OK this rebuilds the list from the saved
        // places; the altitude that onStop dropped is asked for again.
        updateUi();
        // Restarting here uses mGeoLocation from the bundle, which is set once the geolocation
        // message has arrived.
        if (mState == State.GETTING_ALTITUDE) {
            getElevation(mGeoLocation.getLatitude(), mGeoLocation.getLongitude());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clear pending messages, and the altitude still to come.
        mHandler.removeAllMessages();
        if (mElevationRequestThread != null) {
            mElevationRequestThread.abort();
        }
    }

    private void updateUi() {
        switch( mState ) {
            // INIT only hides the waiting icon; the list keeps its layout alpha until the first
            // search.
            case INIT:
                mWaitingIcon.setAlpha(0);
                break;

            case GETTING_LIST:
                mList.animate().alpha(0);
                mWaitingIcon.animate().alpha(1);
                break;

            case LIST_OK:
                mList.animate().alpha(1);
                mWaitingIcon.animate().alpha(0);
                displayList();
                break;

            // Every later stage hides the list and shows the waiting icon, including DONE while
            // the delayed advance is pending.
            case GETTING_GEOLOCATION:
            case GETTING_ALTITUDE:
            case DONE:
                mList.animate().alpha(0);
                mWaitingIcon.animate().alpha(1);
                break;
        }
    }

    private void search(String toSearch) {
        mState = State.GETTING_LIST;
        // Aborting only flags the old thread; its request still completes but its result is
        // dropped, so a slower earlier search cannot replace the newer list.
        if (mPlaceRequestThread != null) {
            mPlaceRequestThread.abort();
        }
        mPlaceRequestThread = new PlaceRequestThread(toSearch);
        mPlaceRequestThread.start();
        updateUi();
    }

    /**
     * Unlike search and geolocalize it does not redraw; both callers call updateUi themselves.
     */
    private void getElevation(double latitude, double longitude) {
        mState = State.GETTING_ALTITUDE;
        if (mElevationRequestThread != null) {
            mElevationRequestThread.abort();
        }
        mElevationRequestThread = new ElevationRequestThread(latitude, longitude);
        mElevationRequestThread.start();
    }

    private void geolocalize(String reference) {
        mState = State.GETTING_GEOLOCATION;
        if (mGeoLocationRequestThread != null) {
            mGeoLocationRequestThread.abort();
        }
        mGeoLocationRequestThread = new GeoLocationRequestThread(reference);
        mGeoLocationRequestThread.start();
        updateUi();
    }

    private void displayList() {
        // Adapter
        String[] from = new String[]{ KEY_PLACE_NAME, KEY_PLACE_INFO };
        int[] to = new int[]{ android.R.id.text1, android.R.id.text2 };

        // Prepare the list of all records
        List<Map<String, String>> placeDescriptions = new ArrayList<Map<String, String>>();
        for (PlacesRequest.Place p : mPlaces) {
            HashMap<String, String> description = new HashMap<String, String>();
            description.put(KEY_PLACE_NAME, p.getName());
            description.put(KEY_PLACE_INFO, p.getDetails());
            placeDescriptions.add(description);
        }

        SimpleAdapter adapter = new SimpleAdapter(getActivity(), placeDescriptions, android.R.layout.simple_list_item_2, from, to);

        mList.setAdapter(adapter);
    }

    private class PlaceRequestThread extends Thread {
        /**
         * Checked once, after the blocking request returns; abort never stops the request itself.
         */
        private boolean mAborted = false;

        private final String mNameTosearch;

        private PlaceRequestThread(String nameTosearch) {
            super();

            mNameTosearch = nameTosearch;
        }

        private void abort() {
            mAborted = true;
        }

        @Override
        public void run() {
            ArrayList<PlacesRequest.Place> list = PlacesRequest.autocomplete(mNameTosearch);
            // A null result sends nothing, so the screen stays in GETTING_LIST until another
            // search.
            if (!mAborted && list != null) {
                mHandler.obtainMessage(MyHandler.MSG_UPDATE_LIST,
                        list).sendToTarget();
            }
        }
    }

    private class GeoLocationRequestThread extends Thread {
        private boolean mAborted = false;

        private final String mReference;

        private GeoLocationRequestThread(String reference) {
            super();

            mReference = reference;
        }

        private void abort() {
            mAborted = true;
        }

        @Override
        public void run() {
            PlacesRequest.GeoLocation geo = PlacesRequest.details(mReference);
            // A null details result sends nothing, leaving the step in GETTING_GEOLOCATION.
            if (!mAborted && geo != null) {
                mHandler.obtainMessage(MyHandler.MSG_UPDATE_GEOLOCATION,
                        geo).sendToTarget();
            }
        }
    }

    private class ElevationRequestThread extends Thread {
        /**
         * volatile so the flag set by abort on the UI thread is seen by this thread.
         */
        private volatile boolean mAborted = false;

        private final double mLatitude;
        private final double mLongitude;

        private ElevationRequestThread(double latitude, double longitude) {
            super();

            mLatitude = latitude;
            mLongitude = longitude;
        }

        private void abort() {
            mAborted = true;
        }

        @Override
        public void run() {
            double result = ElevationRequest.getElevation(mLatitude, mLongitude);
            // The primitive result cannot be null, so only an abort suppresses the message.
            if (!mAborted) {
                mHandler.obtainMessage(MyHandler.MSG_UPDATE_ALTITUDE,
                        result).sendToTarget();
            }
        }
    }
}
