/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. Builds one batch request of several endpoints: /batch?requests=/path?query,/path?query with the global parameters beside it.
 */
package com.hamweather.aeris.communication;

import com.hamweather.aeris.communication.parameter.Parameter;

import java.util.ArrayList;
import java.util.List;

public class BatchBuilder {

    private final List<Parameter> mGlobalParameters = new ArrayList<Parameter>();
    private final List<Endpoint> mEndpoints = new ArrayList<Endpoint>();

    public void addGlobalParameter(Parameter parameter) {
        mGlobalParameters.add(parameter);
    }

    public void addEndpoint(Endpoint endpoint) {
        mEndpoints.add(endpoint);
    }

    public AerisRequest build() {
        StringBuilder requests = new StringBuilder();
        for (Endpoint e : mEndpoints) {
            if (requests.length() > 0) requests.append(',');
            requests.append('/').append(e.getPath()).append('?').append(AerisRequest.query(e.getParameters()));
        }
        List<Parameter> parameters = new ArrayList<Parameter>(mGlobalParameters);
        parameters.add(new Parameter("requests", requests.toString()));
        return new AerisRequest("batch", parameters);
    }
}
