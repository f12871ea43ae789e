/*
 * Replacement for part of the Aeris weather SDK (no registry serves it): only the members this
 * app calls. The periods of one forecast item.
 */
package com.hamweather.aeris.response;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.hamweather.aeris.model.ForecastPeriod;

import java.util.ArrayList;
import java.util.List;

public class ForecastsResponse {

    private final List<ForecastPeriod> mPeriods;

    public ForecastsResponse(JsonObject item) {
        List<ForecastPeriod> periods = item == null || !item.has("periods") ? null
                : new Gson().<List<ForecastPeriod>>fromJson(item.get("periods"), new TypeToken<List<ForecastPeriod>>() {}.getType());
        mPeriods = periods != null ? periods : new ArrayList<ForecastPeriod>();
    }

    public List<ForecastPeriod> getPeriods() {
        return mPeriods;
    }

    public int getPeriodsSize() {
        return mPeriods.size();
    }

    public ForecastPeriod getPeriod(int index) {
        return mPeriods.get(index);
    }
}
