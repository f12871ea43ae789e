/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. Receives the result of a batch request.
 */
package com.hamweather.aeris.communication;

import com.hamweather.aeris.model.AerisBatchResponse;

public interface BatchCallback {
    void onBatchResponse(AerisBatchResponse response);
}
