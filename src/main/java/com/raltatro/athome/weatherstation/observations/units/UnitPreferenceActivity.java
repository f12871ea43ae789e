/*
 * Screen that only inflates the unit preferences layout, so any settings behaviour comes from what
 * that layout contains.
 */
package com.raltatro.athome.weatherstation.observations.units;

import android.app.Activity;
import android.os.Bundle;

import com.raltatro.athome.weatherstation.R;

public class UnitPreferenceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_preferences);
    }
}
