/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. The error object of a response.
 */
package com.hamweather.aeris.model;

public class AerisError {
    public String code;
    public String description;

    @Override
    public String toString() {
        return code + ": " + description;
    }
}
