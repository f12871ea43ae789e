/*
 * Singleton pressure category that takes input in millibars and offers millibars, hectopascals,
 * inches of mercury and millimeters of mercury. Millibars and hectopascals are numerically equal,
 * so both pass values through, while the mercury units scale by a constant. The default follows
 * the locale's country: the United States gets inches of mercury and every other country
 * millibars.
 */
package com.raltatro.athome.weatherstation.observations.units;

import android.content.Context;
import android.content.res.Configuration;

import com.raltatro.athome.weatherstation.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PressureUnits extends AbstractUnitCategory {

    /**
     * Created before the unit fields below are set, so units are registered in onInit on first
     * access rather than in the constructor.
     */
    public static final PressureUnits INSTANCE = new PressureUnits();

    private static final Unit MBAR = new AbstractUnit("mbar", R.string.unit_pressure_mbar_unit,
            R.string.unit_pressure_mbar_name) {
        @Override
        public Number transform(Number in) {
            return in;
        }
    };
    /**
     * Gives the same numbers as MBAR; only the labels and the preference value differ.
     */
    private static final Unit HPA = new AbstractUnit("hpa", R.string.unit_pressure_hpa_unit, R.string.unit_pressure_hpa_name) {
        @Override
        public Number transform(Number in) {
            return in;
        }
    };
    private static final Unit INHG = new AbstractUnit("inhg",
            R.string.unit_pressure_inhg_unit, R.string.unit_pressure_inhg_name) {
        @Override
        public Number transform(Number in) {
            // Example: 1013.25 mbar × 0.02953 ≈ 29.92 inHg, returned as a Float.
            return 0.029529983071445f * in.floatValue();
        }
    };
    private static final Unit MMHG = new AbstractUnit("mmhg",
            R.string.unit_pressure_mmhg_unit, R.string.unit_pressure_mmhg_name) {
        @Override
        public Number transform(Number in) {
            // Example: 1013.25 mbar × 0.75006 ≈ 760.0 mmHg, returned as a Float.
            return 0.7500616f * in.floatValue();
        }
    };
    private static final Map<String, Unit> OVERRIDES = new HashMap<String, Unit>();
    static {
        // Default is MBAR, extract exceptions.
        // See Locale.getISOCountries() for all possible values.
        OVERRIDES.put(Locale.US.getCountry(), INHG);
    }

    @Override
    public String getPreferenceKey() {
        return "pressure_display";
    }

    private PressureUnits() {
        // do nothing
    }

    @Override
    protected void onInit(Context context) {
        // These units are private, so callers reach them only through getAvailableUnits,
        // getCurrentUnit or getUnitFromPreferenceValue.
        registerUnits(MBAR, HPA, INHG, MMHG);
    }

    @Override
    public int getDisplayNameResId() {
        return R.string.unit_pressure_category;
    }

    @Override
    protected Unit getDefaultUnit(Context appContext) {

        Configuration config = appContext.getResources().getConfiguration();
        Locale locale = config.locale;
        // Example: "US" gives INHG; any country without an entry gives MBAR.
        Unit defaultUnit = OVERRIDES.get(locale.getCountry());
        if (defaultUnit == null) {
            defaultUnit = MBAR;
        }

        return defaultUnit;
    }
}
