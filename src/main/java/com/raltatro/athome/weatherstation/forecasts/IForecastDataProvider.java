/*
 * Contract for a forecast source. It covers lifecycle (start and stop), marking data dirty and
 * requesting a refresh, listener registration for change notices, and per-period getters. Most
 * getters return display-ready strings.
 */
package com.raltatro.athome.weatherstation.forecasts;

import android.content.Context;

/**
 * Every getter takes the period index and the detailed flag; ForecastViewsUpdater passes both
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

    boolean isPeriodExist(int period, boolean detailed);
    String getDate(int period, boolean detailed);
    String getPeriodOfDay(Context context, int period, boolean detailed);
    /**
     * ForecastViewsUpdater treats -1 as "no icon" and hides the image view.
     */
    int getIcon(Context context, int period, boolean detailed);
    String getTempCMin(int period, boolean detailed);
    String getTempFMin(int period, boolean detailed);
    String getTempCMax(int period, boolean detailed);
    String getTempFMax(int period, boolean detailed);
    String getPrecipitIN(int period, boolean detailed);
    /**
     * ForecastViewsUpdater uses this and the integer millimetre form only to test for a positive
     * amount. The string forms supply the displayed text.
     */
    float getPrecipitINfloat(int period, boolean detailed);
    String getPrecipitMM(int period, boolean detailed);
    int getPrecipitMMinteger(int period, boolean detailed);

    interface ForecastDataChangedListener {
        void onForecastDataChanged(IForecastDataProvider forecastDataProvider);
    }
}
