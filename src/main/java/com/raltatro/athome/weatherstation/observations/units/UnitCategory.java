package com.raltatro.athome.weatherstation.observations.units;

import android.content.Context;

import java.util.List;

/**
 * A unit category contains units of the same type which are sufficiently similar to be used
 * interchangeably.
 * <p/>
 * Each unit category has at most one unit active at any given time.
 *
 * @see com.raltatro.athome.weatherstation.observations.units.Unit
 * @see com.raltatro.athome.weatherstation.observations.units.UnitTransformer
 */
public interface UnitCategory {

    /**
     * Returns the string resource id of the string that represents the name of this category for
     * display to users.
     */
    int getDisplayNameResId();

    /**
     * Returns the key that is used in the preference database to identify this category.
     */
    String getPreferenceKey();

    /**
     * Returns the list of available units in this category.
     */
    List<Unit> getAvailableUnits(Context context);

    /**
     * Returns the unit currently active at this moment.
     */
    Unit getCurrentUnit(Context context);

    /**
     * Returns null when no available unit has this preference value.
     */
    Unit getUnitFromPreferenceValue(Context context, String preferenceValue);

    /**
     * Registers an interface to be called when this unit preference changes.
     */
    void registerListener(UnitPreferenceListener listener);

    /**
     * Unregisters an interface to be called when this unit preference changes.
     */
    void unregisterListener(UnitPreferenceListener listener);

    /**
     * Updates the current unit of this category.
     * <p/>
     * If the new unit equals the current unit, this method does nothing.
     *
     * @param unit The new unit.
     */
    void setCurrentUnit(Context context, Unit unit);

    /**
     * Called after this category's stored preference changes to a registered unit, including
     * changes made through setCurrentUnit; sender is that category.
     */
    interface UnitPreferenceListener {

        void onUnitPreferenceChange(UnitCategory sender, Unit newUnit);
    }
}
