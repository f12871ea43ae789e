/*
 * Keeps one shared cache of forecast periods fetched from the Aeris forecasts endpoint and answers
 * per-period display queries from it. requestUpdate either replays the cached data to registered
 * listeners or sends a three-part batch request. onBatchResponse, or onResult for a single
 * response, fills the weekly array and the quarter-day array, sets the updated flag and notifies
 * listeners. Accessors take an index and a details flag that selects the quarter-day array over
 * the weekly one, and return an empty string or -1 when the slot is out of range or empty.
 * setDirty forces the next requestUpdate to fetch again, and start/stop tie listener notification
 * to unit preference changes.
 */
package com.raltatro.athome.weatherstation.forecasts;

import android.content.Context;
import android.util.SparseIntArray;

import com.raltatro.athome.weatherstation.PlacePreferences;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.observations.units.Unit;
import com.raltatro.athome.weatherstation.observations.units.UnitCategory;
import com.raltatro.athome.weatherstation.observations.units.Units;
import com.raltatro.athome.weatherstation.stations.StationManager;
import com.hamweather.aeris.communication.Action;
import com.hamweather.aeris.communication.AerisCallback;
import com.hamweather.aeris.communication.AerisRequest;
import com.hamweather.aeris.communication.BatchBuilder;
import com.hamweather.aeris.communication.BatchCallback;
import com.hamweather.aeris.communication.Endpoint;
import com.hamweather.aeris.communication.EndpointType;
import com.hamweather.aeris.communication.fields.Fields;
import com.hamweather.aeris.communication.fields.ForecastsFields;
import com.hamweather.aeris.communication.parameter.FieldsParameter;
import com.hamweather.aeris.communication.parameter.FilterParameter;
import com.hamweather.aeris.communication.parameter.FromParameter;
import com.hamweather.aeris.communication.parameter.PLimitParameter;
import com.hamweather.aeris.communication.parameter.PlaceParameter;
import com.hamweather.aeris.model.AerisBatchResponse;
import com.hamweather.aeris.model.AerisResponse;
import com.hamweather.aeris.model.ForecastPeriod;
import com.hamweather.aeris.response.ForecastsResponse;
import com.hamweather.aeris.util.FileUtil;
import com.hamweather.aeris.util.WeatherUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A forecast data provider
 */
public class ForecastDataProvider implements IForecastDataProvider, AerisCallback, BatchCallback {


    private static final String TAG = "ForecastDataProvider";
    private static final String DEFAULT_LOCATION = "paris,fr";

    /**
     * Quarter-of-day indexes, equal to the hour divided by 6 in getDayPeriod: hours 0-5 are NIGHT,
     * 6-11 MORNING, 12-17 AFTERNOON and 18-23 EVENING.
     */
    private static final int NIGHT = 0;
    private static final int MORNING = 1;
    private static final int AFTERNOON = 2;
    private static final int EVENING = 3;

    /**
     * Interval filter values sent to the three forecast endpoints in requestUpdate.
     */
    private static final String TWENTY_FOUR_HOURS_INTERVAL = "24hr";
    private static final String TWELVE_HOURS_INTERVAL = "12hr";
    private static final String SIX_HOURS_INTERVAL = "6hr";

    /**
     * Request limits and array sizes: seven daily periods for the week view, one half-day period
     * that may supply a leading tonight entry, and 28 six-hour slots (four per day over seven
     * days) for the detail view. Padding nulls count toward the 28.
     */
    private static final int WEEKLY_PERIOD = 7;
    private static final int HALF_DAY_PERIOD = 1;
    private static final int DAILY_PERIOD = 28;

    /**
     * Created eagerly and reached through getSingleton, since the constructor is private.
     */
    private static ForecastDataProvider sSingleton = new ForecastDataProvider();
    /**
     * Maps a quarter index 0-3 to the string resource used as its label in getPeriodOfDay.
     */
    private static SparseIntArray periodOfDay = new SparseIntArray();

    private HashSet<ForecastDataChangedListener> mForecastDataChangedListeners = new HashSet<ForecastDataChangedListener>();
    private PlacePreferences.PlaceLocation mCurrentLocation;

    /**
     * Filled from index 0. Only the first mWeeklyPeriodCount entries count, and older entries past
     * that count stay in the array but every accessor ignores them.
     */
    private ForecastPeriod[] mWeeklyPeriod = new ForecastPeriod[WEEKLY_PERIOD];
    private int mWeeklyPeriodCount = 0;

    /**
     * Quarter-day slots. onBatchResponse may put one or two null entries at the front so that slot
     * positions line up with the day's quarters, and accessors treat a null slot as absent.
     */
    private ForecastPeriod[] mDailyPeriod = new ForecastPeriod[DAILY_PERIOD];
    private int mDailyPeriodCount = 0;

    /**
     * True after a successful response, and while it is set requestUpdate replays cached data
     * instead of fetching. A failed response or setDirty clears it.
     */
    private boolean updated = false;

    static {
	periodOfDay.put(NIGHT, R.string.night);
	periodOfDay.put(MORNING, R.string.morning);
	periodOfDay.put(AFTERNOON, R.string.afternoon);
	periodOfDay.put(EVENING, R.string.evening);
    }

    /**
     * Maps each night icon file name to its daytime variant and is read only by getDayIcon.
     */
    private final static Map<String, String> nightToDay;
    static {
	nightToDay = new HashMap<String, String>();
	nightToDay.put("blizzardn.png", "blizzard.png");
	nightToDay.put("blowingsnown.png", "blowingsnow.png");
	nightToDay.put("clearn.png", "clear.png");
	nightToDay.put("clearwn.png", "clearw.png");
	nightToDay.put("cloudyn.png", "cloudy.png");
	nightToDay.put("cloudywn.png", "cloudyw.png");
	nightToDay.put("coldn.png", "cold.png");
	nightToDay.put("drizzlen.png", "drizzle.png");
	nightToDay.put("dustn.png", "dust.png");
	nightToDay.put("fairn.png", "fair.png");
	nightToDay.put("fdrizzlen.png", "fdrizzle.png");
	nightToDay.put("flurriesn.png", "flurries.png");
	nightToDay.put("flurrieswn.png", "flurriesw.png");
	nightToDay.put("fogn.png", "fog.png");
	nightToDay.put("freezingrainn.png", "freezingrain.png");
	nightToDay.put("hazyn.png", "hazy.png");
	nightToDay.put("hotn.png", "hot.png");
	nightToDay.put("mcloudyn.png", "mcloudy.png");
	nightToDay.put("mcloudyrn.png", "mcloudyr.png");
	nightToDay.put("mcloudyrwn.png", "mcloudyrw.png");
	nightToDay.put("mcloudysn.png", "mcloudys.png");
	nightToDay.put("mcloudysfn.png", "mcloudysf.png");
	nightToDay.put("mcloudysfwn.png", "mcloudysfw.png");
	nightToDay.put("mcloudyswn.png", "mcloudysw.png");
	nightToDay.put("mcloudytn.png", "mcloudyt.png");
	nightToDay.put("mcloudytwn.png", "mcloudytw.png");
	nightToDay.put("mcloudywn.png", "mcloudyw.png");
	nightToDay.put("pcloudyn.png", "pcloudy.png");
	nightToDay.put("pcloudyrn.png", "pcloudyr.png");
	nightToDay.put("pcloudyrwn.png", "pcloudyrw.png");
	nightToDay.put("pcloudysn.png", "pcloudys.png");
	nightToDay.put("pcloudysfn.png", "pcloudysf.png");
	nightToDay.put("pcloudysfwn.png", "pcloudysfw.png");
	nightToDay.put("pcloudyswn.png", "pcloudysw.png");
	nightToDay.put("pcloudytn.png", "pcloudyt.png");
	nightToDay.put("pcloudytwn.png", "pcloudytw.png");
	nightToDay.put("pcloudywn.png", "pcloudyw.png");
	nightToDay.put("rainn.png", "rain.png");
	nightToDay.put("rainandsnown.png", "rainandsnow.png");
	nightToDay.put("raintosnown.png", "raintosnow.png");
	nightToDay.put("rainwn.png", "rainw.png");
	nightToDay.put("showersn.png", "showers.png");
	nightToDay.put("showerswn.png", "showersw.png");
	nightToDay.put("sleetn.png", "sleet.png");
	nightToDay.put("sleetsnown.png", "sleetsnow.png");
	nightToDay.put("smoken.png", "smoke.png");
	nightToDay.put("snown.png", "snow.png");
	nightToDay.put("snowshowersn.png", "snowshowers.png");
	nightToDay.put("snowtorainn.png", "snowtorain.png");
	nightToDay.put("snowwn.png", "snoww.png");
	nightToDay.put("sunnyn.png", "sunny.png");
	nightToDay.put("sunnywn.png", "sunnyw.png");
	nightToDay.put("tstormn.png", "tstorm.png");
	nightToDay.put("tstormsn.png", "tstorms.png");
	nightToDay.put("tstormswn.png", "tstormsw.png");
	nightToDay.put("tstormwn.png", "tstormw.png");
	nightToDay.put("windn.png", "wind.png");
	nightToDay.put("wintrymixn.png", "wintrymix.png");
    }

    /**
     * Returns the daytime variant of an icon name, or the name unchanged when the map has no
     * entry. For example, "fogn.png" gives "fog.png", and "fog.png" gives "fog.png".
     */
    private String getDayIcon(String nightIcon) {
	String icon = nightToDay.get(nightIcon);
	return icon == null ? nightIcon : icon;
    }

    private ForecastDataProvider() {
    }

    /**
     * Handles a single forecasts response by copying every period into the weekly array in order,
     * without touching the quarter-day array. A failed or errored response empties the weekly view
     * and clears updated, so the next requestUpdate fetches again. Listeners are notified in both
     * cases.
     */
    @Override
    public void onResult(EndpointType endpointType, AerisResponse response ) {
	if (endpointType == EndpointType.FORECASTS) {
	    if (response.isSuccessful() && response.getError() == null) {
		ForecastsResponse fResponse = new ForecastsResponse(response.getFirstResponse());
		mWeeklyPeriodCount = fResponse.getPeriodsSize();
		if (mWeeklyPeriodCount > 0) {
		    int num = 0;
		    for (ForecastPeriod period : fResponse.getPeriods()) {
			mWeeklyPeriod[num++] = period;
		    }
		}
		updated = true;
	    } else {
		mWeeklyPeriodCount = 0;
		updated = false;
	    }
	    notifyListeners();
	}
    }

    @Override
    public void onBatchResponse(AerisBatchResponse response) {
	// Accepts the batch only when all three sub-responses carry at least one response, read in the
	// order requestUpdate added them (24hr, 12hr, 6hr). Otherwise both views are emptied, updated
	// is cleared and the next requestUpdate refetches.
	if (response.isSuccessful() && response.getError() == null && response.responses.size() == 3 && response.responses.get(0).getNumberOfResponses() > 0 && response.responses.get(1).getNumberOfResponses() > 0 && response.responses.get(2).getNumberOfResponses() > 0) {
	    mWeeklyPeriodCount = 0;
	    // The single 12-hour period goes first only if it starts in the EVENING quarter. For
	    // example, a period at 18:00 becomes index 0, while one at 06:00 is dropped and the
	    // 24-hour periods start at index 0.
	    ForecastsResponse hdfResponse = new ForecastsResponse(response.responses.get(1).getFirstResponse());
	    if (hdfResponse.getPeriodsSize() == 1) {
		ForecastPeriod period = hdfResponse.getPeriod(0);
		if (getDayPeriod(period) == EVENING) {
		    mWeeklyPeriod[mWeeklyPeriodCount++] = period;
		}
	    }
	    // 24-hour periods fill the remaining slots and stop at seven entries in total, so when a
	    // tonight entry is present only six daily periods fit.
	    ForecastsResponse wfResponse = new ForecastsResponse(response.responses.get(0).getFirstResponse());
	    if (wfResponse.getPeriodsSize() > 0) {
		for (ForecastPeriod period : wfResponse.getPeriods()) {
		    mWeeklyPeriod[mWeeklyPeriodCount++] = period;
		    if (mWeeklyPeriodCount == WEEKLY_PERIOD) {
			break;
		    }
		}
	    }

	    mDailyPeriodCount = 0;
	    ForecastsResponse dfResponse = new ForecastsResponse(response.responses.get(2).getFirstResponse());
	    if (dfResponse.getPeriodsSize() > 0) {
		// Pads the front with nulls so that a first period after noon sits where it would if the
		// list had begun with a morning slot. A first period at 12:00 (AFTERNOON, 2) gets one null
		// and lands at index 1. One at 18:00 (EVENING, 3) gets two nulls and lands at index 2.
		// NIGHT or MORNING gets no padding.
		int dayPeriod = getDayPeriod(dfResponse.getPeriod(0));
		if (dayPeriod == AFTERNOON) {
		    mDailyPeriod[mDailyPeriodCount++] = null;
		}
		else if (dayPeriod == EVENING) {
		    mDailyPeriod[mDailyPeriodCount++] = null;
		    mDailyPeriod[mDailyPeriodCount++] = null;
		}
		// Copying stops at 28 slots including the padding, so with two padding nulls only 26
		// periods of the response are kept.
		for (ForecastPeriod period : dfResponse.getPeriods()) {
		    mDailyPeriod[mDailyPeriodCount++] = period;
		    if (mDailyPeriodCount == DAILY_PERIOD) {
			break;
		    }
		}
	    }
	    updated = true;
	}
	else {
	    mWeeklyPeriodCount = 0;
	    mDailyPeriodCount = 0;
	    updated = false;
	}
	notifyListeners();
    }

    /**
     * Each listener receives this provider and reads values back through the accessors. The
     * HashSet is iterated directly, so the order of calls is not defined. A listener that adds or
     * removes listeners inside its callback makes the iteration throw
     * ConcurrentModificationException.
     */
    private void notifyListeners() {
	for (ForecastDataChangedListener listener : mForecastDataChangedListeners) {
	    listener.onForecastDataChanged(this);
	}
    }

    public static ForecastDataProvider getSingleton(){
	return sSingleton;
    }

    /**
     * Registers the unit listener so that a unit preference change re-notifies the forecast
     * listeners. Call stop to unregister it.
     */
    public void start() {
	Units.registerListener(mUnitListener);
    }

    public void stop() {
	Units.unregisterListener(mUnitListener);
    }

    @Override
    public void addDataChangedListener(ForecastDataChangedListener listener) {
	// Listeners are kept in a HashSet, so adding the same listener twice keeps one registration.
	mForecastDataChangedListeners.add(listener);
    }

    @Override
    public void removeDataChangedListener(ForecastDataChangedListener listener) {
	mForecastDataChangedListeners.remove(listener);
    }

    @Override
    public void requestUpdate(Context context) {
	// With cached data, listeners are notified on the calling thread and no request is made.
	if (updated) {
	    for (ForecastDataChangedListener listener : mForecastDataChangedListeners) {
		listener.onForecastDataChanged(this);
	    }
	}
	else {
	    // The selected station's location is read on every fetch and kept for getAddress. When no
	    // station location is available, the request uses the default place string instead of
	    // coordinates.
	    mCurrentLocation = StationManager.getInstance(context).getSelectedStationLocation();
	    PlaceParameter placeParams = null;
	    if(mCurrentLocation != null)
		placeParams = new PlaceParameter(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
	    else
		placeParams = new PlaceParameter(DEFAULT_LOCATION);
	    // Requests the interval, the timestamp, both temperature units, both precipitation units
	    // and the icon, which are the period values the accessors read.
	    FieldsParameter fieldsParams = FieldsParameter.initWith(
		    Fields.INTERVAL,
		    ForecastsFields.DATETIME_ISO,
		    ForecastsFields.MAX_TEMP_C,
		    ForecastsFields.MAX_TEMP_F,
		    ForecastsFields.MIN_TEMP_C,
		    ForecastsFields.MIN_TEMP_F,
		    ForecastsFields.PRECIP_IN,
		    ForecastsFields.PRECIP_MM,
		    ForecastsFields.ICON);
	    BatchBuilder builder = new BatchBuilder();
	    builder.addGlobalParameter(placeParams);
	    // The three endpoints are added in a fixed order that onBatchResponse relies on by index:
	    // 0 is 24-hour, 1 is 12-hour and 2 is 6-hour. All three start from 6am today.
	    builder.addEndpoint(new Endpoint(EndpointType.FORECASTS, Action.CLOSEST).addParameters(new FilterParameter(TWENTY_FOUR_HOURS_INTERVAL),
		    new PLimitParameter(WEEKLY_PERIOD),
		    fieldsParams,
		    new FromParameter("today+6am")));
	    builder.addEndpoint(new Endpoint(EndpointType.FORECASTS, Action.CLOSEST).addParameters(new FilterParameter(TWELVE_HOURS_INTERVAL),
		    new PLimitParameter(HALF_DAY_PERIOD),
		    fieldsParams,
		    new FromParameter("today+6am")));
	    builder.addEndpoint(new Endpoint(EndpointType.FORECASTS, Action.CLOSEST).addParameters(new FilterParameter(SIX_HOURS_INTERVAL),
		    new PLimitParameter(DAILY_PERIOD),
		    fieldsParams,
		    new FromParameter("today+6am")));
	    AerisRequest request = builder.build();
	    // The task receives this provider as its callback, so the arrays change only when
	    // onBatchResponse runs, not when this method returns.
	    BatchCommunicationTask task = new BatchCommunicationTask(context, this, request);
	    task.execute();
	}
    }

    @Override
    public void setDirty() {
	// Only clears the flag. The cached arrays stay readable until the next response replaces them.
	updated = false;
    }

    @Override
    public String getAddress(Context context) {
	// mCurrentLocation is set only when requestUpdate fetches, so before the first fetch this
	// returns the fallback name.
	if(mCurrentLocation != null) {
	    return mCurrentLocation.getLocationName();
	} else {
	    return "Paris";
	}
    }

    @Override
    public boolean isPeriodExist(int numPeriod, boolean details) {
	// A slot exists only if the index is below the chosen array's count and the slot is not a
	// padding null.
	int count = details ? mDailyPeriodCount : mWeeklyPeriodCount;
	return (numPeriod < count && (details ? mDailyPeriod[numPeriod] : mWeeklyPeriod[numPeriod]) != null);
    }

    @Override
    public String getDate(int numPeriod, boolean details) {
	int count = details ? mDailyPeriodCount : mWeeklyPeriodCount;
	if (numPeriod < count) {
	    ForecastPeriod period = details ? mDailyPeriod[numPeriod] : mWeeklyPeriod[numPeriod];
	    if (period != null) {
		try {
		    // Parses only the local date-time part, because SimpleDateFormat.parse(String) ignores
		    // text after the match, such as an offset. The output is the full weekday name and the
		    // day of month in the default locale, for example "Monday 5". An unparseable timestamp
		    // gives an empty string.
		    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		    Date date = dateFormat.parse(period.dateTimeISO);
		    return new SimpleDateFormat("EEEE d").format(date);
		} catch (ParseException e) {
		}
	    }
	}
	return "";
    }

    /**
     * Returns the hour divided by 6 with integer division, so 14:00 gives 2 (AFTERNOON) and 23:00
     * gives 3 (EVENING). It returns -1 when dateTimeISO cannot be parsed. Parsing and getHours
     * both use the default time zone, so the hour is the one written in the string.
     */
    private int getDayPeriod(ForecastPeriod period) {
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	int i = -1;
	try {
	    Date date = dateFormat.parse(period.dateTimeISO);
	    i = date.getHours() / 6;
	} catch (ParseException e1) {
	}
	return i;
    }

    @Override
    public String getPeriodOfDay(Context context, int numPeriod, boolean details) {
	int count = details ? mDailyPeriodCount : mWeeklyPeriodCount;
	if (numPeriod < count) {
	    ForecastPeriod period = details ? mDailyPeriod[numPeriod] : mWeeklyPeriod[numPeriod];
	    if (period != null) {
		int i = getDayPeriod(period);
		// Skips -1 from a parse failure, since periodOfDay holds only keys 0-3.
		if (i > -1) {
		    return context.getResources().getString(periodOfDay.get(i));
		}
	    }
	}
	return "";
    }

    @Override
    public int getIcon(Context context, int numPeriod, boolean details) {
	// Stays -1 when the index has no period, or when a detail-view period's time cannot be parsed.
	int icon = -1;
	if(details) {
	    if (numPeriod < mDailyPeriodCount) {
		ForecastPeriod period = mDailyPeriod[numPeriod];
		if (period != null) {
		    int i = getDayPeriod(period);
		    if(i != -1) {
			// In the detail view, a period in the NIGHT quarter (0) keeps its night icon and later
			// quarters get the day icon. The week view always maps to the day icon.
			icon = (i > 0) ? FileUtil.getDrawableByName(getDayIcon(period.icon), context) : FileUtil.getDrawableByName(period.icon, context);
		    }
		}
	    }
	} else {
	    if (numPeriod < mWeeklyPeriodCount) {
		ForecastPeriod period = mWeeklyPeriod[numPeriod];
		if (period != null) {
		    icon = FileUtil.getDrawableByName(getDayIcon(period.icon), context);
		}
	    }
	}
	return icon;
    }

    @Override
    public String getTempCMin(int numPeriod, boolean details) {
	int count = details ? mDailyPeriodCount : mWeeklyPeriodCount;
	if (numPeriod < count) {
	    ForecastPeriod period = details ? mDailyPeriod[numPeriod] : mWeeklyPeriod[numPeriod];
	    if (period != null) {
		// Formats with WeatherUtil.appendDegree. The min/max and Celsius/Fahrenheit getters differ
		// only in the field they read.
		return WeatherUtil.appendDegree(period.minTempC);
	    }
	}
	return "";
    }

    @Override
    public String getTempCMax(int numPeriod, boolean details) {
	int count = details ? mDailyPeriodCount : mWeeklyPeriodCount;
	if (numPeriod < count) {
	    ForecastPeriod period = details ? mDailyPeriod[numPeriod] : mWeeklyPeriod[numPeriod];
	    if (period != null) {
		return WeatherUtil.appendDegree(period.maxTempC);
	    }
	}
	return "";
    }

    @Override
    public String getTempFMin(int numPeriod, boolean details) {
	int count = details ? mDailyPeriodCount : mWeeklyPeriodCount;
	if (numPeriod < count) {
	    ForecastPeriod period = details ? mDailyPeriod[numPeriod] : mWeeklyPeriod[numPeriod];
	    if (period != null) {
		return WeatherUtil.appendDegree(period.minTempF);
	    }
	}
	return "";
    }

    @Override
    public String getTempFMax(int numPeriod, boolean details) {
	int count = details ? mDailyPeriodCount : mWeeklyPeriodCount;
	if (numPeriod < count) {
	    ForecastPeriod period = details ? mDailyPeriod[numPeriod] : mWeeklyPeriod[numPeriod];
	    if (period != null) {
		return WeatherUtil.appendDegree(period.maxTempF);
	    }
	}
	return "";
    }

    @Override
    public String getPrecipitIN(int numPeriod, boolean details) {
	int count = details ? mDailyPeriodCount : mWeeklyPeriodCount;
	if (numPeriod < count) {
	    float precipit = getPrecipitINfloat(numPeriod, details);
	    // -1 marks a missing period, so any real amount, including 0, passes this check and is
	    // formatted with one decimal in the default locale.
	    if(precipit > -1)
		return String.format("%.1f", precipit);
	}
	return "";
    }

    @Override
    public String getPrecipitMM(int numPeriod, boolean details) {
	int count = details ? mDailyPeriodCount : mWeeklyPeriodCount;
	if (numPeriod < count) {
	    // Whole millimetres as computed by getPrecipitMMinteger, with -1 meaning no period.
	    int precipit = getPrecipitMMinteger(numPeriod, details);
	    if(precipit > -1)
		return String.valueOf(precipit);
	}
	return "";
    }

    @Override
    public float getPrecipitINfloat(int numPeriod, boolean details) {
	int count = details ? mDailyPeriodCount : mWeeklyPeriodCount;
	if (numPeriod < count) {
	    ForecastPeriod period = details ? mDailyPeriod[numPeriod] : mWeeklyPeriod[numPeriod];
	    if (period != null) {
		// Rounds to one decimal: 0.26 in becomes round(2.6) = 3, then 3 / 10 = 0.3.
		return ((float)Math.round(period.precipIN.floatValue() * 10))/10;
	    }
	}
	return -1;
    }

    @Override
    public int getPrecipitMMinteger(int numPeriod, boolean details) {
	int count = details ? mDailyPeriodCount : mWeeklyPeriodCount;
	if (numPeriod < count) {
	    ForecastPeriod period = details ? mDailyPeriod[numPeriod] : mWeeklyPeriod[numPeriod];
	    if (period != null) {
		// intValue truncates rather than rounds, so 2.7 mm gives 2.
		return period.precipMM.intValue();
	    }
	}
	return -1;
    }

    /**
     * A unit change only re-notifies listeners and does not refetch, because each cached period
     * already holds Celsius and Fahrenheit temperatures and both inch and millimetre
     * precipitation.
     */
    private final UnitCategory.UnitPreferenceListener mUnitListener = new UnitCategory.UnitPreferenceListener() {

	@Override
	public void onUnitPreferenceChange(UnitCategory unitCategory, Unit nowSelected) {
	    notifyListeners();
	}
    };
}
