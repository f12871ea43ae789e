/*
 * Holds the profile's tz string; toString omits it when null.
 */
package com.raltatro.athome.weatherstation.observations.json;

public class JsonProfile {

    public String tz;

    @Override
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.append("tz", tz);
        return b.toString();
    }
}
