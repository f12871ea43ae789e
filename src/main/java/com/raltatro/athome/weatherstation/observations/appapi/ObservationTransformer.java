/*
 * Hook that rewrites one raw Observation value before unit conversion.
 */
package com.raltatro.athome.weatherstation.observations.appapi;

import android.content.Context;

public interface ObservationTransformer {
    public Number transform(Number raw, Observation observation, Context context);
}
