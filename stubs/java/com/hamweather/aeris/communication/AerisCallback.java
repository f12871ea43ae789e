/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. Receives the result of a single request.
 */
package com.hamweather.aeris.communication;

import com.hamweather.aeris.model.AerisResponse;

public interface AerisCallback {
    void onResult(EndpointType endpointType, AerisResponse response);
}
