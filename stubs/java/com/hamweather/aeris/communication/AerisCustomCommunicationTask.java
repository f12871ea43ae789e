/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. Fetches a request to a custom endpoint on the calling thread and gives its JSON text.
 */
package com.hamweather.aeris.communication;

import android.content.Context;

import com.hamweather.aeris.model.AerisResponse;
import com.hamweather.aeris.util.NetworkUtils;

import org.json.JSONObject;

public class AerisCustomCommunicationTask extends CommunicationTask<String> {

    public AerisCustomCommunicationTask(Context context, AerisRequest request) {
        super(context, request);
    }

    /** The answer's JSON, or an error response's JSON when there is no answer. */
    public String executeSyncTask() {
        JSONObject json = isOnline(context.get()) ? NetworkUtils.getJSONZipped(request, request.isDebug()) : null;
        if (json == null) {
            return AerisResponse.createWithError("NO NETWORK", "No Mobile or wifi connection is available");
        }
        return json.toString();
    }
}
