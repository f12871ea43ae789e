/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. Field names of a forecast period.
 */
package com.hamweather.aeris.communication.fields;

public class ForecastsFields {
    public static final String DATETIME_ISO = "periods.dateTimeISO";
    public static final String MAX_TEMP_C = "periods.maxTempC";
    public static final String MAX_TEMP_F = "periods.maxTempF";
    public static final String MIN_TEMP_C = "periods.minTempC";
    public static final String MIN_TEMP_F = "periods.minTempF";
    public static final String PRECIP_IN = "periods.precipIN";
    public static final String PRECIP_MM = "periods.precipMM";
    public static final String ICON = "periods.icon";
}
