/*
 * Wraps one observation inside the periods list of a recent-data record.
 */
package com.raltatro.athome.weatherstation.observations.json;

public class JsonPeriod {

    public JsonObservation ob;

    @Override
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.append("ob", ob);
        return b.toString();
    }
}
