/*
 * Holds one weather-station reading as a fixed array of Number values indexed by Field ordinal,
 * built either directly or from the current row of a Cursor. Raw values are stored as read.
 * getFieldTransformed applies a per-field preprocessor and then a per-field unit conversion, both
 * looked up in static tables filled by the static blocks. Outside and soil values are required
 * only when their present flags are set. Typed getters map missing values to zero or to the
 * provider's no-data marker, and pressure is scaled by an altitude factor computed once per
 * instance.
 */
package com.raltatro.athome.weatherstation.observations.appapi;

import android.content.Context;
import android.database.Cursor;

import com.raltatro.athome.weatherstation.PlacePreferences;
import com.raltatro.athome.weatherstation.observations.units.PressureUnits;
import com.raltatro.athome.weatherstation.observations.units.TemperatureUnits;
import com.raltatro.athome.weatherstation.observations.units.UnitCategory;

public class Observation {

    /**
     * Constants of the standard barometric formula: molar mass of air in kg/mol, gas constant in
     * J/(mol·K), sea-level standard temperature in K, lapse rate in K/m and gravity in m/s².
     */
    private static final double MOLAR_MASS_AIR = 0.0289644;
    private static final double GAS_CONSTANT = 8.31432;
    private static final double T0 = 288.15;
    private static final double TEMPERATURE_LAPSE_RATE = 0.0065;
    private static final double GRAVITY_ACCELERATION = 9.80665;

    public enum Field {
        TIME_MS, //long
        INSIDE_TEMPERATURE, //float
        INSIDE_HUMIDITY, //float
        INSIDE_PRESSURE, //float
        INSIDE_SOUND_LEVEL, //float
        INSIDE_AIR_QUALITY, //int
        OUTSIDE_TEMPERATURE, //float
        OUTSIDE_HUMIDITY, //float
        OUTSIDE_SIGNAL, //int
        OUTSIDE_BATTERY, //boolean as int
        SOIL_TEMPERATURE, //float
        SOIL_HUMIDITY, //float
        SOIL_SIGNAL, //int
        SOIL_BATTERY, //boolean as int
    }

    /**
     * Unit category per field; null for fields shown without conversion. Only the three
     * temperatures and inside pressure get one.
     */
    private static final UnitCategory[] sFieldUnits = new UnitCategory[Field.values().length];
    
    private static void setUnit(Field field, UnitCategory unit) {
        sFieldUnits[field.ordinal()] = unit;
    }
    
    static {
        setUnit(Field.INSIDE_TEMPERATURE, TemperatureUnits.INSTANCE);
        setUnit(Field.OUTSIDE_TEMPERATURE, TemperatureUnits.INSTANCE);
        setUnit(Field.SOIL_TEMPERATURE, TemperatureUnits.INSTANCE);
        setUnit(Field.INSIDE_PRESSURE, PressureUnits.INSTANCE);
    }
    
    /**
     * Preprocessor per field, run on the raw value before unit conversion; null means the raw
     * value passes through.
     */
    private static final ObservationTransformer[] sFieldPreprocessor = new ObservationTransformer[Field.values().length];
    
    private static void setPreprocessor(Field field, ObservationTransformer transformer) {
        sFieldPreprocessor[field.ordinal()] = transformer;
    }
    
    static {
        // Inside temperature is lowered by one in stored units before conversion, e.g. 21.5
        // becomes 20.5.
        setPreprocessor(Field.INSIDE_TEMPERATURE, new ObservationTransformer() {
            @Override
            public Number transform(Number raw, Observation observation, Context context) {
                return Float.valueOf(raw.floatValue() - 1);
            }
        });

        // correct the pressure value using altitude.
        setPreprocessor(Field.INSIDE_PRESSURE, new ObservationTransformer() {
            @Override
            public Number transform(Number raw, Observation observation, Context context) {
                // get station location and correct pressure reading using altitude
                PlacePreferences.PlaceLocation stationLocation = observation.getStationLocation();
                Number result;
                // Without a station location the raw reading is kept. Otherwise it is multiplied
                // by the cached altitude factor, e.g. a reading of 1000 at 100 m becomes about
                // 1011.9.
                if (stationLocation == null) {
                    result = raw;
                } else {
                    float pressure = raw.floatValue() * observation.getPressureCorrectionFactor();
                    result = Float.valueOf(pressure);
                }
                return result;
            }
        });

        // if externalTemp > 300 then use 0
        setPreprocessor(Field.OUTSIDE_TEMPERATURE, new ObservationTransformer() {
            @Override
            public Number transform(Number raw, Observation observation, Context context) {
                float externalTemp;
                // The threshold applies to the stored value, before any unit conversion; a value
                // of exactly 300 passes through.
                if (raw.floatValue() > 300) {
                    externalTemp = 0;
                } else {
                    externalTemp = raw.floatValue();
                }
                return Float.valueOf(externalTemp);
            }
        });

        // if soilTemp > 300 then use 0
        setPreprocessor(Field.SOIL_TEMPERATURE, new ObservationTransformer() {
            @Override
            public Number transform(Number raw, Observation observation, Context context) {
                float soilTemp;
                if (raw.floatValue() > 300) {
                    soilTemp = 0;
                } else {
                    soilTemp = raw.floatValue();
                }
                return Float.valueOf(soilTemp);
            }
        });
    }

    /**
     * ZERO fills in for missing signal and battery values, so they read as 0 and not low. NEGATIVE
     * is the provider's no-data marker, used for missing outside and soil measurements.
     */
    private static final Number ZERO = Integer.valueOf(0);
    private static final Number NEGATIVE = Integer.valueOf(ObservationsDataProvider.NO_DATA_AVAILABLE);


    private final String mStationId;
    private final PlacePreferences.PlaceLocation mStationLocation;
    /**
     * -1 marks the altitude factor as not yet computed; getPressureCorrectionFactor fills it on
     * first use.
     */
    private float mPressureCorrectionFactor = -1;

    private final boolean mHasOutside;
    private final boolean mHasSoil;

    /**
     * One slot per Field, by ordinal; a slot may be null when its column held NULL.
     */
    private final Number[] mFields;

    private void putField(Field f, Number val) {
        mFields[f.ordinal()] = val;
    }

    /**
     * Every argument is stored unchanged and nothing is preprocessed here, so getField returns raw
     * values.
     */
    public Observation(String stationId, PlacePreferences.PlaceLocation stationLocation,
            Number time,
            Number insideTempRaw,
            Number insideHumiRaw,
            Number insidePresRaw,
            Number insideSoundRaw,
            Number insideCo2Raw,
            boolean hasOutside,
            Number outsideSignal,
            Number outsideLowBattery,
            Number outsideTempRaw,
            Number outsideHumiRaw,
            boolean hasSoil,
            Number soilSignal,
            Number soilLowBattery,
            Number soilTempRaw,
            Number soilMoistRaw) {

        mStationLocation = stationLocation;
        mFields = new Number[Field.values().length];

        mStationId = stationId;

        putField(Field.TIME_MS, time);
        putField(Field.INSIDE_TEMPERATURE, insideTempRaw);
        putField(Field.INSIDE_HUMIDITY, insideHumiRaw);
        putField(Field.INSIDE_PRESSURE, insidePresRaw);
        putField(Field.INSIDE_SOUND_LEVEL, insideSoundRaw);
        putField(Field.INSIDE_AIR_QUALITY, insideCo2Raw);

        mHasOutside = hasOutside;
        putField(Field.OUTSIDE_SIGNAL, outsideSignal);
        putField(Field.OUTSIDE_BATTERY, outsideLowBattery);
        putField(Field.OUTSIDE_TEMPERATURE, outsideTempRaw);
        putField(Field.OUTSIDE_HUMIDITY, outsideHumiRaw);

        mHasSoil = hasSoil;
        putField(Field.SOIL_SIGNAL, soilSignal);
        putField(Field.SOIL_BATTERY, soilLowBattery);
        putField(Field.SOIL_TEMPERATURE, soilTempRaw);
        putField(Field.SOIL_HUMIDITY, soilMoistRaw);
    }

    /**
     * Returns null instead of throwing when a required column is missing or NULL, or when a number
     * column holds text or a blob. Inside values and both present flags are required. Outside and
     * soil values are required only when their flag is true, so a station without that sensor may
     * hold NULL there.
     */
    public static Observation fromCurrentRow(Cursor c, PlacePreferences.PlaceLocation stationLocation) {
        Observation obs;
        try {
            String stationId = getString(c, true, "station_id");

            Number time = getNumber(c, true, "time_ms");

            Number insideTemp = getNumber(c, true, "in_temp_c");
            Number insideHumi = getNumber(c, true, "in_humidity_percent");
            Number insidePres = getNumber(c, true, "in_pressure_mb");
            Number insideSound = getNumber(c, true, "in_noise");
            Number insideCo2 = getNumber(c, true, "in_co2");

            boolean hasOutside = getBool(c, true, "out_present");
            Number outsideSignal = getNumber(c, hasOutside, "out_signal");
            Number outsideLowBattery = getNumber(c, hasOutside, "out_low_battery");
            Number outsideTemp = getNumber(c, hasOutside, "out_temp_c");
            Number outsideHumi = getNumber(c, hasOutside, "out_humidity_percent");

            boolean hasSoil = getBool(c, true, "soil_present");
            Number soilSignal = getNumber(c, hasSoil, "soil_signal");
            Number soilLowBattery = getNumber(c, hasSoil, "soil_low_battery");
            Number soilTemp = getNumber(c, hasSoil, "soil_temp_c");
            Number soilMoist = getNumber(c, hasSoil, "soil_moist_percent");

            obs = new Observation(stationId, stationLocation,
                    time,
                    insideTemp, insideHumi, insidePres, insideSound, insideCo2,
                    hasOutside, outsideSignal, outsideLowBattery, outsideTemp, outsideHumi,
                    hasSoil, soilSignal, soilLowBattery, soilTemp, soilMoist);
        } catch (IllegalArgumentException e) {
            obs = null;
        }
        return obs;
    }

    private static String getString(Cursor c, boolean mandatory, String column) {
        int index = columnIndexCheckNull(c, column, mandatory);
        return c.getString(index);
    }

    private static boolean getBool(Cursor c, boolean mandatory, String column) {
        int index = columnIndexCheckNull(c, column, mandatory);
        // Any integer above zero counts as true.
        return c.getInt(index) > 0;
    }

    private static Number getNumber(Cursor c, boolean mandatory, String column) {
        int index = columnIndexCheckNull(c, column, mandatory);
        Number val;
        // Integers come back as Long and reals as Double, so callers must read them through Number
        // methods; NULL gives null.
        switch(c.getType(index)) {
        case Cursor.FIELD_TYPE_NULL:
            val = null;
            break;
        case Cursor.FIELD_TYPE_INTEGER:
            val = Long.valueOf(c.getLong(index));
            break;
        case Cursor.FIELD_TYPE_FLOAT:
            val = Double.valueOf(c.getDouble(index));
            break;
        default:
            throw new IllegalArgumentException();
        }
        return val;
    }

    private static int columnIndexCheckNull(Cursor c, String column, boolean mandatory) {
        // A missing column throws IllegalArgumentException, which fromCurrentRow also catches.
        int index = c.getColumnIndexOrThrow(column);
        if (mandatory && c.isNull(index)) {
            throw new IllegalArgumentException("value in column " + column + " is null");
        }
        return index;
    }


    public Number getFieldNotNull(Field f) {
        Number ret = getField(f);
        if (ret == null) ret = ZERO;
        return ret;
    }

    public Number getFieldNegativeInsteadOfNull(Field f) {
        Number ret = getField(f);
        if (ret == null) ret = NEGATIVE;
        return ret;
    }

    public static UnitCategory getFieldUnit(Field f) {
        return sFieldUnits[f.ordinal()];
    }

    public static ObservationTransformer getFieldPreprocessor(Field f) {
        return sFieldPreprocessor[f.ordinal()];
    }


    /**
     * Null stays null. Otherwise the preprocessor works on the stored value, and the unit that the
     * field's category returns for this context then converts the result. Fields with neither come
     * back unchanged.
     */
    public Number getFieldTransformed(Field f, Context context) {
        Number ret = getField(f);
        if (ret != null) {
            ObservationTransformer preproc = getFieldPreprocessor(f);
            if (preproc != null) {
                ret = preproc.transform(ret, this, context);
            }
            UnitCategory units = getFieldUnit(f);
            if (units != null) {
                ret = units.getCurrentUnit(context).transform(ret);
            }
        }
        return ret;
    }


    public Number getFieldTransformedNotNull(Field f, Context context) {
        Number ret = getFieldTransformed(f, context);
        if (ret == null) ret = ZERO;
        return ret;
    }


    /**
     * The marker is substituted after transformation, so it is never unit-converted.
     */
    public Number getFieldTransformedNegativeInsteadOfNull(Field f, Context context) {
        Number ret = getFieldTransformed(f, context);
        if (ret == null) ret = NEGATIVE;
        return ret;
    }

    public Number getField(Field f) {
        return mFields[f.ordinal()];
    }


    public String getStationId() {
        return mStationId;
    }
    
    public PlacePreferences.PlaceLocation getStationLocation() {
        return mStationLocation;
    }

    public float getPressureCorrectionFactor() {
        // Computed lazily and cached for the instance; with no station location the factor is 1.
        if (mPressureCorrectionFactor < 0) {
            float correctionFactor;
            PlacePreferences.PlaceLocation stationLocation = getStationLocation();
            if (stationLocation == null) {
                correctionFactor = 1;
            } else {
                correctionFactor = calculatePressureCorrectionFactor(stationLocation.getAltitude());
            }
            mPressureCorrectionFactor = correctionFactor;
        }
        return mPressureCorrectionFactor;
    }

    // pressure correction factor is returned so raw value can be corrected when transformed value is needed
    public static float calculatePressureCorrectionFactor(double altitude) {
        float correctionFactor;
        // Zero altitude skips the power and returns exactly 1.
        if (altitude == 0) {
            // no correction
            correctionFactor = 1;
        } else {
            // pressure correction based on altitude
            final double valExp = MOLAR_MASS_AIR*GRAVITY_ACCELERATION/(GAS_CONSTANT*TEMPERATURE_LAPSE_RATE);
            // Factor = (1 - L*h/T0)^(-M*g/(R*L)), and the exponent valExp is about 5.2559. For h =
            // 100 m, the base is about 0.997744 and the factor about 1.0119.
            final double temper = 1 - TEMPERATURE_LAPSE_RATE*altitude/T0;
            correctionFactor = (float)Math.pow(temper, -valExp);
        }
        return correctionFactor;
    }

    public long getTime() {
        // TIME_MS is required by fromCurrentRow, so an observation built from a row always has it.
        return(getField(Field.TIME_MS).longValue());
    }

    public float getInsideTemp(Context context) {
        // Inside fields are required by fromCurrentRow, so for observations built from a row these
        // getters never read null.
        return(getFieldTransformed(Field.INSIDE_TEMPERATURE, context).floatValue());
    }

    public int getInsideTempUnit(Context context) {
        // Returns the resource id of the same unit that getInsideTemp converts to, so the label
        // matches the value.
        return getFieldUnit(Field.INSIDE_TEMPERATURE).getCurrentUnit(context).getUnitResId();
    }

    public float getInsideHumidity(Context context) {
        return(getFieldTransformed(Field.INSIDE_HUMIDITY, context).floatValue());
    }

    public float getInsidePressure(Context context) {
        return(getFieldTransformed(Field.INSIDE_PRESSURE, context).floatValue());
    }

    public int getInsidePressureUnit(Context context) {
        return getFieldUnit(Field.INSIDE_PRESSURE).getCurrentUnit(context).getUnitResId();
    }

    public float getInsideSoundLevel(Context context) {
        return(getFieldTransformed(Field.INSIDE_SOUND_LEVEL, context).floatValue());
    }

    public int getInsideAirQuality(Context context) {
        return(getFieldTransformed(Field.INSIDE_AIR_QUALITY, context).intValue());
    }

    public boolean hasOutside() {
        return(mHasOutside);
    }

    public int getOutsideSignal(Context context) {
        // A missing signal reads as 0, and a missing battery flag reads as not low.
        return(getFieldTransformedNotNull(Field.OUTSIDE_SIGNAL, context).intValue());
    }

    public boolean isOutsideBatteryLow(Context context) {
        return(getFieldTransformedNotNull(Field.OUTSIDE_BATTERY, context).intValue() != 0);
    }

    public float getOutsideTemperature(Context context) {
        // A missing outside or soil measurement returns the no-data marker instead of ZERO.
        return(getFieldTransformedNegativeInsteadOfNull(Field.OUTSIDE_TEMPERATURE, context).floatValue());
    }

    public int getOutsideTempUnit(Context context) {
        return getFieldUnit(Field.OUTSIDE_TEMPERATURE).getCurrentUnit(context).getUnitResId();
    }

    public float getOutsideHumidity(Context context) {
        return getFieldTransformedNegativeInsteadOfNull(Field.OUTSIDE_HUMIDITY, context).floatValue();
    }

    public boolean hasSoil() {
        return(mHasSoil);
    }

    public int getSoilSignal(Context context) {
        return(getFieldTransformedNotNull(Field.SOIL_SIGNAL, context).intValue());
    }

    public boolean isSoilBatteryLow(Context context) {
        return(getFieldTransformedNotNull(Field.SOIL_BATTERY, context).intValue() != 0);
    }

    public float getSoilTemperature(Context context) {
        return(getFieldTransformedNegativeInsteadOfNull(Field.SOIL_TEMPERATURE, context).floatValue());
    }
    
    public int getSoilTempUnit(Context context) {
        return getFieldUnit(Field.SOIL_TEMPERATURE).getCurrentUnit(context).getUnitResId();
    }

    public float getSoilHumidity(Context context) {
        return(getFieldTransformedNegativeInsteadOfNull(Field.SOIL_HUMIDITY, context).floatValue());
    }
}
