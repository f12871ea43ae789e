/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. One period of a forecast, filled by Gson.
 */
package com.hamweather.aeris.model;

public class ForecastPeriod {
    public String dateTimeISO;
    public String icon;
    public Number minTempC;
    public Number maxTempC;
    public Number minTempF;
    public Number maxTempF;
    public Number precipIN;
    public Number precipMM;
}
