/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. Field names common to the endpoints.
 */
package com.hamweather.aeris.communication.fields;

public class Fields {
    public static final String INTERVAL = "interval";
}
