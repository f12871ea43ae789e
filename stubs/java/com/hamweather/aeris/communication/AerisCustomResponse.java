/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. The response of a custom endpoint, its data parsed by Gson into the given class.
 */
package com.hamweather.aeris.communication;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.hamweather.aeris.model.AerisError;
import com.hamweather.aeris.model.AerisResponse;

public class AerisCustomResponse<T> {

    public boolean success;
    public AerisError error;

    private final Class<T> mClass;
    private T mFirst;

    public AerisCustomResponse(Class<T> cls) {
        mClass = cls;
    }

    public void fromJSON(String json) {
        AerisResponse response = AerisResponse.fromGson(JsonParser.parseString(json).getAsJsonObject());
        success = response.isSuccessful();
        error = response.getError();
        mFirst = response.getFirstResponse() == null ? null : new Gson().fromJson(response.getFirstResponse(), mClass);
    }

    public AerisError getError() {
        return error;
    }

    /** Null when the response holds no item. */
    public T getFirstResponse() {
        return mFirst;
    }
}
