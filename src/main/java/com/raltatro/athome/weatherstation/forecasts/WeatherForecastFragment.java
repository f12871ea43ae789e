/*
 * Shows a scrollable panel of seven forecast blocks, each driven by a ForecastViewsUpdater, and
 * fills them from the shared ForecastDataProvider singleton. onCreateView builds the blocks,
 * registers this fragment as data listener and a connectivity receiver, starts the provider and
 * asks it for an update. onDestroyView undoes those three steps, so the two methods must stay
 * paired. Each data callback refreshes the town label and every block, and the first callback
 * fades the panel in. Tapping a block opens a detail fragment for that day through the host
 * MainActivity2.
 */
package com.raltatro.athome.weatherstation.forecasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.MainActivity2;
import com.raltatro.athome.weatherstation.R;

public class WeatherForecastFragment extends Fragment implements IForecastDataProvider.ForecastDataChangedListener, View.OnClickListener {

    private static final String TAG = "WeatherForecastFragment";

    protected static final boolean ACTIVATE_FORECASTS_DETAILS = true;
    private static final int NUM_FORECAST = 7;
    private static final String KEY_PANEL_SCROLL_POSITION = "panelScrollPosition";

    /**
     * True until the first data callback; while true, each new view starts invisible at alpha 0.
     * It is kept on the fragment, not the view, so a view rebuilt after data has arrived is shown
     * at once.
     */
    private boolean mHidden = true;

    private View mRootView;
    private ScrollView mScrollView;
    private TextView mTownView;
    private ViewGroup mScrollContent;
    /**
     * One updater per block; slot num drives the block added at that position.
     */
    private ForecastViewsUpdater[] mForecastViewsUpdaters = new ForecastViewsUpdater[NUM_FORECAST];


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View panel = inflater.inflate(R.layout.weather_forecast_panel, container, false);
        mRootView = panel;
        mScrollView = (ScrollView)panel.findViewById(R.id.scrollview);
        mTownView = (TextView)panel.findViewById(R.id.weather_town);
        mScrollContent = (ViewGroup)panel.findViewById(R.id.scrollcontent);
        if (savedInstanceState != null) {
            final int position = savedInstanceState.getInt(KEY_PANEL_SCROLL_POSITION);
            if (position > 0) {
                // Posting defers the scroll until after layout, when the content has height to
                // scroll into; a scroll applied before layout would be clamped to the top. Zero is
                // skipped because it is already the default position.
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.scrollTo(0, position);
                    }
                });
            }
        }

        for (int num=0; num < NUM_FORECAST; num++) {
            // Each block is clickable with a selector background; its bottom margin, read from
            // dimens, spaces it from the next block.
            ViewGroup forecastGroup = (ViewGroup)inflater.inflate(R.layout.weather_forecast_block, container, false);
            forecastGroup.setOnClickListener(this);
            forecastGroup.setBackgroundResource(R.drawable.forecast_details_selector);
            mScrollContent.addView(forecastGroup);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)forecastGroup.getLayoutParams();
            int bottomMargin = (int)getResources().getDimension(R.dimen.forecast_list_item_space);
            lp.bottomMargin = bottomMargin;
            // num tells the updater which forecast day it shows; onClick instead recovers the day
            // from the block's child position.
            mForecastViewsUpdaters[num] = new ForecastViewsUpdater(getActivity(), num, false, forecastGroup);
        }

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(mConnectivityReceiver, filter);

        // The listener is added before start and requestUpdate, so a result delivered in response
        // to the request is not missed.
        ForecastDataProvider.getSingleton().addDataChangedListener(this);
        ForecastDataProvider.getSingleton().start();
        ForecastDataProvider.getSingleton().requestUpdate(getActivity());

        if (mHidden) {
            hideForecast();
        }

        return panel;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mScrollView != null) {
            // The saved scroll offset is read back in onCreateView.
            outState.putInt(KEY_PANEL_SCROLL_POSITION, mScrollView.getScrollY());
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registrations in onCreateView, so each view lifetime registers once and
        // unregisters once.
        getActivity().unregisterReceiver(mConnectivityReceiver);
        ForecastDataProvider.getSingleton().stop();
        ForecastDataProvider.getSingleton().removeDataChangedListener(this);
    }


    @Override
    public void onForecastDataChanged(IForecastDataProvider forecastDataProvider) {
        // The town label and then all seven blocks are refreshed; each block gets update followed
        // by enable. Only the first call fades the panel in, over one second, because it clears
        // mHidden.
        mTownView.setText(forecastDataProvider.getAddress(getActivity()));
        for (int num=0; num < NUM_FORECAST; num++) {
            mForecastViewsUpdaters[num].update(forecastDataProvider);
            mForecastViewsUpdaters[num].enable(forecastDataProvider);
        }
        if (mHidden) {
            showForecast(true);
            mHidden = false;
        }
    }

    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a broadcast without EXTRA_NO_CONNECTIVITY, or with it false, counts as
            // connected; such a broadcast triggers a fresh forecast request.
            boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (connected) {
                ForecastDataProvider.getSingleton().requestUpdate(getActivity());
            }
        }
    };




	private void hideForecast() {
		mRootView.setAlpha(0);
	}


	private void showForecast(boolean animated) {
		if (animated) {
			mRootView.animate().setDuration(1000).alpha(1);
		} else {
			mRootView.setAlpha(1);
		}
	}


	@Override
	public void onClick(View v) {
        if (getActivity() instanceof MainActivity2) {
            MainActivity2 mainActivity = (MainActivity2)getActivity();
            // The tapped block's position among mScrollContent's children is used as the day
            // index; -1 means v is not a child, and nothing opens.
            int idx = mScrollContent.indexOfChild(v);
            if (idx > -1 && mainActivity.allowSelectForecasts()) {
                WeatherForecastDetailFragment forecastDetailFragment = new WeatherForecastDetailFragment();
                Bundle args = new Bundle();
                args.putInt(WeatherForecastDetailFragment.ARG_DAY_INDEX, idx);
                forecastDetailFragment.setArguments(args);
                // The detail fragment slides in when opened and fades out quickly when popped; the
                // back stack entry lets Back remove it.
                mainActivity.getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, 0, 0, R.anim.fast_fade_out)
                        .add(R.id.forecasts_details_container, forecastDetailFragment, WeatherForecastDetailFragment.FRAGMENT_TAG)
                        .addToBackStack(WeatherForecastDetailFragment.FRAGMENT_TAG)
                        .commit()
                ;
                mainActivity.animateBoxesToForecasts();
            }
        }
	}

}
