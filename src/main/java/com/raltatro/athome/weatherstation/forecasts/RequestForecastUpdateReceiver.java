/*
 * Broadcast entry point that asks the shared ForecastDataProvider singleton for an update, first
 * marking its data dirty when the intent asks for it.
 */
package com.raltatro.athome.weatherstation.forecasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RequestForecastUpdateReceiver extends BroadcastReceiver {
    /**
     * Boolean extra: when true, the forecast data is marked dirty before the update is requested.
     */
    public static final String FORECAST_UPDATE_DIRTY_EXTRA = "raltatro.athome.intent.extra.FORECAST_UPDATE_DIRTY";
    private static final String TAG = "RequestForecastUpdateReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The extra defaults to false, so a plain broadcast requests an update without marking
        // dirty. When set, setDirty runs before requestUpdate.
        if(intent.getBooleanExtra(FORECAST_UPDATE_DIRTY_EXTRA, false)) {
            ForecastDataProvider.getSingleton().setDirty();
        }
        ForecastDataProvider.getSingleton().requestUpdate(context);
    }
}
