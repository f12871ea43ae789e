/*
 * Reverse-geocodes one location into at most one address on its own thread and hands the result to
 * a listener. abort sets a volatile flag that is checked before and after the blocking lookup, so
 * it can suppress delivery but can't cut the lookup short.
 */
package com.raltatro.athome.weatherstation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocoderThread extends Thread {

    private static final String TAG = "WeatherStation";

    private final Context mContext;
    private final Location mLocation;
    private final GeocoderThreadListener mListener;

    private volatile boolean mAborted = false;

    public interface GeocoderThreadListener {
        public void update(Address addr);
    }

    public GeocoderThread(Context context, Location location, GeocoderThreadListener listener) {
        mContext = context;
        mLocation = location;
        mListener = listener;
    }

    public void abort() {
        mAborted = true;
    }

    @Override
    public void run() {
        if (mLocation != null) {
            Address addr;
            Geocoder gcd = new Geocoder(mContext, Locale.getDefault());
            if (!mAborted) {
                try {
                    // Blocks on the geocoding service; an IOException, a null or empty list, or a
                    // null location means the listener is never called.
                    List<Address> listAddresses = gcd.getFromLocation(mLocation.getLatitude(),
                            mLocation.getLongitude(), 1);
                    if (!mAborted && listAddresses != null && listAddresses.size() > 0) {
                        addr = listAddresses.get(0);
                        Log.d(TAG, "GeocoderThread: address=" + addr);
                        // The callback runs on this worker thread, so a listener that touches
                        // views has to post to the main thread.
                        if (mListener != null)
                            mListener.update(addr);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
