/*
 * Holds a latitude and a longitude read from JSON; either may be null, and toString leaves null
 * ones out.
 */
package com.raltatro.athome.weatherstation.observations.json;

public class JsonLocation {

    public Double lat;
    public Double lon;

    @Override
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.append("lat", lat).append("lon", lon);
        return b.toString();
    }
}
