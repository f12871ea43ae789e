/*
 * Base for display units: it stores the preference value and two string resource ids and holds the
 * owning category, which can be set only once. Subclasses supply only transform.
 * AbstractUnitCategory.registerUnit calls setCategory, so a unit instance can belong to one
 * category only.
 */
package com.raltatro.athome.weatherstation.observations.units;

public abstract class AbstractUnit implements Unit {

    private String mPreferenceValue;
    private int mUnitResId;
    private int mNameResId;
    private UnitCategory mCategory;

    protected AbstractUnit(String preferenceValue,
                           int unitResId,
                           int nameResId) {
        mPreferenceValue = preferenceValue;
        mUnitResId = unitResId;
        mNameResId = nameResId;
    }

    @Override
    public final String getPreferenceValue() {
        return mPreferenceValue;
    }

    @Override
    public final int getNameResId() {
        return mNameResId;
    }

    @Override
    public final int getUnitResId() {
        return mUnitResId;
    }

    /**
     * Throws on null and on any second call, even one with the same category.
     */
    @Override
    public final void setCategory(final UnitCategory category) {
        if (category == null) {
            throw new NullPointerException("category is null");
        }

        if (mCategory != null) {
            throw new IllegalStateException("category already set");
        }

        mCategory = category;
    }

    /**
     * Throws until the unit has been registered, which happens when its category's onInit runs on
     * first access.
     */
    @Override
    public final UnitCategory getCategory() {
        if (mCategory == null) {
            throw new IllegalStateException("category not set yet");
        }

        return mCategory;
    }
}
