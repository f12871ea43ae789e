/*
 * Singleton precipitation category with millimeters, which pass values through unchanged, and
 * inches, which divide by 25.4. The default unit, used until a choice is stored, follows the
 * locale's country: the United States gets inches and every other country millimeters.
 */
package com.raltatro.athome.weatherstation.observations.units;

import android.content.Context;
import android.content.res.Configuration;

import com.raltatro.athome.weatherstation.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PrecipitationUnits extends AbstractUnitCategory {

    /**
     * Created before the unit fields below are set, which is why units are registered in onInit on
     * first access rather than in the constructor.
     */
    public static final PrecipitationUnits INSTANCE = new PrecipitationUnits();

    public static final Unit MILLIMETERS = new AbstractUnit("millimeters",
            R.string.unit_precipitation_mm_unit, R.string.unit_precipitation_mm_name) {
        @Override
        public Number transform(Number in) {
            return in;
        }
    };
    public static final Unit INCHES = new AbstractUnit("inches",
            R.string.unit_precipitation_in_unit, R.string.unit_precipitation_in_name) {
        @Override
        public Number transform(Number in) {
            // Returns a Float; for example, 10 mm gives 10 / 25.4 ≈ 0.394 in.
            return in.floatValue() / 25.4f;
        }
    };
    private static final Map<String, Unit> OVERRIDES = new HashMap<String, Unit>();

    static {
        // Default is Millimeter, extract exceptions.
        // See Locale.getISOCountries() for all possible values.
        OVERRIDES.put(Locale.US.getCountry(), INCHES);
    }

    private PrecipitationUnits() {
        // do nothing
    }

    @Override
    protected void onInit(Context applicationContext) {
        // Registration order sets the order of getAvailableUnits.
        registerUnits(MILLIMETERS, INCHES);
    }

    @Override
    protected Unit getDefaultUnit(Context appContext) {

        Configuration config = appContext.getResources().getConfiguration();
        Locale locale = config.locale;
        // Example: country "US" maps to INCHES; "FR" has no entry, so MILLIMETERS.
        Unit defaultUnit = OVERRIDES.get(locale.getCountry());
        if (defaultUnit == null) {
            defaultUnit = MILLIMETERS;
        }

        return defaultUnit;
    }

    @Override
    public String getPreferenceKey() {
        // Stored choices are saved under this key, so renaming it discards them.
        return "precipitation_display";
    }

    @Override
    public int getDisplayNameResId() {
        return R.string.unit_precipitation_category;
    }
}
