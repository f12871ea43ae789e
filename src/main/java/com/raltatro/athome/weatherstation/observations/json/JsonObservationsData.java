/*
 * Top-level data record of an observations response: station id, location, place, profile and a
 * single observation, printed without null members.
 */
package com.raltatro.athome.weatherstation.observations.json;

public class JsonObservationsData {

    public String id;
    public JsonLocation loc;
    public JsonPlace place;
    public JsonProfile profile;
    public JsonObservation ob;

    @Override
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.append("id", id)
                .append("loc", loc)
                .append("place", place)
                .append("profile", profile)
                .append("ob", ob);
        return b.toString();
    }
}
