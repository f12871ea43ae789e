/*
 * Base for the home-screen weather widgets, which keeps a static per-widget listener table in
 * WeatherObservationUpdateService filled and turns each data push into a RemoteViews update.
 * onUpdate registers every widget id and then starts the service, onReceive handles the service's
 * link broadcast for a single id, and onDeleted drops ids. When the service calls back,
 * performUpdate asks the subclass to build its views, makes the widget's root view open
 * MainActivity2, and pushes the result. It also holds shared helpers that show -500 or lower as an
 * unknown value.
 */
package com.raltatro.athome.weatherstation.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.raltatro.athome.weatherstation.IDataProvider;
import com.raltatro.athome.weatherstation.MainActivity2;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Base AppWidgetProvider, provides baseline behavior for widgets and base methods for child classes.
 *
 */
public abstract class WeatherAppWidgetProvider extends AppWidgetProvider implements
        WeatherObservationUpdateService.DataUpdatedListener {
    private static final String TAG = "WeatherAppWidgetProvider";
    private static final boolean DBG = false;

    /**
     * Broadcast action that WeatherObservationUpdateService sends to each existing widget id when
     * it is created, so that ids are registered again with a fresh listener table.
     */
    protected static final String ACTION_LINK_WIDGET = "com.raltatro.athome.weatherstation.widgets.LINK_WIDGET";

    /**
     * Text shown when a reading is at or below the -500 sentinel.
     */
    protected static String UNKNOWN_VALUE_STRING = "-";
    private static String FLOAT_FORMAT = "%.0f";
    private static String DECIMAL_FLOAT_FORMAT = "%.1f";
    private static String INT_FORMAT = "%d";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // register a listener for each widget of this type
        for (int appWidgetId : appWidgetIds) {
            // A later registration for the same id replaces the earlier listener, because the
            // service keys listeners by widget id.
            WeatherObservationUpdateService.addDataUpdatedListener(appWidgetId, this);
        }
        // Starts the service only after the listeners are registered, so its onStartCommand push
        // reaches these ids.
        WeatherObservationUpdateService.startObservationUpdating(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // unregister the data updated listener for each widget of this type
        for (int appWidgetId : appWidgetIds) {
            // Stops pushes to removed widgets. Other ids stay registered.
            WeatherObservationUpdateService.removeDataUpdatedListener(appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (action.equals(ACTION_LINK_WIDGET)) {
            // -1 is the fallback when the extra is missing, and the check below skips it.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

            // register a listener to update this particular widget
            if (appWidgetId > -1) {
                WeatherObservationUpdateService.addDataUpdatedListener(appWidgetId, this);
            }
        }
    }

    /**
     * True when the launcher still hosts at least one widget of the subclass's component.
     */
    private boolean hasInstances(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(getAppWidgetComponentName(context));
        return appWidgetIds.length > 0;
    }

    private void linkButtons(Context context, RemoteViews views) {

        Intent intent = new Intent(context, MainActivity2.class);

        // Request code 0 and no flags, so every widget shares one intent that opens MainActivity2.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

        views.setOnClickPendingIntent(getAppWidgetViewId(), pi);
    }

    protected void performUpdate(Context context, int appWidgetId, IDataProvider provider) {
        // Skips all work when no widget of this type remains, even if a stale listener is still
        // registered.
        if (hasInstances(context)) {
            RemoteViews views = updateAppWidgetViews(context, provider);
            // Must run after updateAppWidgetViews, because the click intent goes onto the views
            // that method built.
            linkButtons(context, views);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.updateAppWidget(appWidgetId, null);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    abstract int getAppWidgetViewId();

    abstract int getAppWidgetLayoutId();

    abstract ComponentName getAppWidgetComponentName(Context context);

    /**
     * Builds a complete RemoteViews from the provider. A subclass must accept a null provider and
     * show unknown values for it.
     */
    abstract RemoteViews updateAppWidgetViews(Context context, IDataProvider provider);

    /**
     * Splits the temperature into its integer and decimal parts and shows them with the unit.
     */
    protected void setTemperatureTextViews(Context context, RemoteViews views,
            double value, int unit, int integerViewId, int decimalViewId, int unitId) {

        String strTemperature;

        // -500 and lower count as missing data.
        if (value > -500) {

            // The locale decides the decimal separator, so both '.' and ',' are searched below.
            // For example 21.46 gives "21.5" with a dot at index 2, so the integer view shows "21"
            // and the decimal view ".5". Under a comma locale it shows "21" and ",5".
            NumberFormat numFormat = NumberFormat.getInstance(Locale.getDefault());
            numFormat.setMaximumFractionDigits(1);
            numFormat.setMinimumFractionDigits(1);

            strTemperature = numFormat.format(value);

            int dotIndex = strTemperature.indexOf(".");
            if (dotIndex < 0) {
                dotIndex = strTemperature.indexOf(",");
            }

            views.setTextViewText(integerViewId, strTemperature.substring(0, dotIndex));
            views.setTextViewText(decimalViewId, strTemperature.substring(dotIndex));

        } else {
            views.setTextViewText(integerViewId, UNKNOWN_VALUE_STRING);
            views.setTextViewText(decimalViewId, "");
        }

        // A unit of -1 leaves the unit view as it is.
        if (unit > -1) {
            views.setTextViewText(unitId, context.getResources().getString(unit));
        }
    }

    /**
     * With oneDecimal, 3.46 gives "3.5", and without it gives "3", both under the default locale.
     */
    protected String getFloatValueText(float value, boolean oneDecimal) {
        String strValue;
        if (value > -500) {
            strValue = String.format(oneDecimal ? DECIMAL_FLOAT_FORMAT : FLOAT_FORMAT, value);
        } else {
            strValue = UNKNOWN_VALUE_STRING;
        }
        return strValue;
    }

    /**
     * For example 42 gives "42", and -500 gives the unknown marker.
     */
    protected String getIntValueText(int value) {
        String strValue;
        if (value > -500) {
            strValue = String.format(INT_FORMAT, value);
        } else {
            strValue = UNKNOWN_VALUE_STRING;
        }
        return strValue;
    }

}
