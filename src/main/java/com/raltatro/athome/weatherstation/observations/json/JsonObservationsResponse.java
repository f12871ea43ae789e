/*
 * Tells the Aeris response base class to produce JsonObservationsData records.
 */
package com.raltatro.athome.weatherstation.observations.json;

import com.hamweather.aeris.communication.AerisCustomResponse;

public class JsonObservationsResponse extends AerisCustomResponse<JsonObservationsData> {

    public JsonObservationsResponse() {
        super(JsonObservationsData.class);
    }
}
