package com.raltatro.athome.weatherstation.observations.units;

/**
 * Converts units.
 */
public interface UnitTransformer {

    /**
     * Converts a value.
     * @param value The value.
     * @return The converted value.
     */
    public Number transform(Number value);

}
