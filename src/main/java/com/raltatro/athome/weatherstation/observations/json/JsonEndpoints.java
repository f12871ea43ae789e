/*
 * Defines the custom Aeris Endpoint paths for the three station feeds: observations, recent and
 * archive.
 */
package com.raltatro.athome.weatherstation.observations.json;

import com.hamweather.aeris.communication.Endpoint;

public class JsonEndpoints {

    public final static Endpoint OBSERVATIONS = new Endpoint("raltatro/observations");
    public final static Endpoint RECENT = new Endpoint("raltatro/recent");
    public final static Endpoint ARCHIVE = new Endpoint("raltatro/archive");

    private JsonEndpoints() {
        // JSON definitions only
    }
}
