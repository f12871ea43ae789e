/*
 * Top-level data record of a recent response. It matches JsonObservationsData, except that it
 * carries a list of periods, each wrapping one observation, instead of one observation.
 */
package com.raltatro.athome.weatherstation.observations.json;

import java.util.List;

public class JsonRecentData {

    public String id;
    public JsonLocation loc;
    public JsonPlace place;
    public JsonProfile profile;
    public List<JsonPeriod> periods;

    @Override
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.append("id", id)
                .append("loc", loc)
                .append("place", place)
                .append("profile", profile)
                .append("periods", periods);
        return b.toString();
    }
}
