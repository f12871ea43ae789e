/*
 * Declares what a weather data source must expose: inside, outside and soil readings with their
 * unit codes, the observation list and a plottable series per observation field. Callers register
 * listeners to be told when that data changes.
 */
package com.raltatro.athome.weatherstation;

import com.androidplot.xy.XYSeries;
import com.raltatro.athome.weatherstation.observations.appapi.Observation;

import java.util.List;

public interface IDataProvider {

    interface DataChangedListener {
        
        /**
         * The listener receives the provider whose data changed, so one listener can serve several
         * providers.
         */
        void onDataChanged(IDataProvider dataProvider);
    }
    
    void addDataChangedListener(DataChangedListener dataChangedListener);
    void removeDataChangedListener(DataChangedListener dataChangedListener);
    
    float getInsidePressure();
    int getInsidePressureUnit();
    
    float getInsideTemperature();
    int getInsideTemperatureUnit();
    
    float getInsideHumidity();
    
    int getInsideAirQuality();
    
    float getInsideSoundLevel();
    
    
    float getOutsideTemperature();
    int getOutsideTemperatureUnit();
    
    float getOutsideHumidity();
    
    
    float getSoilTemperature();
    int getSoilTemperatureUnit();
    
    float getSoilHumidity();
    
    List<Observation> getList();
    // XYPlot series to build graph
    public XYSeries getSeries( Observation.Field field );
    
}
