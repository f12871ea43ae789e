/*
 * Tells the Aeris response base class to produce JsonRecentData records.
 */
package com.raltatro.athome.weatherstation.observations.json;

import com.hamweather.aeris.communication.AerisCustomResponse;

public class JsonRecentResponse extends AerisCustomResponse<JsonRecentData> {

    public JsonRecentResponse() {
        super(JsonRecentData.class);
    }
}
