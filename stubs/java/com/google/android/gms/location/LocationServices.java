/*
 * Stand-in for Play Services' fused location (not served as the code uses it): it hands on to
 * android.location.LocationManager's network provider.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

    public static final GoogleApiClient.Api API = new GoogleApiClient.Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static class FusedLocationProviderApi {
        private final Map<GoogleApiClient, android.location.LocationListener> mRequests =
                new HashMap<GoogleApiClient, android.location.LocationListener>();

        public void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request,
                                           final LocationListener listener) {
            final LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            android.location.LocationListener forward = new android.location.LocationListener() {
                private int mCount;

                @Override
                public void onLocationChanged(Location location) {
                    if (++mCount >= request.getNumUpdates()) {
                        removeAll(client);
                    }
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // Each client keeps one listener, so a new request replaces the last one, unlike the
            // real API.
            removeAll(client);
            mRequests.put(client, forward);
            // Fixes come from the network provider only, ignoring the request's priority, unlike
            // real fused location.
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, forward, Looper.getMainLooper());
        }

        /** Called by GoogleApiClient.disconnect(). */
        public void removeAll(GoogleApiClient client) {
            android.location.LocationListener forward = mRequests.remove(client);
            if (forward != null) {
                ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(forward);
            }
        }
    }
}
