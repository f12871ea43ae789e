/*
 * Declares a pair of opposite conversions of an alert value, given a location, its
 * AlertDescription and a rescale flag.
 */
package com.raltatro.athome.weatherstation.alerts;

import com.raltatro.athome.weatherstation.PlacePreferences;

public interface AlertTransformer {

    Number transform(Number alert, PlacePreferences.PlaceLocation loc, AlertDescription description, boolean rescale);
    Number untransform(Number alert, PlacePreferences.PlaceLocation loc, AlertDescription description, boolean rescale);

}
