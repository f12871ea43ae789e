package com.raltatro.athome.weatherstation.forecasts;

import android.content.Context;

/**
 * Every getter takes the period index and the detailled flag; ForecastViewsUpdater passes both
 * unchanged from its own fields.
 */
public interface  IForecastDataProvider {

    void start();
    void stop();
    void setDirty();
    void requestUpdate(Context context);
    void addDataChangedListener(ForecastDataChangedListener listener);
    void removeDataChangedListener(ForecastDataChangedListener listener);

    String getAddress(Context context);

    boolean isPeriodExist(int period, boolean detailled);
    String getDate(int period, boolean detailled);
    String getPeriodOfDay(Context context, int period, boolean detailled);
    /**
     * Returns a drawable resource id, or -1 for no icon.
     */
    int getIcon(Context context, int period, boolean detailled);
    String getTempCMin(int period, boolean detailled);
    String getTempFMin(int period, boolean detailled);
    String getTempCMax(int period, boolean detailled);
    String getTempFMax(int period, boolean detailled);
    String getPrecipitIN(int period, boolean detailled);
    /**
     * These numeric forms only decide whether precipitation is shown; zero or less hides it.
     */
    float getPrecipitINfloat(int period, boolean detailled);
    String getPrecipitMM(int period, boolean detailled);
    int getPrecipitMMinteger(int period, boolean detailled);

    interface ForecastDataChangedListener {
        void onForecastDataChanged(IForecastDataProvider forecastDataProvider);
    }
}
