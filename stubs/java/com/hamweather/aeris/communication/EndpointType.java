/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. The endpoint types of the API; CUSTOM names its path itself.
 */
package com.hamweather.aeris.communication;

public enum EndpointType {
    FORECASTS("forecasts"),
    CUSTOM(null);

    private final String mPath;

    EndpointType(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
}
