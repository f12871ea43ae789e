/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. Formats weather values.
 */
package com.hamweather.aeris.util;

public class WeatherUtil {

    private WeatherUtil() {
    }

    /** 21 gives "21°"; a missing value gives "--". */
    public static String appendDegree(Number value) {
        return value == null ? "--" : value.intValue() + "\u00b0";
    }
}
