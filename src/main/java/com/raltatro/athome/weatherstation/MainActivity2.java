/*
 * Runs the weather app's main screen, which has three view groups: boxes with current values,
 * scrollable history graphs, and a forecasts panel. mUiState records which group is shown and
 * which animated transition is running. SparseArrays keyed by shared item IDs link each box to its
 * graph, so a click on a box can scroll to and morph into the matching graph. onStart creates an
 * ObservationsDataProvider for the selected station, onResume attaches it and onPause detaches it.
 * Each onDataChanged call fills both the boxes and the graph value blocks, then passes the
 * provider to DataViewsUpdater, which redraws every registered plot. A popup menu, notification
 * intents and a broadcast receiver change or remove stations, and onCreate sets an AlarmManager
 * repeat that onDestroy cancels.
 */
package com.raltatro.athome.weatherstation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlotZoomPan;
import com.raltatro.athome.weatherstation.alerts.AlertsSlidePagerActivity;
import com.raltatro.athome.weatherstation.forecasts.RequestForecastUpdateReceiver;
import com.raltatro.athome.weatherstation.forecasts.WeatherForecastDetailFragment;
import com.raltatro.athome.weatherstation.observations.appapi.Observation;
import com.raltatro.athome.weatherstation.observations.appapi.ObservationsDataProvider;
import com.raltatro.athome.weatherstation.observations.units.PressureUnits;
import com.raltatro.athome.weatherstation.observations.units.TemperatureUnits;
import com.raltatro.athome.weatherstation.observations.units.UnitPreferenceActivity;
import com.raltatro.athome.weatherstation.stations.SimpleStationListActivity;
import com.raltatro.athome.weatherstation.stations.StationManager;
import com.raltatro.athome.weatherstation.wizard.WizardActivity2;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Main screen of the weather app. It shows the current values as boxes, their history as graphs,
 * and the weather forecasts.
 */
public class MainActivity2 extends FragmentActivity implements IDataProvider.DataChangedListener {

    /**
     * String.format patterns used by getFloatValueText: the one-decimal form is chosen only for
     * pressure in the inHg unit, so 29.92 becomes "29.9", while the other rounds to a whole
     * number, so 1013.2 becomes "1013". String.format uses the default locale, so the decimal
     * separator follows the device language.
     */
    static final String DECIMAL_FLOAT_FORMAT = "%.1f";
    static final String FLOAT_FORMAT = "%.0f";

    /**
     * Pattern used by getIntValueText for the air quality value, which is an int and is shown
     * without decimals.
     */
    static final String INT_FORMAT = "%d";

    /**
     * Simple enum to store in which state the UI is.
     */
    enum UiState {
        /**
         * BOXES, GRAPHS and FORECASTS are the resting states; each X_TO_Y state is set when an
         * animation starts, and that animation's onAnimationEnd replaces it with Y.
         * onSaveInstanceState stores the ordinal, and onCreate indexes UiState.values() with it,
         * so reordering or removing constants changes which state a saved Bundle restores to.
         */
        BOXES,
        BOXES_TO_GRAPHS,
        GRAPHS,
        GRAPHS_TO_BOXES,
        BOXES_TO_FORECASTS,
        FORECASTS,
        FORECASTS_TO_BOXES
    };

    /**
     * Log tag for the message written when a box click arrives outside the BOXES state.
     */
    private static final String TAG = "MainActivity2";
    private static final boolean DBG = false;
    /**
     * KEY_UI_STATE and KEY_GRAPHS_SCROLL_POSITION are Bundle keys written in onSaveInstanceState
     * and read in onCreate; KEY_GRAPH_DOMAIN is a SharedPreferences key, so the chosen graph time
     * span survives restarts of the app, not just recreation of the activity.
     */
    private static final String KEY_UI_STATE = "uiState";
    private static final String KEY_GRAPH_DOMAIN = "graph_domain_position";
    private static final String KEY_GRAPHS_SCROLL_POSITION = "graphsScrollPosition";
    /**
     * Index into the graph_domain_array spinner adapter. It is used when no preference is stored
     * yet, and also when the stored index is not lower than the adapter's item count, which
     * happens if the array shrinks.
     */
    private static final int DEFAULT_SCALE_POSITION = 4;

    /**
     * Registered for mReceiver in onCreate and unregistered in onDestroy, so the broadcast is
     * handled only while this activity exists.
     */
    public static final String ACTION_STATION_NOT_REGISTERED_ANYMORE = "com.raltatro.athome.weatherstation.STATION_NOT_REGISTERED_ANYMORE";

    // switches between a simulated data provider and the real one
    public static final boolean USE_FAKE_DATA_PROVIDER = false;
    /**
     * EXTRA_STATION_TO_SELECT is read only when EXTRA_LAUNCHED_FROM_GCM_NOTIFICATION is true;
     * EXTRA_FINISH makes onNewIntent call finish().
     */
    public static final String EXTRA_STATION_TO_SELECT = "stationToSelect";
    public static final String EXTRA_LAUNCHED_FROM_GCM_NOTIFICATION = "launchedFromGcmNotification";
    public static final String EXTRA_FINISH = "FINISH";

    /**
     * IDs of the data items. Each item belongs to a group (inside, outside or soil) given by the
     * bits of ID_GROUP_MASK. The same ID is used for the box showing the current value and for
     * the graph of that value, so that the two can be associated.
     */
    static final int ID_GROUP_MASK = 0xF000;

    /**
     * The group ID itself is also used as a key, for the whole block, its background, its graph
     * group and its morph square. Item IDs add a low number, so ID_INSIDE_PRESSURE is 0x1003, and
     * 0x1003 & ID_GROUP_MASK gives back 0x1000.
     */
    static final int ID_INSIDE = 0x1000;
    static final int ID_INSIDE_TEMPERATURE = 0x1001;
    static final int ID_INSIDE_HUMIDITY = 0x1002;
    static final int ID_INSIDE_PRESSURE = 0x1003;
    static final int ID_INSIDE_AIR_QUALITY = 0x1004;
    static final int ID_INSIDE_SOUND_LEVEL = 0x1005;

    /**
     * Outside group: its items are keyed 0x2001 and 0x2002, which getIdGroupFromId maps back to
     * this value.
     */
    static final int ID_OUTSIDE = 0x2000;
    static final int ID_OUTSIDE_TEMPERATURE = 0x2001;
    static final int ID_OUTSIDE_HUMIDITY = 0x2002;

    /**
     * Soil group: getIdGroupFromId maps 0x3001 and 0x3002 back to this value, and
     * setScrollViewVerticalScrolling then scrolls to the whole soil graph group.
     */
    static final int ID_SOIL = 0x3000;
    static final int ID_SOIL_TEMPERATURE = 0x3001;
    static final int ID_SOIL_HUMIDITY = 0x3002;

    /**
     * Indexes into mInsideAirColors, mInsideSoundColors and the gradient position arrays, each
     * sized NUMBER_OF_COLORS. The gradient code in GraphUpdater treats them as ordered from the
     * bottom of the graph upward: good, then medium, then bad.
     */
    static final int GOOD_COLOR_INDEX = 0;
    static final int MEDIUM_COLOR_INDEX = 1;
    static final int BAD_COLOR_INDEX = 2;
    static final int NUMBER_OF_COLORS = 3;
    /**
     * Shown for any reading at or below -500, which the formatting methods treat as "no value",
     * and for soil humidity below SOIL_HUMIDITY_VERY_DRY_THRESHOLD.
     */
    static final String UNKNOWN_VALUE_STRING = "-";

    /**
     * An enum that contains the current state of the UI.
     */
    UiState mUiState = UiState.BOXES;

    /**
     * The root view that contains all others.
     */
    View mRootView;

    /**
     * The ViewGroup holding all the elements with the boxes for the current values.
     */
    View mBoxesGroup;

    /**
     * The ViewGroup holding all the elements with the graphs and their values and units.
     */
    View mGraphsGroup;

    /**
     * The ViewGroup holding all the elements with the weather forecasts.
     */
    View mForecastsGroup;

    ScrollView mGraphsScrollView;
    View mGraphsTopBar;
    ObservationsDataProvider mObservationsDataProvider;
    DataViewsUpdater mGraphsDataUpdater;

    ImageView mInsideAirGraphIcon;
    TextView mInsideAirGraphLegend;
    TextView mInsideAirGraphUnit;
    ImageView mInsideSoundGraphIcon;
    TextView mInsideSoundGraphLegend;
    TextView mInsideSoundGraphUnit;

    /**
     * SharedPreferences used for storing & retrieving some UI state info e.g. Graph Domain etc.
     */
    SharedPreferences mPreferences;

    /**
     * Type face to use for showing large temperature values. Older android versions load it
     * from the assets.
     */
    Typeface mTypeFaceThin;

    /**
     * {@link NumberFormat} to use for displaying temperatures with one decimal.
     */
    NumberFormat mTemperatureFormat;

    GestureDetector mGestureDetector;

    /**
     * Draws the squares that morph between the boxes and the graphs during the transitions.
     */
    SquareMorphView mSquareMorphView;

    // those colors are used for the dynamic indicators of air quality and sound level on the
    // boxes and boxes backgrounds
    private int[] mInsideAirColors = new int[NUMBER_OF_COLORS];
    /**
     * Filled in onCreate from color resources, good, medium and bad, in the order of the
     * *_COLOR_INDEX constants; the gradient graph and the colors of the sound value block both
     * read it.
     */
    private int[] mInsideSoundColors = new int[NUMBER_OF_COLORS];

    /**
     * True from construction until onStart and again after onStop. onNewIntent and
     * changeSelectedStation read it to decide whether to act at once or to leave the work to
     * onStart and onResume.
     */
    private boolean mActivityStopped = true;

    // Those public constants define on which values the background / icons / value colors change
    public static final int AIR_QUALITY_MEDIUM_THRESHOLD = 1000;
    public static final int AIR_QUALITY_BAD_THRESHOLD = 2500;
    public static final float SOUND_MEDIUM_THRESHOLD = 65;
    public static final float SOUND_HIGH_THRESHOLD = 85;

    /**
     * onCreate fills the two %s with the short "dry" and "wet" strings and hands the result to
     * GraphConfig.setRangeGraduationTemplate for the soil humidity graph. Its numeric entries run
     * from SOIL_HUMIDITY_MIN_VALUE to SOIL_HUMIDITY_MAX_VALUE, the same fixed range that graph is
     * given.
     */
    static final String SOIL_HUMIDITY_GRADUATION_TEMPLATE_FORMAT = "1# |5#%s|9# |13#%s|17# ";
    /**
     * Fixed bottom and top of the soil humidity graph's range, passed as min and max to the
     * fixed-range addGraph.
     */
    static final int SOIL_HUMIDITY_MIN_VALUE = 1;
    static final int SOIL_HUMIDITY_MAX_VALUE = 17;
    /**
     * Lower bounds used by getSoilHumidityText, tested from wettest to driest: 15 and up is very
     * wet, 13 to below 15 is wet, 10 to below 13 is normal, 5 to below 10 is dry, 1 to below 5 is
     * very dry. For example 12 gives normal and 0.5 gives "-".
     */
    static final int SOIL_HUMIDITY_DRY_THRESHOLD = 5;
    static final int SOIL_HUMIDITY_VERY_DRY_THRESHOLD = 1;
    static final int SOIL_HUMIDITY_NORMAL_THRESHOLD = 10;
    static final int SOIL_HUMIDITY_WET_THRESHOLD = 13;
    static final int SOIL_HUMIDITY_VERY_WET_THRESHOLD = 15;

    /**
     * ARGB colors. GRAPH_BACKGROUND_COLOR has alpha 0, so the plot's background paint draws
     * nothing and the gradient background views behind the graphs show through.
     */
    static final int GRAPH_LINE_COLOR = 0xFFFFFFFF;
    static final int GRAPH_GRADIENT_GRADUATION_LINE_COLOR = 0x7F909090;
    static final int GRAPH_GRADUATION_LINE_COLOR = 0x7FFFFFFF;
    static final int GRAPH_BACKGROUND_COLOR = 0x00000000;

    /**
     * Called by the provider with fresh data. The temperature and pressure units are read again on
     * every call, so a unit changed in UnitPreferenceActivity appears at the next update without
     * recreating the views. Boxes are filled first, then graph value blocks and their warning
     * colors, then the plots. Only the first call fades the boxes in.
     */
    @Override
    public void onDataChanged(IDataProvider provider) {
        // first get the right data for all data views
        int unitResId = TemperatureUnits.INSTANCE.getCurrentUnit(this).getUnitResId();
        int pressureUnitResId = PressureUnits.INSTANCE.getCurrentUnit(this).getUnitResId();

        // update main value views
        // inside
        setTemperatureTextViews(provider.getInsideTemperature(), mBoxesValues.get(ID_INSIDE_TEMPERATURE),
                mBoxesDecimals.get(ID_INSIDE_TEMPERATURE));
        mBoxesValues.get(ID_INSIDE_HUMIDITY).setText(
                getFloatValueText(provider.getInsideHumidity(), false));
        // inHg values are small, so one decimal is kept; for example 29.92 shows as "29.9". Other
        // pressure units are rounded, so 1013.2 hPa shows as "1013". The same rule is applied to
        // the graph value below so that the box and the graph value match.
        mBoxesValues.get(ID_INSIDE_PRESSURE).setText(
                getFloatValueText(provider.getInsidePressure(),
                        pressureUnitResId == R.string.unit_pressure_inhg_unit));
        mBoxesValues.get(ID_INSIDE_AIR_QUALITY).setText(
                getIntValueText(provider.getInsideAirQuality()));
        mBoxesValues.get(ID_INSIDE_SOUND_LEVEL).setText(
                getFloatValueText(provider.getInsideSoundLevel(), false));

        // units for those boxes
        mBoxesUnits.get(ID_INSIDE_TEMPERATURE).setText(unitResId);
        mBoxesUnits.get(ID_INSIDE_PRESSURE).setText(pressureUnitResId);

        // background of this box is also impacted by the value
        mBoxesBackgrounds.get(ID_INSIDE_AIR_QUALITY).setBackgroundResource(getAirQualityBackgroundResId(provider.getInsideAirQuality()));
        // The sound level box uses the same red, yellow and green backgrounds as air quality,
        // chosen by getSoundLevelBackgroundResId; both start green in onCreate until the first
        // update.
        mBoxesBackgrounds.get(ID_INSIDE_SOUND_LEVEL).setBackgroundResource(getSoundLevelBackgroundResId(provider.getInsideSoundLevel()));

        // outside
        setTemperatureTextViews(provider.getOutsideTemperature(), mBoxesValues.get(ID_OUTSIDE_TEMPERATURE),
                mBoxesDecimals.get(ID_OUTSIDE_TEMPERATURE));
        mBoxesValues.get(ID_OUTSIDE_HUMIDITY).setText(
                getFloatValueText(provider.getOutsideHumidity(), false));
        mBoxesUnits.get(ID_OUTSIDE_TEMPERATURE).setText(unitResId);

        // soil
        setTemperatureTextViews(provider.getSoilTemperature(), mBoxesValues.get(ID_SOIL_TEMPERATURE), mBoxesDecimals.get(ID_SOIL_TEMPERATURE));
        // Soil humidity is shown as a word category from getSoilHumidityText, not as a number, so
        // its box has no unit view.
        mBoxesValues.get(ID_SOIL_HUMIDITY).setText(getSoilHumidityText(provider.getSoilHumidity()));
        mBoxesUnits.get(ID_SOIL_TEMPERATURE).setText(unitResId);

        // update graph value views
        mGraphValues.get(ID_INSIDE_TEMPERATURE).setText(
                getTemperatureValueText(provider.getInsideTemperature()));

        mGraphValues.get(ID_INSIDE_HUMIDITY).setText(
                getFloatValueText(provider.getInsideHumidity(), false));

        mGraphValues.get(ID_INSIDE_PRESSURE).setText(
                getFloatValueText(provider.getInsidePressure(),
                        pressureUnitResId == R.string.unit_pressure_inhg_unit));

        mGraphValues.get(ID_INSIDE_AIR_QUALITY).setText(
                getIntValueText(provider.getInsideAirQuality()));

        mGraphValues.get(ID_INSIDE_SOUND_LEVEL).setText(
                getFloatValueText(provider.getInsideSoundLevel(), false));

        // units on graph values
        mGraphUnits.get(ID_INSIDE_TEMPERATURE).setText(unitResId);
        mGraphUnits.get(ID_INSIDE_PRESSURE).setText(pressureUnitResId);

        // We then update text colors for inside air quality value block, because it is not
        // reflected in background only (like in gradient)
        int airQualityAlarmColor = getAirQualityColor(provider.getInsideAirQuality());
        // The air quality and sound level graph blocks color their value, unit, legend and icon by
        // the same thresholds that pick the box backgrounds, so a reading of 2600 turns all four
        // the bad color.
        mGraphValues.get(ID_INSIDE_AIR_QUALITY).setTextColor(airQualityAlarmColor);
        mInsideAirGraphUnit.setTextColor(airQualityAlarmColor);
        mInsideAirGraphLegend.setTextColor(airQualityAlarmColor);
        mInsideAirGraphIcon.setColorFilter(airQualityAlarmColor);
        // Same for Inside sound level value, with update color icons, unit and legend
        int soundAlarmColor = getSoundLevelColor(provider.getInsideSoundLevel());
        mGraphValues.get(ID_INSIDE_SOUND_LEVEL).setTextColor(soundAlarmColor);
        mInsideSoundGraphUnit.setTextColor(soundAlarmColor);
        mInsideSoundGraphLegend.setTextColor(soundAlarmColor);
        mInsideSoundGraphIcon.setColorFilter(soundAlarmColor);

        mGraphValues.get(ID_OUTSIDE_TEMPERATURE).setText(
                getTemperatureValueText(provider.getOutsideTemperature()));

        mGraphValues.get(ID_OUTSIDE_HUMIDITY).setText(
                getFloatValueText(provider.getOutsideHumidity(), false));

        // units on graph values
        mGraphUnits.get(ID_OUTSIDE_TEMPERATURE).setText(unitResId);

        mGraphValues.get(ID_SOIL_TEMPERATURE).setText(
                getTemperatureValueText(provider.getSoilTemperature()));

        mGraphValues.get(ID_SOIL_HUMIDITY).setText(getSoilHumidityText(provider.getSoilHumidity()));

        mGraphUnits.get(ID_SOIL_TEMPERATURE).setText(unitResId);

        // update graphs
        mGraphsDataUpdater.update(provider);

        // is this the first (= initial) update? show the values groups if so,
        // with nice animation
        if (!mDataUpdatedInUi) {
            // The boxes were set to alpha 0 by hideDataGroups in onResume. Setting the flag right
            // after the one-second fade stops later updates from restarting the fade and stops
            // onResume from hiding the groups again.
            showDataGroups(true);
            mDataUpdatedInUi = true;
        }
    }

    /**
     * @param airQuality the air quality index
     * @return add a color to the air quality
     */
    private int getAirQualityColor(int airQuality) {
        // Returns one of the three colors loaded in onCreate: 999 gives good, 1000 and 2500 give
        // medium, 2501 gives bad. Before onCreate fills mInsideAirColors, every entry is 0.
        return airQuality > AIR_QUALITY_BAD_THRESHOLD ? mInsideAirColors[BAD_COLOR_INDEX] :
            airQuality >= AIR_QUALITY_MEDIUM_THRESHOLD ? mInsideAirColors[MEDIUM_COLOR_INDEX] : mInsideAirColors[GOOD_COLOR_INDEX];
    }

    /**
     * @param airQuality the air quality index
     * @return add a background resource id for the air quality
     */
    private int getAirQualityBackgroundResId(int airQuality) {
        // Uses the same boundaries as getAirQualityColor, so a box background and its graph colors
        // always agree on the category.
        return airQuality > AIR_QUALITY_BAD_THRESHOLD ? R.drawable.background_red :
            airQuality >= AIR_QUALITY_MEDIUM_THRESHOLD ? R.drawable.background_yellow :
                R.drawable.background_green;
    }

    /**
     * @param soundLevel The sound level
     * @return add a color to the sound level
     */
    private int getSoundLevelColor(float soundLevel) {
        // Sound counts as medium from 65 to 85 inclusive: 64.9 gives the low color, 85.0 gives
        // medium, 85.1 gives high.
        return soundLevel > SOUND_HIGH_THRESHOLD ? mInsideSoundColors[BAD_COLOR_INDEX] :
            soundLevel >= SOUND_MEDIUM_THRESHOLD ? mInsideSoundColors[MEDIUM_COLOR_INDEX] : mInsideSoundColors[GOOD_COLOR_INDEX];
    }

    /**
     * @param soundLevel the sound level
     * @return add a background resource id for the sound level
     */
    private int getSoundLevelBackgroundResId(float soundLevel) {
        // Uses the same boundaries as getSoundLevelColor; the float comparison means 85.0 stays
        // yellow.
        return soundLevel > SOUND_HIGH_THRESHOLD ? R.drawable.background_red :
            soundLevel >= SOUND_MEDIUM_THRESHOLD ? R.drawable.background_yellow : R.drawable.background_green;
    }

    /**
     *
     * @param value The value of the temperature in the correct unit
     * @return A string representation of the temperature value (e.g. "21.3") or if the value is
     * unknown (i.e. -500 or less), a string containing '-'.
     */
    private String getTemperatureValueText(float value) {
        // mTemperatureFormat always prints exactly one decimal with the locale's separator, so 21
        // gives "21.0" and 21.36 gives "21.4" (or "21,4" in a comma locale). -500 itself already
        // counts as unknown.
        return value > -500 ? mTemperatureFormat.format(value) : UNKNOWN_VALUE_STRING;
    }

    /**
     * Formats a float value with one decimal or with none.
     * @param value The value in the correct unit
     * @param decimal true if a decimal is needed
     * @return A string representation of the value (e.g. "87") or if the value is
     * unknown (i.e. -500 or less), a string containing '-'.
     */
    private String getFloatValueText(float value, boolean decimal) {
        // "%.0f" rounds rather than truncates, so a humidity of 87.6 is shown as "88".
        return value > -500 ? String.format(decimal?DECIMAL_FLOAT_FORMAT:FLOAT_FORMAT, value) : UNKNOWN_VALUE_STRING;
    }

    /**
     * Integers are always edited using the same formatting with no decimals.
     *
     * @param value The value in the correct unit
     * @return A string representation of the value (e.g. "877") or if the value is
     * unknown (i.e. -500 or less), a string containing '-'.
     */
    private String getIntValueText(int value) {
        // Any value above -500 is printed in full, so 877 gives "877"; -500 and lower give "-".
        return value > -500 ? String.format(INT_FORMAT, value) : UNKNOWN_VALUE_STRING;
    }

    /**
     * Sets the appropriate text into the two TextViews i.e. one for the integer part & one for the
     * decimal part.
     *
     * @param value The value of the temperature in the correct unit.
     * @param mainTv The TextView that shows the main part of the number, e.g. "21"
     * @param decimalTv the TextView that shows the decimal part, e.g. ".3"
     */
    private void setTemperatureTextViews(double value, TextView mainTv, TextView decimalTv) {
        // Splits the formatted temperature at the decimal separator so the whole part can use the
        // large thin typeface: "21.3" becomes "21" and ".3", and "21,3" becomes "21" and ",3". It
        // relies on the text having a '.' or ','; mTemperatureFormat's one required fraction digit
        // supplies one. Unknown values clear the decimal view so no stale digit stays next to the
        // "-".
        if (value > -500) {
            String strTemperature = mTemperatureFormat.format(value);
            int decimalIndex = strTemperature.indexOf(".");
            if (decimalIndex < 0) {
                decimalIndex = strTemperature.indexOf(",");
            }
            mainTv.setText(strTemperature.substring(0, decimalIndex));
            decimalTv.setText(strTemperature.substring(decimalIndex));
        } else {
            mainTv.setText(UNKNOWN_VALUE_STRING);
            decimalTv.setText("");
        }
    }

    /**
     * Maps the reading to a word through the threshold cascade; for example 13.5 fails the
     * very-wet test (15) but passes the wet test (13), giving the wet string.
     */
    private String getSoilHumidityText(float soilHumidity) {
        return soilHumidity >= SOIL_HUMIDITY_VERY_WET_THRESHOLD ? getString(R.string.soil_humidity_very_wet) :
            soilHumidity >= SOIL_HUMIDITY_WET_THRESHOLD ? getString(R.string.soil_humidity_wet) :
                soilHumidity >= SOIL_HUMIDITY_NORMAL_THRESHOLD ? getString(R.string.soil_humidity_normal) :
                    soilHumidity >= SOIL_HUMIDITY_DRY_THRESHOLD ? getString(R.string.soil_humidity_dry) :
                        soilHumidity >= SOIL_HUMIDITY_VERY_DRY_THRESHOLD ? getString(R.string.soil_humidity_very_dry) :
                            UNKNOWN_VALUE_STRING ;
    }

    /**
     * OnClickListener that animates the UI into graph mode on click on a box.
     */
    View.OnClickListener mBoxesClickListener = new View.OnClickListener() {

        // SparseArray.indexOfValue compares by identity, so the clicked view must be the same
        // object stored in mBoxesGroups. A whole block resolves to its group ID, for example
        // ID_INSIDE, and a leaf resolves to its item ID, for example ID_INSIDE_PRESSURE. Clicks
        // during any transition or in GRAPHS or FORECASTS are only logged, so a running animation
        // is never restarted.
        @Override
        public void onClick(final View v) {
            int index = mBoxesGroups.indexOfValue(v);
            if (index >= 0) {
                int id = mBoxesGroups.keyAt(index);
                if (mUiState == UiState.BOXES) {
                    animateToGraphs(id);
                } else {
                    Log.e(TAG, "click not taken into account while in state " + mUiState);
                }
            }
        }
    };

    // a SparseArray is almost like a HashMap<Integer, whatever> with less memory usage, so it is
    // suitable
    SparseArray<View> mBoxesGroups = new SparseArray<View>();
    /**
     * mBoxesGroups above and mBoxesBackgrounds hold both whole blocks under group IDs and single
     * value views under item IDs. mBoxesValues holds item IDs only. mBoxesDecimals holds only the
     * three temperatures, and mBoxesUnits holds the temperatures and inside pressure, so get() on
     * any other ID returns null.
     */
    SparseArray<View> mBoxesBackgrounds = new SparseArray<View>();
    SparseArray<TextView> mBoxesValues = new SparseArray<TextView>();
    SparseArray<TextView> mBoxesDecimals = new SparseArray<TextView>();
    SparseArray<TextView> mBoxesUnits = new SparseArray<TextView>();

    /**
     * The graph maps use the same IDs as the box maps: mGraphGroups and mGraphBackgrounds by group
     * ID, the rest by item ID. mGraphUnits holds only the temperatures and inside pressure, the
     * units that can change with preferences.
     */
    SparseArray<View> mGraphGroups = new SparseArray<View>();
    SparseArray<XYPlotZoomPan> mGraphs = new SparseArray<XYPlotZoomPan>();
    SparseArray<View> mGraphBackgrounds = new SparseArray<View>();
    SparseArray<View> mGraphValueBlocks = new SparseArray<View>();
    SparseArray<TextView> mGraphValues = new SparseArray<TextView>();
    SparseArray<TextView> mGraphUnits = new SparseArray<TextView>();

    // tells whether data has been shown in the UI yet; the data groups are hidden until then
    boolean mDataUpdatedInUi = false;

    // this maps menu item ids with station ids
    SparseArray<String> mStationMenuMap = new SparseArray<>();

    /**
     * Spinner used for selecting how much time the graphs show
     */
    Spinner mGraphsSpinner;

    /**
     * OnClickListener for the menu button. It basically launches the popup menu that allows to
     * select station and go to station configuration.
     */
    View.OnClickListener mMenuButtonClickListener = new View.OnClickListener() {

        // Rebuilds the menu on every tap so the station list is current. Stations are listed only
        // when more than one exists, as checkable items in group 100 with IDs counting up from
        // 100; mStationMenuMap maps each item ID back to its station ID. The switch matches the
        // fixed menu items first and passes any other ID to changeSelectedStation through the map.
        @Override
        public void onClick(View v) {
            PopupMenu popup = new PopupMenu(MainActivity2.this, v);
            Menu menu = popup.getMenu();
            MenuInflater menuInflater = popup.getMenuInflater();
            menuInflater.inflate(R.menu.main, menu);

            // fill menu with station names
            StationManager sm = StationManager.getInstance(MainActivity2.this);
            Cursor c = sm.getStations();
            int subGroupItemId = 100;
            // Cleared before refilling so IDs from an earlier popup cannot point at a station that
            // has since been removed.
            mStationMenuMap.clear();
            String currentStationId = sm.getSelectedStation();
            // With a single station no station entries are added, so the popup shows only the
            // fixed actions.
            if (c.getCount() > 1) {
                while (c.moveToNext()) {
                    String stationName = c.getString(c.getColumnIndexOrThrow("station_name"));
                    String stationId = c.getString(c.getColumnIndexOrThrow("station_id"));
                    // A row whose station ID is null is added unchecked instead of being compared.
                    boolean stationSelected = stationId != null ? stationId.equals(currentStationId) : false;
                    menu.add(100, subGroupItemId, 1, stationName).setChecked(stationSelected);
                    mStationMenuMap.append(subGroupItemId++, stationId);
                }
                // Exclusive checkable group: the popup shows the stations as radio items with only
                // the selected one checked.
                menu.setGroupCheckable(100, true, true);
            }
            // The cursor is closed as soon as the rows are read; the menu keeps only copies of
            // names and IDs.
            c.close();

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.action_station_alerts:
                            Intent intent = new Intent(MainActivity2.this, AlertsSlidePagerActivity.class);
                            startActivity(intent);
                            return true;
                        case R.id.action_station_configuration:
                            intent = new Intent(MainActivity2.this, SimpleStationListActivity.class);
                            startActivity(intent);
                            return true;
                        case R.id.action_unit_preferences:
                            intent = new Intent(MainActivity2.this, UnitPreferenceActivity.class);
                            startActivity(intent);
                            return true;
                        default:
                            // For an ID not in the map, get() returns null; changeSelectedStation
                            // then only acts if StationManager.isStationIdValid accepts that
                            // value.
                            String stationId = mStationMenuMap.get(item.getItemId());
                            return changeSelectedStation(stationId);
                    }
                }
            });
            popup.show();
        }
    };

    /**
     * Builds the whole screen once: restores the UI state, creates the three groups' lookup maps,
     * registers every graph with DataViewsUpdater, sets up the domain spinner and the morph view,
     * shows the group for the restored state, and starts the forecast alarm. Views must be
     * registered in the maps here, before any data or click arrives, because every other method
     * reads them through the maps.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before anything else so a station removal sent while the screen builds is
        // still caught; onDestroy unregisters it.
        registerReceiver(mReceiver, new IntentFilter(ACTION_STATION_NOT_REGISTERED_ANYMORE));

        if (savedInstanceState != null) {
            // Animations do not survive recreation, so a saved transition state is replaced by its
            // target state: BOXES_TO_GRAPHS becomes GRAPHS, GRAPHS_TO_BOXES and FORECASTS_TO_BOXES
            // become BOXES, BOXES_TO_FORECASTS becomes FORECASTS. The switch further down throws
            // if a transition state were left.
            mUiState = UiState.values()[savedInstanceState.getInt(KEY_UI_STATE,
                    mUiState.ordinal())];
            if (mUiState == UiState.BOXES_TO_GRAPHS) {
                mUiState = UiState.GRAPHS;
            } else if (mUiState == UiState.GRAPHS_TO_BOXES
                    || mUiState == UiState.FORECASTS_TO_BOXES) {
                mUiState = UiState.BOXES;
            } else if (mUiState == UiState.BOXES_TO_FORECASTS) {
                mUiState = UiState.FORECASTS;
            }
        }

        // Before API 17 the thin typeface is loaded from the bundled font file; from API 17 on the
        // system "sans-serif-thin" family is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mTypeFaceThin = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
        } else {
            mTypeFaceThin = Typeface.create("sans-serif-thin", Typeface.NORMAL);
        }

        setContentView(R.layout.activity_new_ui);

        mRootView = findViewById(R.id.root_view);
        mBoxesGroup = findViewById(R.id.boxes_group);
        mGraphsGroup = findViewById(R.id.graphs_group);
        mForecastsGroup = findViewById(R.id.sidepanel_fragment);

        // Units are read once for the initial labels; onDataChanged reads them again on each
        // update.
        int temperatureUnitResId = TemperatureUnits.INSTANCE.getCurrentUnit(this).getUnitResId();

        int pressureUnitResId = PressureUnits.INSTANCE.getCurrentUnit(this).getUnitResId();

        // first prepare boxes

        View block;
        TextView tv;

        // Inside environment box & each individual value box in it
        block = mBoxesGroup.findViewById(R.id.block_inside);
        // The block is registered under the group ID for the morph animation and whole-block
        // clicks, while temperature_block is registered under the item ID so the temperature value
        // can fly to its graph block.
        mBoxesGroups.append(ID_INSIDE, block);
        mBoxesBackgrounds.append(ID_INSIDE, block.findViewById(R.id.background_inside));

        tv = (TextView)block.findViewById(R.id.temperature_unit);
        tv.setText(temperatureUnitResId);
        mBoxesUnits.append(ID_INSIDE_TEMPERATURE, tv);
        tv = (TextView)block.findViewById(R.id.temperature_value);
        tv.setTypeface(mTypeFaceThin);
        mBoxesValues.append(ID_INSIDE_TEMPERATURE, tv);
        tv = (TextView)block.findViewById(R.id.temperature_decimal);
        mBoxesDecimals.append(ID_INSIDE_TEMPERATURE, tv);
        mBoxesGroups.append(ID_INSIDE_TEMPERATURE, block.findViewById(R.id.temperature_block));

        // A click on the block background resolves to ID_INSIDE, which makes
        // setScrollViewVerticalScrolling scroll the graphs to the top.
        block.setOnClickListener(mBoxesClickListener);

        // Each leaf reuses one layout with background, icon, unit and value children, so only the
        // drawables and strings differ between leaves.
        View leaf = block.findViewById(R.id.humidity);
        View background = leaf.findViewById(R.id.background);
        background.setBackgroundResource(R.drawable.background_humidity);
        mBoxesBackgrounds.append(ID_INSIDE_HUMIDITY, background);
        ImageView iv = (ImageView) leaf.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_humidity2);
        tv = (TextView) leaf.findViewById(R.id.unit);
        tv.setText(R.string.unit_humidity);
        mBoxesGroups.append(ID_INSIDE_HUMIDITY, leaf);
        mBoxesValues.append(ID_INSIDE_HUMIDITY,(TextView) leaf.findViewById(R.id.value));
        leaf.setOnClickListener(mBoxesClickListener);

        leaf = block.findViewById(R.id.pressure);
        background = leaf.findViewById(R.id.background);
        background.setBackgroundResource(R.drawable.background_pressure);
        mBoxesBackgrounds.append(ID_INSIDE_PRESSURE, background);
        iv = (ImageView) leaf.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_pressure2);
        tv = (TextView) leaf.findViewById(R.id.unit);
        tv.setText(pressureUnitResId);
        mBoxesUnits.append(ID_INSIDE_PRESSURE, tv);
        mBoxesGroups.append(ID_INSIDE_PRESSURE, leaf);
        mBoxesValues.append(ID_INSIDE_PRESSURE,(TextView) leaf.findViewById(R.id.value));
        leaf.setOnClickListener(mBoxesClickListener);

        leaf = block.findViewById(R.id.air);
        background = leaf.findViewById(R.id.background);
        // Starts green; onDataChanged replaces it with the red, yellow or green drawable for the
        // first real reading.
        background.setBackgroundResource(R.drawable.background_green);
        mBoxesBackgrounds.append(ID_INSIDE_AIR_QUALITY, background);
        iv = (ImageView) leaf.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_air2);
        tv = (TextView) leaf.findViewById(R.id.unit);
        tv.setText(R.string.unit_air_quality);
        mBoxesGroups.append(ID_INSIDE_AIR_QUALITY, leaf);
        mBoxesValues.append(ID_INSIDE_AIR_QUALITY,(TextView) leaf.findViewById(R.id.value));
        leaf.setOnClickListener(mBoxesClickListener);

        leaf = block.findViewById(R.id.sound);
        background = leaf.findViewById(R.id.background);
        background.setBackgroundResource(R.drawable.background_green);
        mBoxesBackgrounds.append(ID_INSIDE_SOUND_LEVEL, background);
        iv = (ImageView) leaf.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_sound2);
        tv = (TextView) leaf.findViewById(R.id.unit);
        tv.setText(R.string.unit_sound_level);
        mBoxesGroups.append(ID_INSIDE_SOUND_LEVEL, leaf);
        mBoxesValues.append(ID_INSIDE_SOUND_LEVEL,(TextView) leaf.findViewById(R.id.value));
        leaf.setOnClickListener(mBoxesClickListener);

        // Outside environment box & each individual value box in it
        block = mBoxesGroup.findViewById(R.id.block_outside);
        mBoxesGroups.append(ID_OUTSIDE, block);
        mBoxesBackgrounds.append(ID_OUTSIDE, block.findViewById(R.id.background_outside));

        tv = (TextView)block.findViewById(R.id.temperature_unit);
        tv.setText(temperatureUnitResId);
        mBoxesUnits.append(ID_OUTSIDE_TEMPERATURE, tv);
        tv = (TextView)block.findViewById(R.id.temperature_value);
        tv.setTypeface(mTypeFaceThin);
        mBoxesValues.append(ID_OUTSIDE_TEMPERATURE, tv);
        tv = (TextView)block.findViewById(R.id.temperature_decimal);
        mBoxesDecimals.append(ID_OUTSIDE_TEMPERATURE, tv);
        mBoxesGroups.append(ID_OUTSIDE_TEMPERATURE, block.findViewById(R.id.temperature_block));

        block.setOnClickListener(mBoxesClickListener);

        leaf = block.findViewById(R.id.humidity);
        background = leaf.findViewById(R.id.background);
        background.setBackgroundResource(R.drawable.background_humidity);
        mBoxesBackgrounds.append(ID_OUTSIDE_HUMIDITY, background);
        iv = (ImageView) leaf.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_humidity2);
        tv = (TextView) leaf.findViewById(R.id.unit);
        tv.setText(R.string.unit_humidity);
        mBoxesGroups.append(ID_OUTSIDE_HUMIDITY, leaf);
        mBoxesValues.append(ID_OUTSIDE_HUMIDITY,(TextView) leaf.findViewById(R.id.value));
        leaf.setOnClickListener(mBoxesClickListener);

        // Soil environment box & each individual value box in it
        block = mBoxesGroup.findViewById(R.id.block_soil);
        mBoxesGroups.append(ID_SOIL, block);
        mBoxesBackgrounds.append(ID_SOIL, block.findViewById(R.id.background_soil));

        tv = (TextView)block.findViewById(R.id.temperature_unit);
        tv.setText(temperatureUnitResId);
        mBoxesUnits.append(ID_SOIL_TEMPERATURE, tv);
        tv = (TextView)block.findViewById(R.id.temperature_value);
        tv.setTypeface(mTypeFaceThin);
        mBoxesValues.append(ID_SOIL_TEMPERATURE, tv);
        tv = (TextView)block.findViewById(R.id.temperature_decimal);
        mBoxesDecimals.append(ID_SOIL_TEMPERATURE, tv);
        mBoxesGroups.append(ID_SOIL_TEMPERATURE, block.findViewById(R.id.temperature_block));

        block.setOnClickListener(mBoxesClickListener);

        leaf = block.findViewById(R.id.humidity);
        background = leaf.findViewById(R.id.background);
        background.setBackgroundResource(R.drawable.background_humidity);
        mBoxesBackgrounds.append(ID_SOIL_HUMIDITY, background);
        iv = (ImageView) leaf.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_humidity2);
        // No unit text is set, because the value view shows a word from getSoilHumidityText.
        mBoxesGroups.append(ID_SOIL_HUMIDITY, leaf);
        mBoxesValues.append(ID_SOIL_HUMIDITY,(TextView) leaf.findViewById(R.id.value));
        leaf.setOnClickListener(mBoxesClickListener);

        // then prepare graphs & graph data updater
        mGraphsScrollView = (ScrollView) mGraphsGroup.findViewById(R.id.graphs_scollview);
        // The updater must exist before the graph setup below, since each addGraph call registers
        // a plot with it.
        mGraphsDataUpdater = new DataViewsUpdater(this, mGraphsScrollView);
        mGraphsTopBar = mGraphsGroup.findViewById(R.id.top_bar);

        // Scrolling is posted to run after layout, when the content has a height; a saved position
        // of 0 is skipped because it equals the initial scroll.
        if (savedInstanceState != null) {
            final int position = savedInstanceState.getInt(KEY_GRAPHS_SCROLL_POSITION);
            if (position > 0) {
                mGraphsScrollView.post(new Runnable() {

                    @Override
                    public void run() {
                        mGraphsScrollView.scrollTo(0, position);
                    }
                });
            }
        }

        // we detect a single tap (to get back to boxes) thanks to this listener
        ((TapDetectScrollView) mGraphsScrollView)
                .addOnTapAnywhereListener(new TapDetectScrollView.OnTapAnywhereListener() {

                    // Only a tap in the resting GRAPHS state goes back; taps during a transition
                    // are ignored. Sending the accessibility event and click sound gives the tap
                    // the same feedback as a normal click.
                    @Override
                    public void onTapAnywhere(TapDetectScrollView layout) {
                        if (mUiState == UiState.GRAPHS) {
                            animateToBoxes();
                            layout.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                            layout.playSoundEffect(SoundEffectConstants.CLICK);
                        }
                    }
                });

        // Inside environment graphs and its gradient behind
        block = mGraphsGroup.findViewById(R.id.graphs_inside);
        mGraphGroups.append(ID_INSIDE, block);
        mGraphBackgrounds.append(ID_INSIDE, mGraphsGroup.findViewById(R.id.background_inside));

        XYPlotZoomPan plotView = (XYPlotZoomPan) block.findViewById(R.id.inside_temperature_graph);
        mGraphs.append(ID_INSIDE_TEMPERATURE, plotView);
        // The six-argument addGraph fits the range to the data, with minRange 0 passed to
        // GraphConfig.setRangeGraduation on each update.
        mGraphsDataUpdater.addGraph(plotView, Observation.Field.INSIDE_TEMPERATURE,
                GRAPH_BACKGROUND_COLOR, Integer.MAX_VALUE,
                GRAPH_LINE_COLOR, 0);
        View valueBlock = block.findViewById(R.id.inside_temperature_value_block);
        mGraphValueBlocks.append(ID_INSIDE_TEMPERATURE, valueBlock);
        mGraphValues.append(ID_INSIDE_TEMPERATURE,(TextView) valueBlock.findViewById(R.id.value));
        iv = (ImageView) valueBlock.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_temperature2);
        tv = (TextView)valueBlock.findViewById(R.id.legend);
        tv.setText(R.string.legend_temperature_short);
        tv = (TextView)valueBlock.findViewById(R.id.unit);
        tv.setText(temperatureUnitResId);
        mGraphUnits.append(ID_INSIDE_TEMPERATURE, tv);

        plotView = (XYPlotZoomPan)block.findViewById(R.id.inside_humidity_graph);
        mGraphs.append(ID_INSIDE_HUMIDITY, plotView);
        // The fixed-range addGraph pins humidity to 0..100 with no graduation template.
        mGraphsDataUpdater.addGraph(plotView, Observation.Field.INSIDE_HUMIDITY,
                GRAPH_BACKGROUND_COLOR, Integer.MAX_VALUE,
                GRAPH_LINE_COLOR, 0, 100, null);
        valueBlock = block.findViewById(R.id.inside_humidity_value_block);
        mGraphValueBlocks.append(ID_INSIDE_HUMIDITY, valueBlock);
        mGraphValues.append(ID_INSIDE_HUMIDITY,(TextView) valueBlock.findViewById(R.id.value));
        iv = (ImageView) valueBlock.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_humidity2);
        tv = (TextView)valueBlock.findViewById(R.id.legend);
        tv.setText(R.string.legend_humidity);
        tv = (TextView)valueBlock.findViewById(R.id.unit);
        tv.setText(R.string.unit_humidity);

        plotView = (XYPlotZoomPan)block.findViewById(R.id.inside_pressure_graph);
        mGraphs.append(ID_INSIDE_PRESSURE, plotView);
        // Same fitted range as temperature, but with minRange 60 handed to
        // GraphConfig.setRangeGraduation.
        mGraphsDataUpdater.addGraph(plotView, Observation.Field.INSIDE_PRESSURE,
                GRAPH_BACKGROUND_COLOR, Integer.MAX_VALUE,
                GRAPH_LINE_COLOR, 60);
        valueBlock = block.findViewById(R.id.inside_pressure_value_block);
        mGraphValueBlocks.append(ID_INSIDE_PRESSURE, valueBlock);
        mGraphValues.append(ID_INSIDE_PRESSURE,(TextView) valueBlock.findViewById(R.id.value));
        iv = (ImageView) valueBlock.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_pressure2);
        tv = (TextView)valueBlock.findViewById(R.id.legend);
        tv.setText(R.string.legend_pressure);
        tv = (TextView)valueBlock.findViewById(R.id.unit);
        tv.setText(pressureUnitResId);
        mGraphUnits.append(ID_INSIDE_PRESSURE, tv);

        plotView = (XYPlotZoomPan)block.findViewById(R.id.inside_air_graph);
        mGraphs.append(ID_INSIDE_AIR_QUALITY, plotView);
        valueBlock = block.findViewById(R.id.inside_air_value_block);
        mGraphValueBlocks.append(ID_INSIDE_AIR_QUALITY, valueBlock);
        mGraphValues.append(ID_INSIDE_AIR_QUALITY,(TextView) valueBlock.findViewById(R.id.value));
        mInsideAirGraphIcon = (ImageView) valueBlock.findViewById(R.id.icon);
        mInsideAirGraphIcon.setImageResource(R.drawable.ic_air2);
        mInsideAirGraphUnit = (TextView)valueBlock.findViewById(R.id.unit);
        mInsideAirGraphUnit.setText(R.string.unit_air_quality);
        mInsideAirGraphLegend = (TextView)valueBlock.findViewById(R.id.legend);
        mInsideAirGraphLegend.setText(R.string.legend_air);
        // Gradient stops are in air quality units: 250 for good and the two thresholds for medium
        // and bad. The layout listener in GraphUpdater converts them into fractions of the plotted
        // range. 250 is also passed as the range bottom, and 500 as the minimum range.
        float[] insideAirPositions = new float[NUMBER_OF_COLORS];
        insideAirPositions[GOOD_COLOR_INDEX] = 250f;
        insideAirPositions[MEDIUM_COLOR_INDEX] = AIR_QUALITY_MEDIUM_THRESHOLD;
        insideAirPositions[BAD_COLOR_INDEX] = AIR_QUALITY_BAD_THRESHOLD;
        mInsideAirColors[GOOD_COLOR_INDEX] = getResources().getColor(R.color.air_good_color);
        mInsideAirColors[MEDIUM_COLOR_INDEX] = getResources().getColor(R.color.air_medium_color);
        mInsideAirColors[BAD_COLOR_INDEX] = getResources().getColor(R.color.air_bad_color);
        // The gradient addGraph draws the line in colors[0] and fills below it with a gradient
        // from the same arrays.
        mGraphsDataUpdater.addGraph(plotView, Observation.Field.INSIDE_AIR_QUALITY,
                GRAPH_BACKGROUND_COLOR, GRAPH_GRADIENT_GRADUATION_LINE_COLOR,
                (int)insideAirPositions[GOOD_COLOR_INDEX], 500, mInsideAirColors, insideAirPositions);

        plotView = (XYPlotZoomPan) block.findViewById(R.id.inside_sound_graph);
        mGraphs.append(ID_INSIDE_SOUND_LEVEL, plotView);
        valueBlock = block.findViewById(R.id.inside_sound_value_block);
        mGraphValueBlocks.append(ID_INSIDE_SOUND_LEVEL, valueBlock);
        mGraphValues.append(ID_INSIDE_SOUND_LEVEL,(TextView) valueBlock.findViewById(R.id.value));
        mInsideSoundGraphIcon = (ImageView) valueBlock.findViewById(R.id.icon);
        mInsideSoundGraphIcon.setImageResource(R.drawable.ic_sound2);
        mInsideSoundGraphUnit = (TextView)valueBlock.findViewById(R.id.unit);
        mInsideSoundGraphUnit.setText(R.string.unit_sound_level);
        mInsideSoundGraphLegend = (TextView)valueBlock.findViewById(R.id.legend);
        mInsideSoundGraphLegend.setText(R.string.legend_sound);
        float[] insideSoundPositions = new float[NUMBER_OF_COLORS];
        insideSoundPositions[GOOD_COLOR_INDEX] = 30f;
        insideSoundPositions[MEDIUM_COLOR_INDEX] = SOUND_MEDIUM_THRESHOLD;
        insideSoundPositions[BAD_COLOR_INDEX] = SOUND_HIGH_THRESHOLD;
        mInsideSoundColors[GOOD_COLOR_INDEX] = getResources().getColor(R.color.sound_low_color);
        mInsideSoundColors[MEDIUM_COLOR_INDEX] = getResources().getColor(R.color.sound_medium_color);
        mInsideSoundColors[BAD_COLOR_INDEX] = getResources().getColor(R.color.sound_high_color);
        // Sound uses stops 30, 65 and 85, a range bottom of 30 and minRange 0.
        mGraphsDataUpdater.addGraph(plotView, Observation.Field.INSIDE_SOUND_LEVEL,
                GRAPH_BACKGROUND_COLOR, GRAPH_GRADIENT_GRADUATION_LINE_COLOR,
                (int)insideSoundPositions[GOOD_COLOR_INDEX], 0, mInsideSoundColors, insideSoundPositions);

        // Outside environment graphs
        block = mGraphsGroup.findViewById(R.id.graphs_outside);
        mGraphGroups.append(ID_OUTSIDE, block);
        mGraphBackgrounds.append(ID_OUTSIDE, mGraphsGroup.findViewById(R.id.background_outside));

        plotView = (XYPlotZoomPan)block.findViewById(R.id.outside_temperature_graph);
        mGraphs.append(ID_OUTSIDE_TEMPERATURE, plotView);
        mGraphsDataUpdater.addGraph(plotView, Observation.Field.OUTSIDE_TEMPERATURE,
                GRAPH_BACKGROUND_COLOR, Integer.MAX_VALUE,
                GRAPH_LINE_COLOR, 0);
        valueBlock = block.findViewById(R.id.outside_temperature_value_block);
        mGraphValueBlocks.append(ID_OUTSIDE_TEMPERATURE, valueBlock);
        mGraphValues.append(ID_OUTSIDE_TEMPERATURE,(TextView) valueBlock.findViewById(R.id.value));
        iv = (ImageView) valueBlock.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_temperature2);
        tv = (TextView)valueBlock.findViewById(R.id.legend);
        tv.setText(R.string.legend_temperature_short);
        tv = (TextView)valueBlock.findViewById(R.id.unit);
        tv.setText(temperatureUnitResId);
        mGraphUnits.append(ID_OUTSIDE_TEMPERATURE, tv);

        plotView = (XYPlotZoomPan)block.findViewById(R.id.outside_humidity_graph);
        mGraphs.append(ID_OUTSIDE_HUMIDITY, plotView);
        mGraphsDataUpdater.addGraph(plotView, Observation.Field.OUTSIDE_HUMIDITY,
                GRAPH_BACKGROUND_COLOR, Integer.MAX_VALUE,
                GRAPH_LINE_COLOR, 0, 100, null);
        valueBlock = block.findViewById(R.id.outside_humidity_value_block);
        mGraphValueBlocks.append(ID_OUTSIDE_HUMIDITY, valueBlock);
        mGraphValues.append(ID_OUTSIDE_HUMIDITY,(TextView) valueBlock.findViewById(R.id.value));
        iv = (ImageView) valueBlock.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_humidity2);
        tv = (TextView)valueBlock.findViewById(R.id.legend);
        tv.setText(R.string.legend_humidity);
        tv = (TextView)valueBlock.findViewById(R.id.unit);
        tv.setText(R.string.unit_humidity);

        // Soil environment graphs
        block = mGraphsGroup.findViewById(R.id.graphs_soil);
        mGraphGroups.append(ID_SOIL, block);
        mGraphBackgrounds.append(ID_SOIL, mGraphsGroup.findViewById(R.id.background_soil));

        plotView = (XYPlotZoomPan)block.findViewById(R.id.soil_temperature_graph);
        mGraphs.append(ID_SOIL_TEMPERATURE, plotView);
        mGraphsDataUpdater.addGraph(plotView, Observation.Field.SOIL_TEMPERATURE,
                GRAPH_BACKGROUND_COLOR, Integer.MAX_VALUE,
                GRAPH_LINE_COLOR, 0);
        valueBlock = block.findViewById(R.id.soil_temperature_value_block);
        mGraphValueBlocks.append(ID_SOIL_TEMPERATURE, valueBlock);
        mGraphValues.append(ID_SOIL_TEMPERATURE,(TextView) valueBlock.findViewById(R.id.value));
        iv = (ImageView) valueBlock.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_temperature2);
        tv = (TextView)valueBlock.findViewById(R.id.legend);
        tv.setText(R.string.legend_temperature_short);
        tv = (TextView)valueBlock.findViewById(R.id.unit);
        tv.setText(temperatureUnitResId);
        mGraphUnits.append(ID_SOIL_TEMPERATURE, tv);

        // Fills the template's two %s with the short dry and wet strings before the soil humidity
        // graph uses it.
        String template = String.format(SOIL_HUMIDITY_GRADUATION_TEMPLATE_FORMAT, getString(R.string.soil_humidity_dry_short), getString(R.string.soil_humidity_wet_short));
        plotView = (XYPlotZoomPan)block.findViewById(R.id.soil_humidity_graph);
        mGraphs.append(ID_SOIL_HUMIDITY, plotView);
        mGraphsDataUpdater.addGraph(plotView, Observation.Field.SOIL_HUMIDITY,
                GRAPH_BACKGROUND_COLOR, Integer.MAX_VALUE,
                GRAPH_LINE_COLOR, SOIL_HUMIDITY_MIN_VALUE, SOIL_HUMIDITY_MAX_VALUE, template);
        valueBlock = block.findViewById(R.id.soil_humidity_value_block);
        mGraphValueBlocks.append(ID_SOIL_HUMIDITY, valueBlock);
        mGraphValues.append(ID_SOIL_HUMIDITY,(TextView) valueBlock.findViewById(R.id.value));
        iv = (ImageView) valueBlock.findViewById(R.id.icon);
        iv.setImageResource(R.drawable.ic_humidity2);
        tv = (TextView)valueBlock.findViewById(R.id.legend);
        tv.setText(R.string.legend_humidity);

        // Each group has its own menu button; a layout without one is simply skipped.
        View button = mBoxesGroup.findViewById(R.id.menu_button);
        if (button != null) button.setOnClickListener(mMenuButtonClickListener);

        button = mGraphsGroup.findViewById(R.id.menu_button);
        if (button != null) button.setOnClickListener(mMenuButtonClickListener);

        // set up spinner
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The spinner picks how long a time span the graphs show. Its position is stored in
        // preferences and passed to every GraphUpdater as the domain index.
        mGraphsSpinner = (Spinner)findViewById(R.id.graph_domain_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.graph_domain_array, R.layout.domain_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGraphsSpinner.setAdapter(adapter);
        // A stored index at or past the adapter's count falls back to the default, so a shortened
        // array cannot select a missing item.
        int currentGraphDomain = mPreferences.getInt(KEY_GRAPH_DOMAIN, DEFAULT_SCALE_POSITION);
        if (currentGraphDomain >= adapter.getCount()) {
            currentGraphDomain = DEFAULT_SCALE_POSITION;
        }
        mGraphsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Skips both the preference write and the redraw when the chosen position equals
                // the stored one. This covers the callback fired by setSelection below when
                // nothing changed.
                if (mPreferences.getInt(KEY_GRAPH_DOMAIN, -1) != position) {
                    mPreferences.edit().putInt(KEY_GRAPH_DOMAIN, position).apply();
                    mGraphsDataUpdater.setGraphsDomain(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        mGraphsSpinner.setSelection(currentGraphDomain);
        // Set explicitly because the listener above skips the call when the stored position
        // already equals the selection, which is the normal case on startup.
        mGraphsDataUpdater.setGraphsDomain(currentGraphDomain);

        // Locale-aware format with exactly one fraction digit, used for temperature boxes and
        // graph values. It must exist before the first onDataChanged.
        mTemperatureFormat = NumberFormat.getInstance(Locale.getDefault());
        mTemperatureFormat.setMaximumFractionDigits(1);
        mTemperatureFormat.setMinimumFractionDigits(1);

        // The morph view stays hidden until a transition. Its squares are keyed by the same group
        // IDs that getTransitionAnimationSet passes to setPositionsAndSizes.
        mSquareMorphView = (SquareMorphView)findViewById(R.id.square_morph_view);
        mSquareMorphView.setVisibility(View.GONE);
        mSquareMorphView.reset();
        mSquareMorphView.add(ID_INSIDE, getResources().getDrawable(R.drawable.background_inside));
        mSquareMorphView.add(ID_OUTSIDE, getResources().getDrawable(R.drawable.background_outside));
        mSquareMorphView.add(ID_SOIL, getResources().getDrawable(R.drawable.background_soil));

        switch (mUiState) {
            case BOXES:
                // The graphs group is laid out but kept at alpha 0.001, visually hidden yet still
                // measured, so getTransitionAnimationSet and setScrollViewVerticalScrolling can
                // read real positions on the first click. The listener removes itself, so it runs
                // once.
                mGraphsGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        mGraphsGroup.setVisibility(View.VISIBLE);
                        mGraphsGroup.setAlpha(0.001f);
                        mGraphsGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
                mBoxesGroup.setVisibility(View.VISIBLE);
                mBoxesGroup.setAlpha(1f);
                break;
            case GRAPHS:
                // The boxes group is hidden only after the first layout pass, so it has been
                // measured before a later back transition reads its positions.
                mBoxesGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        mBoxesGroup.setVisibility(View.GONE);
                        mBoxesGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
                mGraphsGroup.setVisibility(View.VISIBLE);
                mGraphsGroup.setAlpha(1f);
                break;
            case FORECASTS:
                // A restored details fragment is popped together with its back-stack entry and
                // added again to the details container under the same tag and back-stack name.
                // This rebuilds the transaction with a fast fade-out used when it is popped.
                FragmentManager fragmentManager = getSupportFragmentManager();
                WeatherForecastDetailFragment forecastDetailFragment = (WeatherForecastDetailFragment) fragmentManager
                        .findFragmentByTag(WeatherForecastDetailFragment.FRAGMENT_TAG);
                if(forecastDetailFragment!=null){
                    // pop the restored details fragment and add it again
                    fragmentManager.popBackStackImmediate(
                            forecastDetailFragment.getTag(),
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(0,0,0,R.anim.fast_fade_out)
                            .replace(R.id.forecasts_details_container, forecastDetailFragment, WeatherForecastDetailFragment.FRAGMENT_TAG)
                            .addToBackStack(WeatherForecastDetailFragment.FRAGMENT_TAG)
                            .commit();
                }
                mBoxesGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        mBoxesGroup.setVisibility(View.GONE);
                        mBoxesGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
                mGraphsGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        mGraphsGroup.setVisibility(View.VISIBLE);
                        mGraphsGroup.setAlpha(0.001f);
                        mGraphsGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
                mForecastsGroup.setVisibility(View.VISIBLE);
                mForecastsGroup.setAlpha(1f);
                break;
            // All four transition states were replaced by their target state at the start of
            // onCreate, so reaching any of them means that mapping was changed.
            case BOXES_TO_GRAPHS:
            case GRAPHS_TO_BOXES:
            case BOXES_TO_FORECASTS:
            case FORECASTS_TO_BOXES:
                // transition states are replaced by their final state above
                throw new IllegalStateException("Must not Init the UI in a transition state");
        }

        // The forecast alarm is set up on every creation and cancelled in onDestroy.
        scheduleForecastUpdate(true);
    }

    /**
     * Cancels the forecast alarm and unregisters the receiver, matching the two registrations made
     * in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        scheduleForecastUpdate(false);
        unregisterReceiver(mReceiver);
    }

    /**
     * Saves the state ordinal and the graphs' vertical scroll; onCreate maps transition states
     * back to resting ones and posts the scroll restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_UI_STATE, mUiState.ordinal());
        if (mGraphsScrollView != null) {
            outState.putInt(KEY_GRAPHS_SCROLL_POSITION, mGraphsScrollView.getScrollY());
        }
    }

    /**
     * Creates a new provider on every start for the selected station, covering one week plus a
     * one-hour margin. Without a valid station it opens the setup wizard and finishes.
     * Notification extras delayed by onNewIntent are handled here, and the intent is replaced by
     * an empty one so the next start does not handle them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        StationManager sm = StationManager.getInstance(this);
        String stationId = sm.getSelectedStation();
        if (StationManager.isStationIdValid(stationId)) {
            mObservationsDataProvider = new ObservationsDataProvider(this, getSupportLoaderManager(),
                    stationId,
                    getFromTime(true));
        } else {
            Intent intent = new Intent(this, WizardActivity2.class);
            startActivity(intent);
            finish();
        }

        Intent data = getIntent();
        if (data != null) {
            checkIfLaunchedFromGcmNotification(data);
            setIntent(new Intent());
        }

        mActivityStopped = false;
    }

    /**
     * Marking the activity stopped makes onNewIntent store intents for onStart instead of handling
     * them, and makes changeSelectedStation skip attaching the provider.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mActivityStopped = true;
    }

    /**
     * Attaches this activity as listener before starting the provider, so the first data it sends
     * reaches onDataChanged. Until the first update has been shown, the value boxes are kept at
     * alpha 0 so no placeholder text is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mObservationsDataProvider != null) {
            mObservationsDataProvider.addDataChangedListener(this);
            mObservationsDataProvider.start();
        }

        if (!mDataUpdatedInUi) {
            // hide all data groups until real data are fetched
            hideDataGroups();
        }
    }

    /**
     * Detaches and stops the provider before super.onPause(), the reverse of onResume, so no
     * update reaches the views while the activity is paused.
     */
    @Override
    protected void onPause() {
        if (mObservationsDataProvider != null) {
            mObservationsDataProvider.removeDataChangedListener(this);
            mObservationsDataProvider.stop();
        }
        super.onPause();
    }

    /**
     * In FORECASTS the groups animate back and the details fragment is popped; in GRAPHS the view
     * morphs back to boxes. Back is ignored while animating toward graphs or forecasts. In BOXES,
     * GRAPHS_TO_BOXES and FORECASTS_TO_BOXES the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (mUiState == UiState.FORECASTS) {
            animateForecastsToBoxes();
            getSupportFragmentManager().popBackStack();
        } else if (mUiState == UiState.GRAPHS) {
            animateToBoxes();
        } else if (mUiState != UiState.BOXES_TO_GRAPHS
                && mUiState != UiState.BOXES_TO_FORECASTS) {
            super.onBackPressed();
        }
    }

    /**
     * EXTRA_FINISH calls finish(), but the method still goes on to check the notification extras.
     * A notification intent is handled at once while started; otherwise it is stored with
     * setIntent and handled by the next onStart.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            if (intent.getBooleanExtra(EXTRA_FINISH, false)) {
                finish();
            }

            if (!mActivityStopped) {
                checkIfLaunchedFromGcmNotification(intent);
            } else { // delay until started again
                setIntent(intent);
            }
        }
    }

    /**
     * Switches to the station named in the notification, then opens the alerts pager with the same
     * flag set. The pager is opened even if the station ID is not valid and the switch does
     * nothing.
     */
    private void checkIfLaunchedFromGcmNotification(Intent intent) {
        boolean launchedFromGcmNotification = intent.getBooleanExtra(
                EXTRA_LAUNCHED_FROM_GCM_NOTIFICATION, false);
        if (launchedFromGcmNotification) {
            String stationToSelect = intent.getStringExtra(EXTRA_STATION_TO_SELECT);
            changeSelectedStation(stationToSelect);

            Intent intent2 = new Intent(this, AlertsSlidePagerActivity.class);
            intent2.putExtra(EXTRA_LAUNCHED_FROM_GCM_NOTIFICATION, true);
            startActivity(intent2);
        }
    }

    /**
     * True only in the resting boxes state, so forecasts cannot be opened while a transition is
     * running or another view is shown.
     */
    public boolean allowSelectForecasts() {
        return (mUiState == UiState.BOXES);
    }

    /**
     * Slides the three blocks off screen while fading out the boxes and forecasts groups, over the
     * system medium animation time. The inside block always moves right by its own width, for
     * example 0 to 540 for a 540-pixel box. In portrait the outside block moves left by its width;
     * otherwise it moves up by its height, and soil moves down by its height. When the animation
     * ends the state becomes FORECASTS and both groups are set to GONE.
     */
    public void animateBoxesToForecasts() {
        mUiState = UiState.BOXES_TO_FORECASTS;
        View boxInside = mBoxesGroups.get(ID_INSIDE);
        View boxOutside = mBoxesGroups.get(ID_OUTSIDE);
        View boxSoil = mBoxesGroups.get(ID_SOIL);

        String translationInsideStr;
        int startXinside = 0;
        int endInside;

        String translationOutsideStr;
        int startOutside;
        int endOutside;

        String translationSoilStr;
        int startSoil = 0;
        int endSoil;

        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            translationInsideStr = "TranslationX";
            startXinside = 0;
            endInside = boxInside.getWidth();

            translationOutsideStr = "TranslationY";
            startOutside = 0;
            endOutside = -boxOutside.getHeight();

            translationSoilStr = "TranslationY";
            startSoil = 0;
            endSoil = boxSoil.getHeight();

            boxOutside.setTranslationX(0);
            boxOutside.setTranslationY(startOutside);
        } else {
            translationInsideStr = "TranslationX";
            startXinside = 0;
            endInside = boxInside.getWidth();

            translationOutsideStr = "TranslationX";
            startOutside = 0;
            endOutside = -boxOutside.getWidth();

            translationSoilStr = "TranslationY";
            startSoil = 0;
            endSoil = boxSoil.getHeight();

            boxOutside.setTranslationX(startOutside);
            boxOutside.setTranslationY(0);
        }

        // Translations are set to the start values before animating, so leftovers from an earlier
        // transition cannot offset the slide.
        boxInside.setTranslationX(startXinside);
        boxInside.setTranslationY(0);

        boxSoil.setTranslationX(0);
        boxSoil.setTranslationY(startSoil);

        // The graphs group is made visible at near-zero alpha so it stays laid out while the boxes
        // disappear.
        mGraphsGroup.setVisibility(View.VISIBLE);
        mGraphsGroup.setAlpha(0.001f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(mBoxesGroup, "Alpha", 1, 0),
                ObjectAnimator.ofFloat(mForecastsGroup, "Alpha", 1, 0),
                ObjectAnimator.ofFloat(boxInside, translationInsideStr, startXinside, endInside),
                ObjectAnimator.ofFloat(boxOutside, translationOutsideStr, startOutside, endOutside),
                ObjectAnimator.ofFloat(boxSoil, translationSoilStr, startSoil, endSoil)
        );
        animatorSet.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            // onAnimationCancel does nothing, so a cancelled set never leaves the transition
            // state; only a completed run reaches FORECASTS.
            @Override
            public void onAnimationEnd(Animator animator) {
                mUiState = UiState.FORECASTS;

                mBoxesGroup.setVisibility(View.GONE);
                mForecastsGroup.setVisibility(View.GONE);
            }
        });
        animatorSet.start();
    }

    /**
     * Reverse of animateBoxesToForecasts: the blocks start from their off-screen offsets (inside
     * right by its width, outside left or up, soil down) and return to 0 while both groups fade
     * from alpha 0 to 1. Both groups are made visible before the animation starts so the fade
     * shows. When it ends the state is BOXES and the graphs group is again laid out at alpha
     * 0.001.
     */
    public void animateForecastsToBoxes() {
        mUiState = UiState.FORECASTS_TO_BOXES;
        View boxInside = mBoxesGroups.get(ID_INSIDE);
        View boxOutside = mBoxesGroups.get(ID_OUTSIDE);
        View boxSoil = mBoxesGroups.get(ID_SOIL);

        String translationInsideStr;
        int startInside;
        int endInside;

        String translationOutsideStr;
        int startOutside;
        int endOutside;

        String translationSoilStr;
        int startSoil;
        int endSoil;

        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            translationInsideStr = "TranslationX";
            startInside = boxInside.getWidth();
            endInside =0;

            translationOutsideStr = "TranslationY";
            startOutside = -boxOutside.getHeight();
            endOutside = 0;

            translationSoilStr = "TranslationY";
            startSoil = boxSoil.getHeight();
            endSoil = 0;
            boxOutside.setTranslationX(0);
            boxOutside.setTranslationY(startOutside);
        } else {
            translationInsideStr = "TranslationX";
            startInside = boxInside.getWidth();
            endInside =0;

            translationOutsideStr = "TranslationX";
            startOutside = -boxOutside.getWidth();
            endOutside = 0;

            translationSoilStr = "TranslationY";
            startSoil = boxSoil.getHeight();
            endSoil = 0;
            boxOutside.setTranslationX(startOutside);
            boxOutside.setTranslationY(0);
        }

        boxInside.setTranslationX(startInside);
        boxInside.setTranslationY(0);
        boxSoil.setTranslationX(0);
        boxSoil.setTranslationY(startSoil);

        mBoxesGroup.setVisibility(View.VISIBLE);
        mBoxesGroup.setAlpha(0.0f);

        mForecastsGroup.setVisibility(View.VISIBLE);
        mForecastsGroup.setAlpha(0.0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(mBoxesGroup, "Alpha", 0, 1),
                ObjectAnimator.ofFloat(mForecastsGroup, "Alpha", 0, 1),
                ObjectAnimator.ofFloat(boxInside, translationInsideStr, startInside, endInside),
                ObjectAnimator.ofFloat(boxOutside, translationOutsideStr, startOutside, endOutside),
                ObjectAnimator.ofFloat(boxSoil, translationSoilStr, startSoil, endSoil)
        );
        animatorSet.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mUiState = UiState.BOXES;

                mGraphsGroup.setVisibility(View.VISIBLE);
                mGraphsGroup.setAlpha(0.001f);
            }
        });
        animatorSet.start();
    }

    /**
     * Animates the changes to show the graphs, to be called when clicking on a box
     * @param targetId the id of the clicked box
     */
    private void animateToGraphs(final int targetId) {
        // The graphs are scrolled before the animation set is built, because
        // getTransitionAnimationSet measures the graph positions and must see them at their final
        // scroll.
        mUiState = UiState.BOXES_TO_GRAPHS;

        setScrollViewVerticalScrolling(targetId);

        AnimatorSet as = getTransitionAnimationSet(true);
        as.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            // When the morph ends the boxes group is set to GONE, the morph view is hidden, and
            // the group backgrounds hidden during the animation are shown again under the
            // now-opaque graphs.
            @Override
            public void onAnimationEnd(Animator animator) {
                mUiState = UiState.GRAPHS;

                mBoxesGroup.setVisibility(View.GONE);
                mSquareMorphView.setVisibility(View.GONE);
                for (int i : new int[] {ID_INSIDE, ID_OUTSIDE, ID_SOIL}) {
                    mBoxesBackgrounds.get(i).setVisibility(View.VISIBLE);
                    mGraphBackgrounds.get(i).setVisibility(View.VISIBLE);
                }
            }
        });
        as.start();
    }

    /**
     * Morphs back to boxes without changing the graphs' scroll. When it ends, the graphs group
     * stays VISIBLE at alpha 0.001 rather than GONE, so its positions stay valid for the next
     * click.
     */
    private void animateToBoxes() {
        mUiState = UiState.GRAPHS_TO_BOXES;
        AnimatorSet as = getTransitionAnimationSet(false);
        as.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mUiState = UiState.BOXES;

                mGraphsGroup.setVisibility(View.VISIBLE);
                mGraphsGroup.setAlpha(0.001f);
                mSquareMorphView.setVisibility(View.GONE);
                for (int i : new int[] {ID_INSIDE, ID_OUTSIDE, ID_SOIL}) {
                    mBoxesBackgrounds.get(i).setVisibility(View.VISIBLE);
                    mGraphBackgrounds.get(i).setVisibility(View.VISIBLE);
                }

            }
        });
        as.start();
    }

    /**
     * Builds one 400 ms set for either direction. Each group's morph square runs from box
     * rectangle to graph rectangle, or the reverse, both measured relative to the root view. The
     * two groups cross-fade, and every item view slides between its box position and its graph
     * value block. The group backgrounds are hidden here and shown again by the callers'
     * onAnimationEnd.
     */
    private AnimatorSet getTransitionAnimationSet(boolean box2graph) {
        AnimatorSet as = new AnimatorSet();

        final int[] rootxy = new int[2];
        mRootView.getLocationInWindow(rootxy);
        final int[] xy = new int[2];
        for (int i : new int[]{ID_INSIDE, ID_OUTSIDE, ID_SOIL}) {
            View box = mBoxesGroups.get(i);
            box.getLocationInWindow(xy);
            // Window coordinates minus the root's origin give root-relative rectangles; with the
            // root at (0,75) and a 300x150 box at (20,200), the rectangle is (20,125)-(320,275).
            Rect boxRect = new Rect(xy[0] - rootxy[0], xy[1] - rootxy[1],
                    xy[0] - rootxy[0] + box.getWidth(), xy[1] - rootxy[1] + box.getHeight());

            View graph = mGraphGroups.get(i);
            graph.getLocationInWindow(xy);
            Rect graphRect = new Rect(xy[0] - rootxy[0], xy[1] - rootxy[1],
                    xy[0] - rootxy[0] + graph.getWidth(), xy[1] - rootxy[1] + graph.getHeight());

            // Only the argument order changes between the two directions, so the same squares play
            // backward when returning.
            if (box2graph) {
                mSquareMorphView.setPositionsAndSizes(i, boxRect, graphRect);
            } else {
                mSquareMorphView.setPositionsAndSizes(i, graphRect, boxRect);
            }

            // hide box and graph backgrounds for the duration of the animation
            mBoxesBackgrounds.get(i).setVisibility(View.GONE);
            mGraphBackgrounds.get(i).setVisibility(View.GONE);
        }

        // Every other animator is attached with builder.with, so all of them start together with
        // the 0-to-1 progress of the morph.
        AnimatorSet.Builder builder = as.play(ObjectAnimator.ofFloat(mSquareMorphView, "Progress",
                0f, 1f));
        mSquareMorphView.setVisibility(View.VISIBLE);
        mSquareMorphView.setAlpha(1f);
        if (box2graph) {
            mGraphsGroup.setAlpha(0f);
            mGraphsGroup.setVisibility(View.VISIBLE);
        } else {
            mBoxesGroup.setAlpha(0);
            mBoxesGroup.setVisibility(View.VISIBLE);
        }
        // For box2graph the boxes fade 1 to 0 and the graphs 0 to 1; for the reverse the pairs
        // swap. The alpha set just above keeps the first frame from flashing.
        float startAlpha = box2graph ? 1f : 0f;
        float endAlpha = box2graph ? 0f : 1f;
        builder.with(ObjectAnimator.ofFloat(mBoxesGroup, "Alpha", startAlpha, endAlpha));
        builder.with(ObjectAnimator.ofFloat(mGraphsGroup, "Alpha", endAlpha, startAlpha));

        final int[] xy1 = new int[2];
        final int[] xy2 = new int[2];
        for (int id : new int[] {ID_INSIDE_TEMPERATURE, ID_INSIDE_HUMIDITY,
                ID_INSIDE_PRESSURE, ID_INSIDE_AIR_QUALITY, ID_INSIDE_SOUND_LEVEL,
                ID_OUTSIDE_TEMPERATURE, ID_OUTSIDE_HUMIDITY,
                ID_SOIL_TEMPERATURE, ID_SOIL_HUMIDITY}) {
            View v1 = mBoxesGroups.get(id);
            // Translations are cleared before measuring, because getLocationOnScreen includes them
            // and a leftover offset from the previous transition would skew the deltas.
            v1.setTranslationX(0f);
            v1.setTranslationY(0f);
            v1.getLocationOnScreen(xy1);
            View v2 = mGraphValueBlocks.get(id);
            v2.setTranslationX(0f);
            v2.setTranslationY(0f);
            v2.getLocationOnScreen(xy2);
            // The delta moves the box view's center onto the graph block's center. For a 200x100
            // box at (40,300) and a 300x120 block at (10,900), translationX = -30 + 50 = 20 and
            // translationY = 600 + 10 = 610, using integer halves of the size differences.
            float translationX = (xy2[0] - xy1[0])
                    + (v2.getWidth() - v1.getWidth())/2;
            float translationY = (xy2[1] - xy1[1])
                    + (v2.getHeight() - v1.getHeight())/2;
            // Toward graphs the box moves out to the block while the block starts at the box spot
            // (minus the delta) and settles at 0; toward boxes both run the other way, so the two
            // views appear to travel together.
            if (box2graph) {
                builder.with(ObjectAnimator.ofFloat(v1, "TranslationX",
                        0f, translationX));
                builder.with(ObjectAnimator.ofFloat(v1, "TranslationY",
                        0f, translationY));
                builder.with(ObjectAnimator.ofFloat(v2, "TranslationX",
                        -translationX, 0f));
                builder.with(ObjectAnimator.ofFloat(v2, "TranslationY",
                        -translationY, 0f));
            } else {
                builder.with(ObjectAnimator.ofFloat(v1, "TranslationX",
                        translationX, 0f));
                builder.with(ObjectAnimator.ofFloat(v1, "TranslationY",
                        translationY, 0f));
                builder.with(ObjectAnimator.ofFloat(v2, "TranslationX",
                        0f, -translationX));
                builder.with(ObjectAnimator.ofFloat(v2, "TranslationY",
                        0f, -translationY));
            }
        }
        // Fixed at 400 ms, while the forecast transitions use the system medium animation time.
        as.setDuration(400);

        return as;
    }

    /**
     * Calculates vertical scroll of graphs sections so that the graph of the clicked box is
     * shown.
     *
     * @param dataGroupId the id of the clicked box
     */
    private void setScrollViewVerticalScrolling(int dataGroupId) {

        // Measurements are in screen coordinates; usableHeight is the root height below the
        // graphs' top bar, the area where a graph group can be centered.
        final int[] xy = new int[2];
        mRootView.getLocationInWindow(xy);
        int rootY = xy[1];
        int topBarHeight = mGraphsTopBar.getHeight();
        int usableHeight = mRootView.getHeight() - topBarHeight;

        // Outside and soil items, and their group IDs, scroll to the whole group. Exactly
        // ID_INSIDE scrolls to the top. Any other inside item aligns its graph value block with
        // the clicked box value.
        int idGroup = getIdGroupFromId(dataGroupId);
        // outside and soil groups are always scrolled to as a whole group
        if (idGroup == ID_OUTSIDE || idGroup == ID_SOIL) {
            View graphGroup = mGraphGroups.get(idGroup);
            graphGroup.setTranslationX(0f);
            graphGroup.setTranslationY(0f);
            graphGroup.getLocationOnScreen(xy);
            int groupCurrentY = xy[1];
            int groupTargetY = 0;
            // if a group height is inferior to the display area then center it vertically
            if (graphGroup.getHeight() < usableHeight) {
                // A group shorter than the usable area is centered: with usableHeight 1100 and
                // group height 600 the target is 250 pixels below the top bar.
                groupTargetY += (usableHeight - graphGroup.getHeight()) / 2;
            }
            // Continuing that example with the group at screen y 1400, root y 75 and top bar 100,
            // scrollBy moves 1400 - 250 - 75 - 100 = 975 pixels.
            mGraphsScrollView.scrollBy(0, groupCurrentY - groupTargetY - rootY - topBarHeight);

        } else if (dataGroupId == ID_INSIDE) {
            // reset to top scroll position
            mGraphsScrollView.scrollTo(0, 0);
        } else {
            // align the graph value block with the clicked box value
            View graphValueBlock = mGraphValueBlocks.get(dataGroupId);
            // Both lookups must succeed; an inside ID missing from either map is treated as a
            // programming error and throws.
            if (graphValueBlock == null)
                throw new IllegalArgumentException(
                        "Found no View in mGraphValueBlocks for ID " + dataGroupId);

            View boxBlock = mBoxesValues.get(dataGroupId);
            if (boxBlock == null)
                throw new IllegalArgumentException(
                        "Found no View in mBoxesValues for ID " + dataGroupId);

            // Cleared so getLocationOnScreen below measures the views' laid-out positions, not
            // offsets left by an earlier transition.
            graphValueBlock.setTranslationX(0f);
            graphValueBlock.setTranslationY(0f);
            boxBlock.setTranslationX(0f);
            boxBlock.setTranslationY(0f);

            int scrollDelta;
            int currentScroll;

            currentScroll = mGraphsScrollView.getScrollY();

            // decrement scroll position when box going to toward bottom, add scroll when going up
            graphValueBlock.getLocationOnScreen(xy);
            final int graphXY = xy[1];
            boxBlock.getLocationOnScreen(xy);
            final int boxXY = xy[1];
            // With the box value at y 400, the graph block at y 900 and current scroll 200, the
            // delta is -500 and the new scroll is 700, which brings the block up to y 400.
            scrollDelta = boxXY - graphXY;

            mGraphsScrollView.scrollTo(0, currentScroll - scrollDelta);

            // add minimum margin is end of graph is too low
            View graph = mGraphs.get(dataGroupId);
            graph.getLocationOnScreen(xy);
            // After the alignment, if the bottom of the graph is closer than 40 pixels to the
            // bottom of the scroll view, it scrolls further. With rootY 75 and height 1000 the
            // bottom edge is 1075; a graph ending at 1050 leaves 25, so it scrolls 15 more.
            final int graphStart = xy[1], minMargin = 40,
                    availableHeight = mGraphsScrollView.getHeight();
            // graph item height + margin below
            int graphEnd = graphStart + graph.getHeight();
            int scrollBottom = rootY + availableHeight;
            int endFreeTop = scrollBottom - graphEnd;
            if (endFreeTop < minMargin) {
                scrollDelta = minMargin - endFreeTop;
                mGraphsScrollView.scrollBy(0, scrollDelta);
            }
        }
    }

    /**
     * An invalid ID returns false and changes nothing. For a valid ID the old provider is detached
     * and stopped if the activity is started, the selection is stored in StationManager, and a new
     * provider for the past week plus margin replaces it. The new provider is attached and started
     * only while started; otherwise onStart creates one for the stored station.
     */
    private boolean changeSelectedStation(String stationId) {
        boolean success = false;
        if (StationManager.isStationIdValid(stationId)) {
            success = true;
            if (!mActivityStopped && mObservationsDataProvider != null) {
                mObservationsDataProvider.removeDataChangedListener(this);
                mObservationsDataProvider.stop();
            }
            StationManager sm = StationManager.getInstance(this);
            sm.setSelectedStation(stationId);
            mObservationsDataProvider = new ObservationsDataProvider(this, getSupportLoaderManager(),
                    stationId,
                    getFromTime(true));
            if (!mActivityStopped && mObservationsDataProvider != null) {
                mObservationsDataProvider.addDataChangedListener(this);
                mObservationsDataProvider.start();
            }
        }
        return success;
    }

    /**
     * Makes all data groups invisible, so that no placeholder values are shown before real data
     * is available. {@link #showDataGroups(boolean)} shows them again.
     */
    public void hideDataGroups() {
        // Uses alpha instead of visibility, so the views keep their layout and the transition code
        // can still measure them. Only item views are hidden; the block backgrounds stay visible.
        for (int id : new int[] {ID_INSIDE_TEMPERATURE, ID_INSIDE_HUMIDITY,
                ID_INSIDE_PRESSURE, ID_INSIDE_AIR_QUALITY, ID_INSIDE_SOUND_LEVEL,
                ID_OUTSIDE_TEMPERATURE, ID_OUTSIDE_HUMIDITY,
                ID_SOIL_TEMPERATURE, ID_SOIL_HUMIDITY}) {
            mBoxesGroups.get(id).setAlpha(0f);
        }
    }

    /**
     * A simple method to make all data groups visible to the user, possibly in an animation.
     *
     * @param animated true if we want an alpha animation to appear on screen, false if we want the
     * views to appear immediately
     */
    public void showDataGroups(boolean animated) {
        // Called with true for the first update, fading each value view in over one second; false
        // sets alpha at once.
        for (int i : new int[] {ID_INSIDE_TEMPERATURE, ID_INSIDE_HUMIDITY,
                ID_INSIDE_PRESSURE, ID_INSIDE_AIR_QUALITY, ID_INSIDE_SOUND_LEVEL,
                ID_OUTSIDE_TEMPERATURE, ID_OUTSIDE_HUMIDITY,
                ID_SOIL_TEMPERATURE, ID_SOIL_HUMIDITY}) {
            View v = mBoxesGroups.get(i);
            if (animated) {
                v.animate().setDuration(1000).alpha(1f);
            } else {
                v.setAlpha(1f);
            }
        }
    }

    /**
     * This method returns the current time (to be set for the upper graph domain).
     *
     * @return The current time in milliseconds
     */
    private static long getToTime() {
        // Wall-clock now, the right edge of every graph domain and the upper clamp for drags.
        return System.currentTimeMillis();
    }

    /**
     * This method returns the appropriate Unix timestamp to be used as the starting point for
     * fetching data or adjusting values on graphs, one week before now.
     *
     * @param margin If true, the timestamp returned by the method will be set one hour before the
     * actual beginning of the domain.
     * @return A timestamp to be used as a beginning of fetched data interval
     */
    private static long getFromTime(boolean margin) {
        // 168 hours is seven days, 604,800,000 ms; the margin adds 3,600,000 ms. Providers are
        // created with the margin; drag clamping uses the plain week.
        long fromTime = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(168);
        if (margin) {
            fromTime -= TimeUnit.HOURS.toMillis(1);
        }
        return fromTime;
    }

    // Helper method to return only the group part of the ID
    int getIdGroupFromId(int id) {
        // Keeps only the group bits: 0x2002 & 0xF000 gives 0x2000, the outside group.
        return id & ID_GROUP_MASK;
    }

    /**
     * The same component, extra and request code 0 are used for both setting and cancelling, so
     * the PendingIntent built for cancel matches the one that was scheduled. FLAG_UPDATE_CURRENT
     * refreshes the extras of an existing one.
     */
    private void scheduleForecastUpdate(boolean startUpdate) {
        Intent intent = new Intent(this, RequestForecastUpdateReceiver.class);
        intent.putExtra(RequestForecastUpdateReceiver.FORECAST_UPDATE_DIRTY_EXTRA, true);

        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // The first trigger is today's local midnight, which has already passed, so AlarmManager
        // fires it right away, then every four hours with wake-up.
        if (startUpdate) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_HOUR*4, alarmIntent);
        } else {
            alarmManager.cancel(alarmIntent);
        }
    }

    /**
     * Holds one GraphUpdater per registered plot and forwards data updates and domain changes to
     * each one in the order the graphs were added in onCreate.
     */
    private class DataViewsUpdater {

        /**
         * Drives one plot: redraws its series on data updates, applies the chosen domain, keeps
         * the visible window in minX and maxX, and lets a horizontal drag shift that window within
         * the last week. Gradient graphs also rebuild their fill on layout.
         */
        private class GraphUpdater {

            /**
             * Touch modes: a drag is tracked only after ACTION_DOWN sets ONE_FINGER_DRAG;
             * ACTION_UP and ACTION_CANCEL reset it.
             */
            static final int NONE = 0;
            static final int ONE_FINGER_DRAG = 1;

            int mode = NONE;
            /**
             * firstFinger is the last touch point and lastScrolling the last horizontal step in
             * pixels. firstMotion stays true until the first move decides whether the gesture is a
             * horizontal drag or belongs to the ScrollView.
             */
            PointF firstFinger;
            float lastScrolling;
            boolean firstMotion;

            private final XYPlotZoomPan mGraphView;
            private final Observation.Field mField;
            private final LineAndPointFormatter mLineStyle;
            /**
             * Visible domain edges in epoch milliseconds, copied from the plot in update and
             * setDomain and then moved by scroll.
             */
            private long minX, maxX;
            private int domainIdx;
            private final int[] mGradientColors;
            private final float[] mGradientPositions;
            private final float mMinRange;

            /**
             * Plain graph: 3 dp line, no gradient, so the layout listener is not attached.
             */
            public GraphUpdater(XYPlotZoomPan graph, Observation.Field field,
                                int backgroundColor, int lineColor, float minRange) {
                mGraphView = graph;
                graph.getBackgroundPaint().setColor(backgroundColor);
                mField = field;
                mLineStyle = new LineAndPointFormatter(lineColor, null, null, null);
                mLineStyle.getLinePaint().setStrokeWidth(PixelUtils.dpToPix(3));
                mGradientColors = null;
                mGradientPositions = null;
                mMinRange = minRange;
                mGraphView.setOnTouchListener(mGraphViewTouchListener);
            }

            /**
             * Gradient graph: the line uses the first (good) color at 1 dp. The arrays are cloned,
             * so later writes to the caller's arrays do not change the fill. The layout listener
             * recomputes the fill whenever the plot is laid out.
             */
            public GraphUpdater(XYPlotZoomPan graph, Observation.Field field,
                                int backgroundColor, int[] colors, float[] positions,
                                float minRange) {
                mGraphView = graph;
                graph.getBackgroundPaint().setColor(backgroundColor);
                mField = field;
                mLineStyle = new LineAndPointFormatter(colors[0], null, null, null);
                mLineStyle.getLinePaint().setStrokeWidth(PixelUtils.dpToPix(1));
                mGradientColors = colors.clone();
                mGradientPositions = positions.clone();
                mMinRange = minRange;
                mGraphView.addOnLayoutChangeListener(mGraphViewLayoutChangeListener);
                mGraphView.setOnTouchListener(mGraphViewTouchListener);
            }

            /**
             * Replaces the series with the provider's data for this field, resets both axes to
             * automatic bounds and recalculates them. It then reapplies range and domain
             * graduation and relabels the title with the domain start and the bottom label with
             * now. minX and maxX are reread so the next drag starts from the redrawn window.
             */
            public void update(IDataProvider provider) {
                mGraphView.clear();
                mGraphView.addSeries(provider.getSeries(mField), mLineStyle);

                mGraphView.setRangeBoundaries(null, null, BoundaryMode.AUTO);
                mGraphView.setDomainBoundaries(null, null, BoundaryMode.AUTO);
                mGraphView.calculateMinMaxVals();

                GraphConfig.setRangeGraduation(mGraphView, mMinRange);
                GraphConfig.setDomainGraduation(mGraphView, domainIdx);

                mGraphView.getTitleWidget().setText(
                        getDateString(getToTime() - GraphConfig.getDomain(domainIdx)));
                mGraphView.getDomainLabelWidget().setText(getDateString(getToTime()));

                minX = (long)mGraphView.getDomainLeftMin().doubleValue();
                maxX = (long)mGraphView.getDomainRightMax().doubleValue();

                mGraphView.redraw();
            }

            /**
             * Setting both the left min/max and right min/max to the same value pins the domain to
             * exactly [min, max]. The origin sets where domain grid lines start, and the labels
             * show the window's two edges.
             */
            public void updateDomain(long min, long max, long origin, String minDate,
                                     String maxDate) {
                mGraphView.setDomainLeftMax(min);
                mGraphView.setDomainLeftMin(min);
                mGraphView.setDomainRightMax(max);
                mGraphView.setDomainRightMin(max);
                mGraphView.setUserDomainOrigin(origin);

                mGraphView.getTitleWidget().setText(minDate);
                mGraphView.getDomainLabelWidget().setText(maxDate);

                mGraphView.redraw();
            }

            /**
             * Stores the spinner index used by later updates and drags, and updates graduation,
             * labels and the cached window immediately.
             */
            public void setDomain(int index) {
                domainIdx = index;
                GraphConfig.setDomainGraduation(mGraphView, domainIdx);

                mGraphView.getTitleWidget().setText(
                    getDateString(getToTime() - GraphConfig.getDomain(domainIdx)));
                mGraphView.getDomainLabelWidget().setText(getDateString(getToTime()));

                minX = (long) mGraphView.getDomainLeftMin().doubleValue();
                maxX = (long) mGraphView.getDomainRightMax().doubleValue();

                mGraphView.redraw();
            }

            /**
             * Converts a pixel pan into time using the current window: a 86,400,000 ms window over
             * 1080 pixels is 80,000 ms per pixel, so a 27-pixel pan shifts both edges by 2,160,000
             * ms.
             */
            private void scroll(float pan) {
                float domainSpan = maxX - minX;
                float step = domainSpan / mGraphView.getWidth();
                float offset = pan * step;
                minX += offset;
                maxX += offset;
            }

            /**
             * Formats a timestamp as a date with an abbreviated month, in the device's locale.
             */
            private String getDateString(long time) {
                return DateUtils.formatDateTime(mGraphView.getContext(), time,
                        DateUtils.FORMAT_ABBREV_MONTH);
            }

            /**
             * Turns each gradient stop from value units into a fraction of the computed Y range.
             * For air with a range of 250..1250: good 0, medium 0.75, bad 2.25. A medium stop
             * above 1.5 gives a solid good fill. A bad stop above 1.5, as here, gives a two-color
             * good-to-medium gradient. Otherwise all three colors are used. The shader runs from
             * grid bottom to top and clamps beyond.
             */
            View.OnLayoutChangeListener mGraphViewLayoutChangeListener = new View
                    .OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (mGradientColors == null) return;  // cancels early if no gradient colors

                    RectF grid = mGraphView.getGraphWidget().getGridRect();
                    // Before the first update there may be no grid or computed bounds; the fill is
                    // then left as it is until a later layout.
                    if (grid != null && mGraphView.getCalculatedMaxY() != null) {
                        float maxY = mGraphView.getCalculatedMaxY().floatValue();
                        float minY = mGraphView.getCalculatedMinY().floatValue();
                        float nval = maxY - minY;

                        float[] positions = new float[NUMBER_OF_COLORS];
                        for (int i = 0; i < NUMBER_OF_COLORS; i++) {
                            positions[i] = (mGradientPositions[i] - minY) / nval;
                        }

                        Paint lineFill = new Paint();
                        if (positions[MEDIUM_COLOR_INDEX] > 1.5f) {
                            lineFill.setStyle(Paint.Style.FILL);
                            lineFill.setColor(mGradientColors[GOOD_COLOR_INDEX]);
                        } else if (positions[BAD_COLOR_INDEX] > 1.5f) {
                            float[] posGradient = new float[NUMBER_OF_COLORS-1];
                            int[] colorGradient = new int[NUMBER_OF_COLORS-1];
                            for (int j = 0; j < NUMBER_OF_COLORS-1; j++) {
                                posGradient[j] = positions[j];
                                colorGradient[j] = mGradientColors[j];
                            }
                            lineFill.setShader(new LinearGradient(0, grid.bottom, 0, grid.top,
                                    colorGradient, posGradient, Shader.TileMode.CLAMP));
                        } else {
                            lineFill.setShader(new LinearGradient(0, grid.bottom, 0, grid.top,
                                    mGradientColors, positions, Shader.TileMode.CLAMP));
                        }
                        // The fill is set on the shared formatter, which update passes to
                        // addSeries, so it also applies to later series; redraw shows it at once.
                        mLineStyle.setFillPaint(lineFill);
                        mGraphView.redraw();
                    }
                }
            };

            // a horizontal drag scrolls the graph domain, a vertical one is left to the parent
            // ScrollView
            View.OnTouchListener mGraphViewTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // DOWN asks the parent ScrollView not to intercept. The first MOVE decides: if
                    // it is more vertical than horizontal the parent gets the gesture back;
                    // otherwise firstMotion is cleared and every later move scrolls the domain.
                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            firstMotion = true;
                            firstFinger = new PointF(motionEvent.getX(), motionEvent.getY());
                            mode = ONE_FINGER_DRAG;
                            if (view.getParent() != null) {
                                view.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            mode = NONE;
                            if (view.getParent() != null) {
                                view.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if(mode == ONE_FINGER_DRAG) {
                                PointF oldFirstFinger = firstFinger;
                                firstFinger = new PointF(motionEvent.getX(), motionEvent.getY());
                                // Old x minus new x: moving the finger left gives a positive
                                // value, which moves the window later in time.
                                lastScrolling = oldFirstFinger.x - firstFinger.x;
                                if(firstMotion && Math.abs(lastScrolling)<Math.abs(oldFirstFinger.y
                                        - firstFinger.y)){
                                    if (view.getParent() != null) {
                                        view.getParent().requestDisallowInterceptTouchEvent(false);
                                    }
                                    break;
                                }else {
                                    firstMotion = false;
                                }
                                scroll(lastScrolling);
                                long fromTime = getFromTime(false);
                                // Clamps the window between one week ago (no margin) and now while
                                // keeping its length equal to the domain, so a drag past either
                                // end leaves the window at that end.
                                if(minX<fromTime) {
                                    minX = fromTime;
                                    maxX = minX + GraphConfig.getDomain(domainIdx);
                                }
                                long toTime = getToTime();
                                if(maxX>toTime) {
                                    maxX = toTime;
                                    minX = maxX - GraphConfig.getDomain(domainIdx);
                                }
                                // Moves the origin back to the previous local-time multiple of the
                                // domain step. If the step were 3,600,000 ms with a local offset
                                // of 3,600,000 ms and minX 10,000,000, then (13,600,000 %
                                // 3,600,000) = 2,800,000 and the origin is 7,200,000.
                                long userOrigin =
                                        minX - (minX + TimeZone.getDefault().getOffset(minX)) %
                                                GraphConfig.getDomainStep(domainIdx);
                                updateDomain(minX, maxX, userOrigin, getDateString(minX),
                                        getDateString(maxX));
                            } else {
                                if (view.getParent() != null) {
                                    view.getParent().requestDisallowInterceptTouchEvent(false);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            mode = NONE;
                            break;
                        default:
                            break;
                    }
                    // Returning true for every action keeps the later MOVE and UP events of the
                    // gesture coming to this listener.
                    return true;
                }
            };
        }

        /**
         * Inside this class, mGraphs means this list of updaters, not the activity's SparseArray
         * of plots with the same name.
         */
        private final ArrayList<GraphUpdater> mGraphs = new ArrayList<GraphUpdater>();

        public DataViewsUpdater(Context context, ViewGroup group) {
        }

        /**
         * Called from onDataChanged on every provider update; each plot is redrawn in registration
         * order.
         */
        public void update(IDataProvider provider) {
            for (GraphUpdater graph : mGraphs) {
                graph.update(provider);
            }
        }

        /**
         * Called from onCreate and from the spinner listener with the adapter position, which each
         * GraphUpdater uses as its GraphConfig domain index.
         */
        public void setGraphsDomain(int graphDomain) {
            for (GraphUpdater graph : mGraphs) {
                graph.setDomain(graphDomain);
            }
        }

        /**
         * Fitted-range graph: tags the plot with the field name, styles it through GraphConfig,
         * and stores minRange for GraphConfig.setRangeGraduation on each update.
         */
        public void addGraph(XYPlotZoomPan graph, Observation.Field field,
                               int backgroundColor, int graduationLineColor, int lineColor, float minRange) {
            GraphConfig.setTag(graph, field.name());
            GraphConfig.configure(graph, lineColor, graduationLineColor);
            GraphUpdater updater = new GraphUpdater(graph, field, backgroundColor, lineColor, minRange);
            mGraphs.add(updater);
        }

        /**
         * Fixed-range graph: the top and bottom are set here, with range graduation 0 and an
         * optional template (null for humidity); the updater then passes minRange 0 on each
         * update.
         */
        public void addGraph(XYPlotZoomPan graph, Observation.Field field,
                             int backgroundColor, int graduationLineColor, int lineColor,
                             int min, int max, String template){
            GraphConfig.setTag(graph, field.name());
            GraphConfig.configure(graph, lineColor, graduationLineColor);
            GraphConfig.setRangeTop(graph, max);
            GraphConfig.setRangeBottom(graph, min);
            GraphConfig.setRangeGraduation(graph, 0);
            GraphConfig.setRangeGraduationTemplate(graph, template);
            GraphUpdater updater = new GraphUpdater(graph, field, backgroundColor, lineColor, 0);
            mGraphs.add(updater);
        }

        /**
         * Gradient graph: styled with colors[0] and given min as its range bottom; the colors and
         * positions go to the gradient GraphUpdater constructor.
         */
        public void addGraph(XYPlotZoomPan graph, Observation.Field field,
                               int backgroundColor, int graduationLineColor, int min,
                               float minRange, int[] colors, float[] positions) {
            GraphConfig.setTag(graph, field.name());
            GraphConfig.configure(graph, colors[0], graduationLineColor);
            GraphConfig.setRangeBottom(graph, min);
            GraphUpdater updater = new GraphUpdater(graph, field, backgroundColor, colors, positions,
                    minRange);
            mGraphs.add(updater);
        }
    }

    /**
     * A broadcast receiver which notifies that a station is not registered any longer. The
     * station is removed and, if no station remains, the user is told and the activity finishes.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // The station name is looked up before removeStation, so it can still appear in the
        // message. If stations remain, nothing else happens here. If none remain, two dialogs are
        // chained: the first names the station, its dismissal shows the no-station dialog, and
        // dismissing that one finishes the activity.
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (ACTION_STATION_NOT_REGISTERED_ANYMORE.equals(intent.getAction())) {
                String unregisteredStationId = intent.getStringExtra("STATION_ID");
                StationManager sm = StationManager.getInstance(MainActivity2.this);
                String unregisteredStationName = sm.getStationName(unregisteredStationId);
                sm.removeStation(unregisteredStationId);
                Cursor c = sm.getStations();
                // The cursor is only needed for its count and is closed right away.
                final boolean noMoreStations = c.getCount() < 1;
                c.close();
                if (noMoreStations) {
                    String msg = context.getString(R.string.station_not_registered_anymore,
                            unregisteredStationName, unregisteredStationId);
                    AlertDialog ad = new AlertDialog.Builder(context).setMessage(
                            msg).setPositiveButton(android.R.string.ok, null).create();
                    // Shows the second dialog only after the first is dismissed, so the two
                    // messages never appear at once.
                    ad.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (noMoreStations) {
                                AlertDialog ad = new AlertDialog.Builder(context).setMessage(
                                        R.string.no_more_paired_station).setPositiveButton(
                                        android.R.string.ok, null).create();
                                // Finishing is tied to dismissal, so the activity stays open until
                                // the user closes the last message.
                                ad.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        MainActivity2.this.finish();
                                    }
                                });
                                ad.show();
                            }
                        }
                    });
                    ad.show();
                }
            }
        }
    };
}
