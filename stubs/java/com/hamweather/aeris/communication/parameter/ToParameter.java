/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. The "to" parameter.
 */
package com.hamweather.aeris.communication.parameter;

public class ToParameter extends Parameter {

    public ToParameter(String to) {
        super("to", to);
    }
}
