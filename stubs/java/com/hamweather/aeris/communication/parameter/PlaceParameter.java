/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. The "p" parameter: a place name or "lat,lon".
 */
package com.hamweather.aeris.communication.parameter;

public class PlaceParameter extends Parameter {

    public PlaceParameter(String place) {
        super("p", place);
    }

    public PlaceParameter(double latitude, double longitude) {
        super("p", latitude + "," + longitude);
    }
}
