/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. The answer to one request: success, error and its items (JSON "response", an array or one object).
 */
package com.hamweather.aeris.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AerisResponse {

    private boolean mSuccess;
    private AerisError mError;
    private final List<JsonObject> mResponses = new ArrayList<JsonObject>();

    /** Null when json is null. */
    public static AerisResponse fromJSON(JSONObject json) {
        return json == null ? null : fromGson(JsonParser.parseString(json.toString()).getAsJsonObject());
    }

    public static AerisResponse fromGson(JsonObject root) {
        AerisResponse r = new AerisResponse();
        r.mSuccess = root.has("success") && root.get("success").getAsBoolean();
        JsonElement e = root.get("error");
        r.mError = e == null || e.isJsonNull() ? null : new Gson().fromJson(e, AerisError.class);
        JsonElement response = root.get("response");
        if (response != null && response.isJsonArray()) {
            for (JsonElement item : response.getAsJsonArray()) {
                r.mResponses.add(item.getAsJsonObject());
            }
        } else if (response != null && response.isJsonObject()) {
            r.mResponses.add(response.getAsJsonObject());
        }
        return r;
    }

    /** The JSON text of a failed response with this error. */
    public static String createWithError(String code, String description) {
        return createErrorJSON(code, description).toString();
    }

    public static JSONObject createErrorJSON(String code, String description) {
        try {
            JSONObject error = new JSONObject().put("code", code).put("description", description);
            return new JSONObject().put("success", false).put("error", error);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    public boolean isSuccessful() {
        return mSuccess;
    }

    public AerisError getError() {
        return mError;
    }

    public int getNumberOfResponses() {
        return mResponses.size();
    }

    /** Null when the response holds no item. */
    public JsonObject getFirstResponse() {
        return mResponses.isEmpty() ? null : mResponses.get(0);
    }
}
