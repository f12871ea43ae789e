/*
 * Indoor widget that shows temperature, humidity, pressure, air quality and sound level. It reads
 * them from the provider the service pushes and falls back to the user's chosen units when the
 * provider reports none. Air quality and sound level also color their tiles by thresholds set in
 * MainActivity2.
 */
package com.raltatro.athome.weatherstation.widgets;

import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.raltatro.athome.weatherstation.IDataProvider;
import com.raltatro.athome.weatherstation.MainActivity2;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.observations.units.PressureUnits;
import com.raltatro.athome.weatherstation.observations.units.TemperatureUnits;

/**
 * WeatherIndoorAppWidgetProvider - widget showing the indoor observations.
 *
 */
public class WeatherIndoorAppWidgetProvider extends WeatherAppWidgetProvider {
    private static final String TAG = "WeatherIndoorAppWidgetProvider";
    private static final boolean DBG = false;

    @Override
    protected int getAppWidgetViewId() {
        return R.id.appwidget_indoor;
    }

    @Override
    protected int getAppWidgetLayoutId() {
        return R.layout.appwidget_indoor;
    }

    @Override
    protected ComponentName getAppWidgetComponentName(Context context) {
        return new ComponentName(context, this.getClass());
    }

    @Override
    protected RemoteViews updateAppWidgetViews(Context context, IDataProvider provider) {

        // -500 is the missing-value sentinel used by the base class helpers. A null provider
        // leaves every reading at that value.
        double temperature = -500;
        if (provider != null) {
            temperature = provider.getInsideTemperature();
        }

        int temperatureUnit = -1;
        if (provider != null) {
            temperatureUnit = provider.getInsideTemperatureUnit();
        }
        // -1 means the provider gave no unit, so the user's current temperature unit resource is
        // used.
        if (temperatureUnit == -1) {
            temperatureUnit = TemperatureUnits.INSTANCE.getCurrentUnit(context).getUnitResId();
        }
        float humidity = -500;
        if (provider != null) {
            humidity = provider.getInsideHumidity();
        }

        float pressure = -500;
        if (provider != null) {
            pressure = provider.getInsidePressure();
        }

        int pressureUnit = -1;
        if (provider != null) {
            pressureUnit = provider.getInsidePressureUnit();
        }
        if (pressureUnit == -1) {
            pressureUnit = PressureUnits.INSTANCE.getCurrentUnit(context).getUnitResId();
        }

        int airQuality = -500;
        if (provider != null) {
            airQuality = provider.getInsideAirQuality();
        }

        float soundLevel = -500;
        if (provider != null) {
            soundLevel = provider.getInsideSoundLevel();
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), getAppWidgetLayoutId());

        setTemperatureTextViews(context, views,
                temperature, temperatureUnit, R.id.temperature_value, R.id.temperature_decimal, R.id.temperature_unit);

        views.setTextViewText(R.id.humidity_value, getFloatValueText(humidity, false));

        // Only inches of mercury get one decimal, because other pressure units show whole numbers.
        views.setTextViewText(R.id.pressure_value,
                getFloatValueText(pressure, pressureUnit == R.string.unit_pressure_inhg_unit));
        // Always true after the fallback above, unless that fallback also returned -1.
        if (pressureUnit > -1) {
            views.setTextViewText(R.id.pressure_unit, context.getResources().getString(pressureUnit));
        }

        views.setTextViewText(R.id.air_quality_value, getIntValueText(airQuality));
        // The color is set by calling setBackgroundColor on the tile through RemoteViews.
        views.setInt(R.id.air_quality, "setBackgroundColor", getAirQualityColor(context, airQuality));

        views.setTextViewText(R.id.sound_level_value, getFloatValueText(soundLevel, false));
        views.setInt(R.id.sound_level, "setBackgroundColor", getSoundLevelColor(context, soundLevel));

        return views;
    }

    /**
     * Above the bad threshold is bad, from the medium threshold up to the bad one is medium, and
     * below that is good. A missing value of -500 therefore shows as good.
     */
    private int getAirQualityColor(Context context, int airQuality) {
        int color;
        if (airQuality > MainActivity2.AIR_QUALITY_BAD_THRESHOLD) {
            color = context.getResources().getColor(R.color.air_bad_color);
        } else if (airQuality >= MainActivity2.AIR_QUALITY_MEDIUM_THRESHOLD) {
            color = context.getResources().getColor(R.color.air_medium_color);
        } else {
            color = context.getResources().getColor(R.color.air_good_color);
        }
        return color;
    }

    /**
     * The same three-step ladder as air quality: above high, at least medium, or low. A missing
     * -500 shows as low.
     */
    private int getSoundLevelColor(Context context, float soundLevel) {
        int color;
        if (soundLevel > MainActivity2.SOUND_HIGH_THRESHOLD) {
            color = context.getResources().getColor(R.color.sound_high_color);
        } else if (soundLevel >= MainActivity2.SOUND_MEDIUM_THRESHOLD) {
            color = context.getResources().getColor(R.color.sound_medium_color);
        } else {
            color = context.getResources().getColor(R.color.sound_low_color);
        }
        return color;
    }

    @Override
    public void onDataUpdated(Context context, int appWidgetId, IDataProvider observations) {
        // The service calls this on its own thread, and performUpdate rebuilds and pushes the
        // views for this id.
        performUpdate(context, appWidgetId, observations);
    }

}
