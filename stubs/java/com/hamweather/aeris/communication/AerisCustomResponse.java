/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. The response of a custom endpoint, its data parsed by Gson into the given class.
 */
package com.hamweather.aeris.communication;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hamweather.aeris.model.AerisError;

import java.util.ArrayList;
import java.util.List;

public class AerisCustomResponse<T> {

    public boolean success;
    public AerisError error;

    private final Class<T> mClass;
    private final List<T> mResponses = new ArrayList<T>();

    public AerisCustomResponse(Class<T> cls) {
        mClass = cls;
    }

    public void fromJSON(String json) {
        Gson gson = new Gson();
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        success = root.has("success") && root.get("success").getAsBoolean();
        JsonElement e = root.get("error");
        error = e == null || e.isJsonNull() ? null : gson.fromJson(e, AerisError.class);
        mResponses.clear();
        JsonElement response = root.get("response");
        if (response != null && response.isJsonArray()) {
            for (JsonElement item : response.getAsJsonArray()) {
                mResponses.add(gson.fromJson(item, mClass));
            }
        } else if (response != null && response.isJsonObject()) {
            mResponses.add(gson.fromJson(response, mClass));
        }
    }

    public AerisError getError() {
        return error;
    }

    /** Null when the response holds no item. */
    public T getFirstResponse() {
        return mResponses.isEmpty() ? null : mResponses.get(0);
    }
}
