/*
 * Shows StationConfigurationPreferenceFragment as the whole content of the screen, after asking
 * the window for an indeterminate progress indicator.
 */
package com.raltatro.athome.weatherstation.stations;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class StationConfigurationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content is added, so it comes before the
        // fragment transaction.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getFragmentManager().beginTransaction().
                replace(android.R.id.content, new StationConfigurationPreferenceFragment()).commit();
    }
}
