/*
 * Holds one observation read from JSON: its time, as a number and as an ISO string, per-sensor
 * readings and day, sunrise and sunset data. Boxed types let absent fields stay null, and toString
 * skips those.
 */
package com.raltatro.athome.weatherstation.observations.json;

import java.util.List;

public class JsonObservation {

    public Long timestamp;

    public String dateTimeISO;

    public Boolean onDemand;

    /**
     * Each entry holds one sensor's readings; the list itself is null when absent.
     */
    public List<JsonSensor> sensors;

    public Boolean isDay;
    public Long sunrise;
    public String sunriseISO;
    public Long sunset;
    public String sunsetISO;

    @Override
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.append("timestamp", timestamp)
                .append("dateTimeISO", dateTimeISO)
                .append("onDemand", onDemand)
                .append("sensors", sensors)
                .append("isDay", isDay)
                .append("sunrise", sunrise)
                .append("sunriseISO", sunriseISO)
                .append("sunset", sunset)
                .append("sunsetISO", sunsetISO);
        return b.toString();
    }
}
