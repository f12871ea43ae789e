/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. The "filter" parameter.
 */
package com.hamweather.aeris.communication.parameter;

public class FilterParameter extends Parameter {

    public FilterParameter(String filter) {
        super("filter", filter);
    }
}
