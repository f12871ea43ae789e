package com.raltatro.athome.weatherstation.utils;

import java.io.Serializable;

/**
 * The station's answer to GET /configuration, filled by Gson: field names are the JSON keys.
 * A slot holding 0 has no sensor.
 */
public class StationSensorConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    public String ID;
    public int SensorOutdoor0;
    public int SensorOutdoor1;
    public int SensorOutdoor2;
    public int SensorOutdoor3;

    public int getNumberOfSensor() {
        int count = 0;
        for (int sensor : new int[] { SensorOutdoor0, SensorOutdoor1, SensorOutdoor2, SensorOutdoor3 }) {
            if (sensor != 0) count++;
        }
        return count;
    }
}
