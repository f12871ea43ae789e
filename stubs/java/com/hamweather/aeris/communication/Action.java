/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. The action of a request, written after the endpoint in its path.
 */
package com.hamweather.aeris.communication;

public enum Action {
    CLOSEST("closest");

    private final String mCode;

    Action(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}
