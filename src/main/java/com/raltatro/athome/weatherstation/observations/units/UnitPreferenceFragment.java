/*
 * Builds a unit settings screen in code rather than from XML, with one choice list per category in
 * Units.LIST, all under a single titled group. onCreate installs the screen that createScreen
 * builds. category2Preference turns each category's available units into parallel arrays of stored
 * values and display names. It also preselects the current unit and keeps the summary line in step
 * when the user picks another one.
 */
package com.raltatro.athome.weatherstation.observations.units;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.raltatro.athome.weatherstation.R;

import java.util.List;

public class UnitPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() supplies the context used below for every preference, string lookup and
        // unit query.
        setPreferenceScreen(createScreen(getActivity()));
    }

    private PreferenceScreen createScreen(Context context) {
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        PreferenceCategory prefCat = new PreferenceCategory(context);
        prefCat.setTitle(R.string.unit_preferences_title);
        screen.addPreference(prefCat);

        // Entries follow the order of Units.LIST, so that list's order is the order on screen.
        for (UnitCategory category : Units.LIST) {
            prefCat.addPreference(category2Preference(category, context));
        }

        return screen;
    }

    private static ListPreference category2Preference(UnitCategory category, Context context) {
        List<Unit> units = category.getAvailableUnits(context);
        final int size = units.size();
        // prefValues and prefDisplay share indexes: position i in both arrays describes the same
        // unit, and the change listener relies on this to map a chosen value back to its display
        // name.
        final String[] prefValues = new String[size];
        final String[] prefDisplay = new String[size];
        for (int i = 0; i < size; i++) {
            Unit unit = units.get(i);
            prefValues[i] = unit.getPreferenceValue();
            prefDisplay[i] = context.getString(unit.getNameResId());
        }
        Unit currentUnit = category.getCurrentUnit(context);

        ListPreference listPref = new ListPreference(context);
        listPref.setTitle(category.getDisplayNameResId());
        // This sets the summary once at creation; after that, the change listener rewrites it.
        listPref.setSummary(currentUnit.getNameResId());
        // The selected value is saved under the category's own preference key.
        listPref.setKey(category.getPreferenceKey());
        listPref.setEntryValues(prefValues);
        listPref.setEntries(prefDisplay);
        listPref.setValue(currentUnit.getPreferenceValue());
        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A linear search over the values finds the match and sets the summary to the
                // display name at the same index. Returning true lets the preference store the new
                // value. A value outside the original array throws instead of returning false.
                for (int i = 0; i < prefValues.length; i++) {
                    if (prefValues[i].equals(newValue)) {
                        preference.setSummary(prefDisplay[i]);
                        return true; //indicate that the value has to be saved
                    }
                }
                throw new IllegalStateException("Selected value " + newValue + " not in original selection?!");
            }
        });
        return listPref;
    }

}
