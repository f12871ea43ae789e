package com.raltatro.athome.weatherstation.observations.units;

/**
 * A unit from a UnitCategory.
 *
 * @see com.raltatro.athome.weatherstation.observations.units.UnitCategory
 */
public interface Unit extends UnitTransformer {

    /**
     * Returns the value that is used in the preference database to identify this unit.
     */
    String getPreferenceValue();

    /**
     * Returns the resource ID for this unit.
     */
    int getUnitResId();

    /**
     * Returns the resource ID for this unit's name.
     */
    int getNameResId();

    /**
     * Sets the category that contains this unit. The category can only be set once.
     *
     * @param category the category that contains this unit
     */
    void setCategory(UnitCategory category);

    /**
     * Returns the category in which this unit lies.
     */
    UnitCategory getCategory();
}
