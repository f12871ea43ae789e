/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. The "from" parameter.
 */
package com.hamweather.aeris.communication.parameter;

public class FromParameter extends Parameter {

    public FromParameter(String from) {
        super("from", from);
    }
}
