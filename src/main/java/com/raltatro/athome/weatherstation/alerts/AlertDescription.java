/*
 * Describes one kind of alert for display: its legend text, unit label and symbol, all given as
 * resource ids, plus optional conversions of its value. Each Field may have an AlertTransformer
 * and a UnitCategory, looked up by the field's ordinal in two static tables filled once at class
 * load. Fields with no entry get null, and their values pass through unchanged. transformValue and
 * untransformValue run the field's transformer in each direction, while transformUnit converts
 * into the user's current unit.
 */
package com.raltatro.athome.weatherstation.alerts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.raltatro.athome.weatherstation.BaseApplication;
import com.raltatro.athome.weatherstation.PlacePreferences;
import com.raltatro.athome.weatherstation.observations.appapi.Observation;
import com.raltatro.athome.weatherstation.observations.units.PressureUnits;
import com.raltatro.athome.weatherstation.observations.units.TemperatureUnits;
import com.raltatro.athome.weatherstation.observations.units.UnitCategory;

public class AlertDescription {
    private final static String TAG = "AlertDescription";

    /** The field that alerts can be created for */
    public static enum Field {
        INSIDE_TEMPERATURE,
        INSIDE_HUMIDITY,
        INSIDE_PRESSURE,
        INSIDE_SOUND_LEVEL,
        INSIDE_AIR_QUALITY,

        OUTSIDE_TEMPERATURE,
        OUTSIDE_HUMIDITY,

        SOIL_TEMPERATURE,
        SOIL_HUMIDITY,
    }

    /**
     * Indexed by Field ordinal and sized to the enum, so every field has a slot; only two slots
     * are filled.
     */
    private static final AlertTransformer[] sFieldValues = new AlertTransformer[Field.values().length];
    static {
        setValue(Field.INSIDE_TEMPERATURE, new AlertTransformer() {
            @Override
            public Number transform(Number in, PlacePreferences.PlaceLocation alertLocation, AlertDescription alertDescription, boolean forInterval) {
                // Shifts the value down by one, and untransform adds it back, so 22.5 becomes 21.5
                // and returns to 22.5.
                return in.floatValue() - 1f;
            }

            @Override
            public Number untransform(Number in, PlacePreferences.PlaceLocation alertLocation, AlertDescription alertDescription, boolean forInterval) {
                return in.floatValue() + 1f;
            }
        });
        setValue(Field.INSIDE_PRESSURE, new AlertTransformer() {
            @Override
            public Number transform(Number in, PlacePreferences.PlaceLocation alertLocation, AlertDescription alertDescription, boolean forInterval) {
                // Without a location the value is returned untouched. With one, it is scaled by
                // the altitude-based factor, and the flag rounds the result to a whole number, so
                // a scaled 987.6 becomes 988.
                if (alertLocation != null) {
                    float val = in.floatValue() * alertDescription.getPressureCorrectionFactor(alertLocation);
                    if (forInterval) val = Math.round(val);
                    return val;
                }

                return in;
            }

            @Override
            public Number untransform(Number in, PlacePreferences.PlaceLocation alertLocation, AlertDescription alertDescription, boolean forInterval) {
                if (alertLocation != null) {
                    // Divides by the same cached factor, so untransform inverts transform up to
                    // the optional rounding.
                    float val = in.floatValue() / alertDescription.getPressureCorrectionFactor(alertLocation);
                    if (forInterval) val = Math.round(val);
                    return val;
                }

                return in;
            }
        });
    }
    private static void setValue(Field field, AlertTransformer transformer) { sFieldValues[field.ordinal()] = transformer; }

    /**
     * Same ordinal layout; fields without a unit category fall back to the fixed mUnit string.
     */
    private static final UnitCategory[] sFieldUnits = new UnitCategory[Field.values().length];
    static {
        setUnit(Field.INSIDE_TEMPERATURE, TemperatureUnits.INSTANCE);
        setUnit(Field.OUTSIDE_TEMPERATURE, TemperatureUnits.INSTANCE);
        setUnit(Field.SOIL_TEMPERATURE, TemperatureUnits.INSTANCE);
        setUnit(Field.INSIDE_PRESSURE, PressureUnits.INSTANCE);
    }
    private static void setUnit(Field field, UnitCategory unitCategory) { sFieldUnits[field.ordinal()] = unitCategory; }

    /**
     * A negative value means the factor is not yet computed. The first call fixes it for this
     * instance, and later calls reuse it whatever location they pass.
     */
    private float mPressureCorrectionFactor = -1f;
    private float getPressureCorrectionFactor(PlacePreferences.PlaceLocation location) {
        if (mPressureCorrectionFactor < 0f) {
            // A null location gives a factor of 1, which leaves pressures unchanged.
            if (location == null)
                mPressureCorrectionFactor = 1f;
            else
                mPressureCorrectionFactor = Observation.calculatePressureCorrectionFactor(location.getAltitude());
        }
        return mPressureCorrectionFactor;
    }

    private int mLegend;
    private int mUnit;
    private int mSymbol;

    private AlertTransformer mValueTransform;
    private UnitCategory mUnitCategory;

    private Resources mRes;

    /**
     * legend, unit and symbol are resource ids, resolved through the application's resources only
     * when requested.
     */
    public AlertDescription(int legend, int unit, int symbol, Field field) {
        mRes = BaseApplication.getAppContext().getResources();
        mLegend = legend;
        mUnit = unit;
        mSymbol = symbol;
        mValueTransform = sFieldValues[field.ordinal()];
        mUnitCategory = sFieldUnits[field.ordinal()];
    }

    public String getLegend() {
        return mRes.getString(mLegend);
    }

    public String getUnit(Context context) {
        // With a unit category, the label follows the user's current unit for that category;
        // otherwise the fixed mUnit string is used.
        return (mUnitCategory != null) ?
                mRes.getString(mUnitCategory.getCurrentUnit(context).getUnitResId()) :
                mRes.getString(mUnit);
    }

    public Drawable getSymbol() {
        return mRes.getDrawable(mSymbol);
    }

    public Number transformValue(Number value, PlacePreferences.PlaceLocation placeLocation, boolean forDisplay) {
        // The flag reaches the transformer as forInterval, which for pressure decides whether to
        // round.
        return (mValueTransform != null) ? mValueTransform.transform(value, placeLocation, this, forDisplay) : value;
    }

    public Number untransformValue(Number value, PlacePreferences.PlaceLocation placeLocation, boolean forDisplay) {
        return (mValueTransform != null) ? mValueTransform.untransform(value, placeLocation, this, forDisplay) : value;
    }

    public Number transformUnit(Number value, Context context) {
        // Fields without a unit category return the value unchanged.
        return (mUnitCategory != null) ? mUnitCategory.getCurrentUnit(context).transform(value) : value;
    }
}
