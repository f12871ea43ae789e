package com.raltatro.athome.weatherstation.observations.json;

public class JsonPlace {

    public String name;
    public String state;
    public String country;

    @Override
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.append("name", name).append("state", state).append("country", country);
        return b.toString();
    }
}
