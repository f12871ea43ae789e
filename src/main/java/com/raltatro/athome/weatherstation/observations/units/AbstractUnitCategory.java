/*
 * Base for a unit category whose chosen unit is stored in the default SharedPreferences under
 * getPreferenceKey. The first call that needs the units runs ensureInit, which lets the subclass
 * register them in onInit and starts listening for preference changes. getCurrentUnit caches a
 * matched stored choice or falls back to the subclass default. setCurrentUnit writes the
 * preference, and the change event then updates the cache and notifies the registered listeners.
 */
package com.raltatro.athome.weatherstation.observations.units;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractUnitCategory implements UnitCategory {

    /**
     * Cached choice, null until a stored value is matched or setCurrentUnit runs; a computed
     * default is never kept here.
     */
    private Unit mCurrentUnit;

    private final List<Unit> mUnits = new ArrayList<Unit>();
    private final List<UnitPreferenceListener> mListeners = new ArrayList<UnitPreferenceListener>();

    private boolean mIsInit;
    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly; without this
     * reference the listener could be collected and changes would go unnoticed.
     */
    private PrefListener mPrefListener;

    /**
     * Called whenever there is no valid stored choice, so its result may differ between calls.
     */
    protected abstract Unit getDefaultUnit(Context appContext);

    @Override
    public final List<Unit> getAvailableUnits(Context context) {

        ensureInit(context.getApplicationContext());

        // Returns the internal list itself, not a copy.
        return mUnits;
    }

    protected void onInit(Context applicationContext) {
        // By default, do nothing
    }

    private void ensureInit(Context applicationContext) {
        if (!mIsInit) {
            // The flag is set before onInit runs, so initialization is never repeated, even if
            // onInit throws, and units are not registered twice.
            mIsInit = true;
            onInit(applicationContext);

            SharedPreferences prefs = getPreferences(applicationContext);
            mPrefListener = new PrefListener(applicationContext);
            prefs.registerOnSharedPreferenceChangeListener(mPrefListener);
        }
    }

    @Override
    public final void registerListener(UnitPreferenceListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public final void unregisterListener(UnitPreferenceListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public final Unit getUnitFromPreferenceValue(Context context, String preferenceValue) {
        List<Unit> units = getAvailableUnits(context);

        for (Unit unit : units) {
            if (unit.getPreferenceValue().equals(preferenceValue)) {
                return unit;
            }
        }

        return null;
    }

    @Override
    public final Unit getCurrentUnit(Context context) {

        Context appContext = context.getApplicationContext();

        if (mCurrentUnit != null) {
            return mCurrentUnit;
        }

        ensureInit(appContext);

        SharedPreferences prefs = getPreferences(appContext);
        final String unitValue = prefs.getString(getPreferenceKey(), null);

        // A stored value that matches no registered unit is ignored and falls through to the
        // default.
        if (unitValue != null) {
            for (Unit unitCandidate : mUnits) {
                if (unitValue.equals(unitCandidate.getPreferenceValue())) {
                    mCurrentUnit = unitCandidate;
                    break;
                }
            }
        }

        if (mCurrentUnit != null) {
            return mCurrentUnit;
        }

        // Example: with no stored value, TemperatureUnits on a US locale returns FAHRENHEIT here
        // without caching it, so the locale is checked again on each call.
        return getDefaultUnit(appContext);
    }

    @Override
    public final void setCurrentUnit(Context context, Unit unit) {
        if (unit == null) {
            throw new NullPointerException("Unit is null");
        }

        // Compared by identity; the units are shared static instances, so picking the current one
        // again writes nothing.
        if (unit == mCurrentUnit) {
            return;
        }

        Context appContext = context.getApplicationContext();

        ensureInit(appContext);

        // The cache is updated at once, and apply queues the write. Listeners are told through
        // PrefListener, not by this method.
        mCurrentUnit = unit;
        SharedPreferences prefs = getPreferences(appContext);
        prefs.edit().putString(getPreferenceKey(), unit.getPreferenceValue()).apply();
    }

    protected SharedPreferences getPreferences(Context appContext) {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    protected final void registerUnits(final Unit... units) {
        for (Unit unit : units) {
            registerUnit(unit);
        }
    }

    protected final void registerUnit(final Unit unit) {
        if (unit == null) {
            throw new NullPointerException("unit is null");
        }

        if (TextUtils.isEmpty(unit.getPreferenceValue())) {
            throw new IllegalArgumentException("unit.getPreferenceValue is empty or null");
        }

        // Preference values must be unique within a category, since lookups match on them.
        for (Unit existing : mUnits) {
            if (existing.getPreferenceValue().equals(unit.getPreferenceValue())) {
                throw new IllegalArgumentException(
                        "unit.getPreferenceValue already exists / not unique");
            }
        }

        // setCategory runs before the add, so a unit owned by another category throws and leaves
        // this list unchanged.
        unit.setCategory(this);
        mUnits.add(unit);
    }

    private class PrefListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        private final Context mAppContext;

        public PrefListener(Context appContext) {
            mAppContext = appContext;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Other keys in the shared default preferences are ignored.
            if (getPreferenceKey().equals(key)) {
                String value = prefs.getString(key, null);
                // A removed key or an unknown stored value throws instead of falling back to the
                // default.
                if (value == null) {
                    throw new IllegalStateException("preferenceValue is null");
                }

                Unit newValue = getUnitFromPreferenceValue(mAppContext, value);
                if (newValue == null) {
                    throw new IllegalStateException("preference set to value that is nonexistent");
                }

                // The cache is updated before listeners run, so a listener that calls
                // getCurrentUnit sees the new unit.
                AbstractUnitCategory.this.mCurrentUnit = newValue;

                for (UnitPreferenceListener listener : mListeners) {
                    listener.onUnitPreferenceChange(AbstractUnitCategory.this, newValue);
                }
            }
        }
    }
}
