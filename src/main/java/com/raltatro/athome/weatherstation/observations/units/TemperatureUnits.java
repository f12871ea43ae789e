/*
 * Singleton temperature category that takes input in Celsius and offers Celsius, which passes
 * values through, and Fahrenheit, computed as 1.8 × C + 32. The default follows the locale's
 * country: the United States gets Fahrenheit and every other country Celsius.
 */
package com.raltatro.athome.weatherstation.observations.units;

import android.content.Context;
import android.content.res.Configuration;

import com.raltatro.athome.weatherstation.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TemperatureUnits extends AbstractUnitCategory {

    /**
     * Created before CELSIUS and FAHRENHEIT are set, so they are registered in onInit on first
     * access, not in the constructor.
     */
    public static final TemperatureUnits INSTANCE = new TemperatureUnits();

    public static final Unit CELSIUS = new AbstractUnit("celsius",
            R.string.unit_temperature_c_unit, R.string.unit_temperature_c_name) {
        @Override
        public Number transform(Number in) {
            return in;
        }
    };
    public static final Unit FAHRENHEIT = new AbstractUnit("fahrenheit",
            R.string.unit_temperature_f_unit, R.string.unit_temperature_f_name) {
        @Override
        public Number transform(Number in) {
            // Examples: 20 °C gives 68.0 and −40 °C gives −40.0, both as Float.
            return 1.8f * in.floatValue() + 32.0f;
        }
    };
    private static final Map<String, Unit> OVERRIDES = new HashMap<String, Unit>();

    static {
        // Default is Celsius, extract exceptions.
        // See Locale.getISOCountries() for all possible values.
        OVERRIDES.put(Locale.US.getCountry(), FAHRENHEIT);
    }

    private TemperatureUnits() {
        // do nothing
    }

    @Override
    protected void onInit(Context applicationContext) {
        registerUnits(CELSIUS, FAHRENHEIT);
    }

    @Override
    public String getPreferenceKey() {
        // Saved choices are stored under this key; changing it loses them.
        return "temperature_display";
    }

    @Override
    public int getDisplayNameResId() {
        return R.string.unit_temperature_category;
    }

    @Override
    protected Unit getDefaultUnit(Context appContext) {

        Configuration config = appContext.getResources().getConfiguration();
        Locale locale = config.locale;
        // Example: "US" maps to FAHRENHEIT; "DE" has no entry, so CELSIUS.
        Unit defaultUnit = OVERRIDES.get(locale.getCountry());
        if (defaultUnit == null) {
            defaultUnit = CELSIUS;
        }

        return defaultUnit;
    }
}
