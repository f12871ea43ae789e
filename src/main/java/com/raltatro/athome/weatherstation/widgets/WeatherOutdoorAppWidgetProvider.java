/*
 * Outdoor widget that shows outside temperature and humidity from the provider the service pushes,
 * using the base class helpers for formatting and unknown values.
 */
package com.raltatro.athome.weatherstation.widgets;

import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.raltatro.athome.weatherstation.IDataProvider;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.observations.units.TemperatureUnits;

/**
 * WeatherOutdoorAppWidgetProvider - widget showing the outdoor observations.
 *
 */
public class WeatherOutdoorAppWidgetProvider extends WeatherAppWidgetProvider {
    private static final String TAG = "WeatherOutdoorAppWidgetProvider";
    private static final boolean DBG = false;

    @Override
    protected int getAppWidgetViewId() {
        return R.id.appwidget_outdoor;
    }

    @Override
    protected int getAppWidgetLayoutId() {
        return R.layout.appwidget_outdoor;
    }

    @Override
    protected ComponentName getAppWidgetComponentName(Context context) {
        return new ComponentName(context, this.getClass());
    }

    @Override
    protected RemoteViews updateAppWidgetViews(Context context, IDataProvider provider) {

        // -500 marks a missing reading, as in the base class helpers, and a null provider keeps
        // it.
        double temperature = -500;
        if (provider != null) {
            temperature = provider.getOutsideTemperature();
        }
        int temperatureUnit = -1;
        if (provider != null) {
            temperatureUnit = provider.getOutsideTemperatureUnit();
        }
        // With no unit from the provider, the user's current temperature unit resource is used.
        if (temperatureUnit == -1) {
            temperatureUnit = TemperatureUnits.INSTANCE.getCurrentUnit(context).getUnitResId();
        }
        float humidity = -500;
        if (provider != null) {
            humidity = provider.getOutsideHumidity();
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), getAppWidgetLayoutId());

        setTemperatureTextViews(context, views,
                temperature, temperatureUnit, R.id.temperature_value, R.id.temperature_decimal,
                R.id.temperature_unit);

        // Whole percent: 54.7 gives "55", and -500 gives "-".
        views.setTextViewText(R.id.humidity_value, getFloatValueText(humidity, false));

        return views;
    }

    @Override
    public void onDataUpdated(Context context, int appWidgetId, IDataProvider observations) {
        // Rebuilds and pushes the views for this widget id on each service update.
        performUpdate(context, appWidgetId, observations);
    }

}
