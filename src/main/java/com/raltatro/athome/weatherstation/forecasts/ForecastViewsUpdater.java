/*
 * Fills one forecast cell's views (a label, an icon, minimum and maximum temperature and
 * precipitation) for a single period index from an IForecastDataProvider. The constructor looks up
 * the child views once and keeps them. Each update call then reads the user's current temperature
 * and precipitation units and picks the matching provider getter. enable sets whether the cell is
 * clickable, based on whether the period exists. The two precipitation text views are looked up
 * inside the precipitation_info container, so the layout must nest them there.
 */
package com.raltatro.athome.weatherstation.forecasts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.observations.units.PrecipitationUnits;
import com.raltatro.athome.weatherstation.observations.units.TemperatureUnits;

public class ForecastViewsUpdater {

    final Context mContext;
    final ViewGroup mGroup;
    final int mNumPeriod;
    final boolean mDetails;

    final TextView mDate;
    final ImageView mIcon;
    final TextView mTempMin;
    final TextView mTempMax;
    final View mPrecipitationGroup;
    final TextView mPrecipit;
    final TextView mPrecipitUnit;


    /**
     * The group must contain every id looked up here, because findViewById returns null for a
     * missing id. A missing precipitation_info fails at once on the next lines; the others fail on
     * first use in update.
     */
    public ForecastViewsUpdater(Context context, int numPeriod, boolean details, ViewGroup group) {
        mContext = context;
        mNumPeriod = numPeriod;
        mGroup = group;
        mDetails = details;
        mDate = (TextView) mGroup.findViewById(R.id.weather_date);
        mIcon = (ImageView) mGroup.findViewById(R.id.weather_icon);
        mTempMin = (TextView) mGroup.findViewById(R.id.temperature_min);
        mTempMax = (TextView) mGroup.findViewById(R.id.temperature_max);
        mPrecipitationGroup = mGroup.findViewById(R.id.precipitation_info);
        mPrecipit = (TextView) mPrecipitationGroup.findViewById(R.id.precipitation);
        mPrecipitUnit = (TextView) mPrecipitationGroup.findViewById(R.id.precipitation_unit);
    }

    public void update(IForecastDataProvider forecastDataProvider) {
        final boolean isCelsius = TemperatureUnits.INSTANCE.getCurrentUnit(mContext) == TemperatureUnits.CELSIUS;
        final boolean isMillimeters = PrecipitationUnits.INSTANCE.getCurrentUnit(mContext) == PrecipitationUnits.MILLIMETERS;
        // Detailed mode shows the period-of-day label. Otherwise the date is shown.
        mDate.setText(mDetails ? forecastDataProvider.getPeriodOfDay(mContext, mNumPeriod, mDetails) : forecastDataProvider.getDate(mNumPeriod, mDetails));

        int iconRes = forecastDataProvider.getIcon(mContext, mNumPeriod, mDetails);
        // The provider returns -1 when there is no icon. INVISIBLE keeps the icon's space, so the
        // rest of the cell does not shift.
        mIcon.setVisibility(iconRes != -1 ? View.VISIBLE : View.INVISIBLE);
        if (iconRes != -1) {
            mIcon.setImageResource(iconRes);
        }

        mTempMin.setText(isCelsius ? forecastDataProvider.getTempCMin(mNumPeriod, mDetails) : forecastDataProvider.getTempFMin(mNumPeriod, mDetails));
        mTempMax.setText(isCelsius ? forecastDataProvider.getTempCMax(mNumPeriod, mDetails) : forecastDataProvider.getTempFMax(mNumPeriod, mDetails));
        // The numeric value in the selected unit decides visibility: the integer millimetre value
        // or the float inch value. A value of zero or less hides the group.
        if((isMillimeters && forecastDataProvider.getPrecipitMMinteger(mNumPeriod, mDetails) <= 0)
                ||
                (!isMillimeters && forecastDataProvider.getPrecipitINfloat(mNumPeriod, mDetails) <= 0)) {
            // Detailed cells keep the empty space with INVISIBLE, so their rows stay aligned.
            // Summary cells collapse it with GONE.
            mPrecipitationGroup.setVisibility(mDetails ? View.INVISIBLE : View.GONE);
        } else {
            mPrecipitationGroup.setVisibility(View.VISIBLE);
            mPrecipit.setText(isMillimeters ? forecastDataProvider.getPrecipitMM(mNumPeriod, mDetails) : forecastDataProvider.getPrecipitIN(mNumPeriod, mDetails));
            // The unit label comes from the current unit on every update, so it follows the same
            // unit as the value above.
            mPrecipitUnit.setText(PrecipitationUnits.INSTANCE.getCurrentUnit(mContext).getUnitResId());
        }
    }

    public void enable(IForecastDataProvider forecastDataProvider) {
        // The cell is clickable only when the provider has data for this period.
        mGroup.setClickable(forecastDataProvider.isPeriodExist(mNumPeriod, mDetails));
    }

}
