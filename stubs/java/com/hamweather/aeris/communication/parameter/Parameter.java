/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. A query parameter of a request.
 */
package com.hamweather.aeris.communication.parameter;

public class Parameter {

    private final String mKey;
    private final String mValue;

    public Parameter(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
