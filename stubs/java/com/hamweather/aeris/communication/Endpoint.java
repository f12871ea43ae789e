/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. An endpoint path with its own parameters.
 */
package com.hamweather.aeris.communication;

import com.hamweather.aeris.communication.parameter.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Endpoint {

    private final EndpointType mType;
    private final String mPath;
    private final List<Parameter> mParameters = new ArrayList<Parameter>();

    /** A custom endpoint, such as "raltatro/recent". */
    public Endpoint(String customPath) {
        mType = EndpointType.CUSTOM;
        mPath = customPath;
    }

    public Endpoint(EndpointType type, Action action) {
        mType = type;
        mPath = type.getPath() + "/" + action.getCode();
    }

    public Endpoint addParameters(Parameter... parameters) {
        mParameters.addAll(Arrays.asList(parameters));
        return this;
    }

    public EndpointType getEndpointType() {
        return mType;
    }

    public String getPath() {
        return mPath;
    }

    public List<Parameter> getParameters() {
        return mParameters;
    }
}
