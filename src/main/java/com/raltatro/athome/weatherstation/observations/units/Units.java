/*
 * Holds a fixed registry of unit categories (temperature, pressure, precipitation), filled once
 * when the class loads. It also passes listener registration and removal on to each of them.
 */
package com.raltatro.athome.weatherstation.observations.units;

import java.util.ArrayList;
import java.util.List;

public class Units {

    /**
     * Public and mutable; the settings screen iterates it, so its order is the display order.
     */
    public static final List<UnitCategory> LIST = new ArrayList<UnitCategory>();

    static {
        LIST.add(TemperatureUnits.INSTANCE);
        LIST.add(PressureUnits.INSTANCE);
        LIST.add(PrecipitationUnits.INSTANCE);
    }

    /**
     * Adds the same listener to every category in LIST; pass the same object to unregisterListener
     * to remove it from all of them.
     */
    public static void registerListener(UnitCategory.UnitPreferenceListener listener) {
        for (UnitCategory unitCategory : LIST) {
            unitCategory.registerListener(listener);
        }
    }

    public static void unregisterListener(UnitCategory.UnitPreferenceListener listener) {
        for (UnitCategory unitCategory : LIST) {
            unitCategory.unregisterListener(listener);
        }
    }
}
