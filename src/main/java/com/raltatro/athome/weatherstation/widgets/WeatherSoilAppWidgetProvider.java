/*
 * Soil widget that shows soil temperature in the base class's split format, together with a text
 * label for soil humidity. The label comes from a descending threshold ladder over the sensor's
 * raw value instead of a number.
 */
package com.raltatro.athome.weatherstation.widgets;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.widget.RemoteViews;

import com.raltatro.athome.weatherstation.IDataProvider;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.observations.units.TemperatureUnits;

/**
 * WeatherSoilAppWidgetProvider - widget showing the soil observations.
 *
 */
public class WeatherSoilAppWidgetProvider extends WeatherAppWidgetProvider {
    private static final String TAG = "WeatherSoilAppWidgetProvider";
    private static final boolean DBG = false;

    /**
     * Raw sensor scale. Only the threshold constants below are used in this class.
     */
    static final int SOIL_HUMIDITY_MIN_VALUE = 1;
    static final int SOIL_HUMIDITY_MAX_VALUE = 17;
    static final int SOIL_HUMIDITY_VERY_DRY_THRESHOLD = 1;
    static final int SOIL_HUMIDITY_DRY_THRESHOLD = 5;
    static final int SOIL_HUMIDITY_NORMAL_THRESHOLD = 10;
    static final int SOIL_HUMIDITY_WET_THRESHOLD = 13;
    static final int SOIL_HUMIDITY_VERY_WET_THRESHOLD = 15;

    @Override
    protected int getAppWidgetViewId() {
        return R.id.appwidget_soil;
    }

    @Override
    protected int getAppWidgetLayoutId() {
        return R.layout.appwidget_soil;
    }

    @Override
    protected ComponentName getAppWidgetComponentName(Context context) {
        return new ComponentName(context, this.getClass());
    }

    @Override
    protected RemoteViews updateAppWidgetViews(Context context, IDataProvider provider) {

        // -500 marks a missing reading, and a null provider keeps it.
        double temperature = -500;
        if (provider != null) {
            temperature = provider.getSoilTemperature();
        }
        int temperatureUnit = -1;
        if (provider != null) {
            temperatureUnit = provider.getSoilTemperatureUnit();
        }
        // With no unit from the provider, the user's current temperature unit resource is used.
        if (temperatureUnit == -1) {
            temperatureUnit = TemperatureUnits.INSTANCE.getCurrentUnit(context).getUnitResId();
        }
        float humidity = -500;
        if (provider != null) {
            humidity = provider.getSoilHumidity();
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), getAppWidgetLayoutId());

        setTemperatureTextViews(context, views,
                temperature, temperatureUnit, R.id.temperature_value, R.id.temperature_decimal,
                R.id.temperature_unit);

        // Soil humidity is shown as a word, not a number.
        views.setTextViewText(R.id.humidity_value, getSoilHumidityText(context, humidity));

        return views;
    }

    private String getSoilHumidityText(Context context,float soilHumidity) {
        String strValue;
        Resources res = context.getResources();
        // Checked from wettest down, so the first match wins. For example 12 fails 15 and 13 but
        // meets 10, giving normal, and 4 gives very dry. Anything below 1, including the -500
        // sentinel, shows the unknown marker.
        if (soilHumidity >= SOIL_HUMIDITY_VERY_WET_THRESHOLD) {
            strValue = res.getString(R.string.soil_humidity_very_wet);
        } else if (soilHumidity >= SOIL_HUMIDITY_WET_THRESHOLD) {
            strValue = res.getString(R.string.soil_humidity_wet);
        } else if (soilHumidity >= SOIL_HUMIDITY_NORMAL_THRESHOLD) {
            strValue = res.getString(R.string.soil_humidity_normal);
        } else if (soilHumidity >= SOIL_HUMIDITY_DRY_THRESHOLD) {
            strValue = res.getString(R.string.soil_humidity_dry);
        } else if (soilHumidity >= SOIL_HUMIDITY_VERY_DRY_THRESHOLD) {
            strValue = res.getString(R.string.soil_humidity_very_dry);
        } else {
            strValue = UNKNOWN_VALUE_STRING;
        }
        return strValue;
    }

    @Override
    public void onDataUpdated(Context context, int appWidgetId, IDataProvider observations) {
        // Rebuilds and pushes the views for this widget id on each service update.
        performUpdate(context, appWidgetId, observations);
    }


}
