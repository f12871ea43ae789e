/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. The "plimit" parameter.
 */
package com.hamweather.aeris.communication.parameter;

public class PLimitParameter extends Parameter {

    public PLimitParameter(int limit) {
        super("plimit", String.valueOf(limit));
    }
}
