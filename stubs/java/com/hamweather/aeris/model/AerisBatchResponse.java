/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. The answer to a batch request: one AerisResponse per request, in their order.
 */
package com.hamweather.aeris.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AerisBatchResponse {

    public final List<AerisResponse> responses = new ArrayList<AerisResponse>();
    private AerisResponse mOuter;

    /** Null when json is null. */
    public static AerisBatchResponse fromJSON(JSONObject json) {
        if (json == null) return null;
        JsonObject root = JsonParser.parseString(json.toString()).getAsJsonObject();
        AerisBatchResponse r = new AerisBatchResponse();
        r.mOuter = AerisResponse.fromGson(root);
        JsonElement response = root.get("response");
        if (response != null && response.isJsonObject() && response.getAsJsonObject().has("responses")) {
            for (JsonElement item : response.getAsJsonObject().getAsJsonArray("responses")) {
                r.responses.add(AerisResponse.fromGson(item.getAsJsonObject()));
            }
        }
        return r;
    }

    public boolean isSuccessful() {
        return mOuter.isSuccessful();
    }

    public AerisError getError() {
        return mOuter.getError();
    }
}
