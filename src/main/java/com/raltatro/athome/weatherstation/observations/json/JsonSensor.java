/*
 * Holds one sensor's readings read from JSON, identified by type and port. Every field is boxed,
 * so a reading the sensor does not report stays null and is left out of toString.
 */
package com.raltatro.athome.weatherstation.observations.json;

public class JsonSensor {

    public String type;
    public Integer port;

    public Double tempC;
    public Double heatindexC;
    public Double windchillC;
    public Double feelslikeC;

    public Integer humidity;
    public Integer pressureMB;
    public Integer co2;
    public Integer noise;
    public Integer signal;
    public Boolean lowBatt;
    /**
     * gamma and uvi are not appended in toString below, so they never appear in its output.
     */
    public Double gamma;

    public Double soilTempC;
    public Integer soilMoisture;

    public Integer windDirDEG;
    public Double windSpeedKPH;
    public Double windGustKPH;
    public Double rainHrMM;
    public Double uvi;

    /**
     * A new field shows up in the printed form only if it is appended here as well.
     */
    @Override
    public String toString() {
        ToStringBuilder b = new ToStringBuilder(this);
        b.append("type", type)
                .append("port", port)
                .append("tempC", tempC)
                .append("heatindexC", heatindexC)
                .append("windchillC", windchillC)
                .append("feelslikeC", feelslikeC)
                .append("humidity", humidity)
                .append("pressureMB", pressureMB)
                .append("co2", co2)
                .append("noise", noise)
                .append("signal", signal)
                .append("lowBatt", lowBatt)
                .append("soilTempC", soilTempC)
                .append("soilMoisture", soilMoisture)
                .append("windDirDEG", windDirDEG)
                .append("windSpeedKPH", windSpeedKPH)
                .append("windGustKPH", windGustKPH)
                .append("rainHrMM", rainHrMM);
        return b.toString();
    }
}
