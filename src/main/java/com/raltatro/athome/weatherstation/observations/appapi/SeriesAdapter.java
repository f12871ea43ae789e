/*
 * Turns a list of observations into an androidplot XYSeries for one field: x is each observation's
 * TIME_MS value and y is that field's value. Each y value is first passed through the field's
 * preprocessor and then converted to the user's current unit. All values are computed once, up
 * front, so the series is a snapshot and does not follow later list or unit-preference changes.
 */
package com.raltatro.athome.weatherstation.observations.appapi;

import android.content.Context;

import com.androidplot.xy.XYSeries;
import com.raltatro.athome.weatherstation.observations.units.UnitCategory;
import com.raltatro.athome.weatherstation.observations.units.UnitTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SeriesAdapter {

    public static XYSeries toSeries(List<Observation> list, final Observation.Field field, final Context context) {
        // A null list yields an empty series rather than failing.
        if (list == null) list = Collections.emptyList();
        final List<Number> time = new ArrayList<>(list.size());
        final List<Number> val = new ArrayList<>(list.size());

        final UnitCategory fieldUnitCategory = Observation.getFieldUnit(field);
        final ObservationTransformer preTransform = Observation.getFieldPreprocessor(field);

        final UnitTransformer unitTransform = fieldUnitCategory != null ? fieldUnitCategory.getCurrentUnit(context) : null;

        for (Observation obs : list) {
            time.add(obs.getField(Observation.Field.TIME_MS));
            Number value = obs.getField(field);
            // A null value skips both transforms and is stored as null, so x and y stay the same
            // length and aligned by index; the preprocessor always sees the stored value before
            // any unit conversion.
            if (value != null) {
                if (preTransform != null)
                    value = preTransform.transform(value, obs, context);
                if (unitTransform != null)
                    value = unitTransform.transform(value);
            }

            val.add(value);
        }
        return new XYSeries() {
            @Override
            public String getTitle() {
                return field.name();
            }

            @Override
            public int size() {
                return time.size();
            }

            @Override
            public Number getY(int index) {
                return val.get(index);
            }

            @Override
            public Number getX(int index) {
                return time.get(index);
            }
        };

    }
}
