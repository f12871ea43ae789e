/*
 * Stand-in for Play Services' location LocationListener (not served as the code uses it).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
