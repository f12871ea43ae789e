/*
 * Hosts the alert editing page and the notifications page in a ViewPager with a tab strip, and
 * lets the user switch stations from an action bar drop-down when more than one station exists.
 * StationSpinnerAdapter reads the stations once from StationManager, and choosing an entry sets
 * that station as selected in StationManager. With a single station, the action bar title shows
 * its name instead. AlertsSlidePagerAdapter builds each page by reflection from fragment_classes
 * and titles it from title_ids. An intent flagged as launched from a GCM notification opens
 * directly on the notifications page.
 */
package com.raltatro.athome.weatherstation.alerts;

import android.app.ActionBar;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.MainActivity2;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.stations.StationManager;

import java.util.ArrayList;
import java.util.List;

public class AlertsSlidePagerActivity extends FragmentActivity {

    private static final String TAG = "AlertsSlidePagerActivity";

    private StationSpinnerAdapter mStationAdapter;
    private AlertsSlidePagerAdapter mPagerAdapter;
    private ViewPager mViewPager;

    /**
     * Parallel arrays: index n gives both the fragment class built for page n and its tab title,
     * so both must keep the same length and order.
     */
    private final Class<?> [] fragment_classes = { AlertsEditingFragment.class, AlertsNotificationsFragment.class };
    private final int [] title_ids =             { R.string.alerts_page,        R.string.notifications_page       };

    /**
     * Station drop-down for the action bar, filled once at construction from StationManager's
     * station cursor; item positions are list indices and double as item ids.
     */
    class StationSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

        public StationSpinnerAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mStations = new ArrayList<Item>();

            // Rows are read in cursor order as id and name pairs, and the cursor is closed here,
            // so the list is a snapshot taken when the activity is created.
            Cursor c = StationManager.getInstance(AlertsSlidePagerActivity.this).getStations();
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    String name = c.getString(c
                            .getColumnIndexOrThrow("station_name"));
                    String id = c.getString(c
                            .getColumnIndexOrThrow("station_id"));
                    mStations.add(new Item(id, name));
                }
            }
            c.close();
        }

        /**
         * Returns the index of the station with this id, or 0 when none matches, so an unknown id
         * selects the first entry.
         */
        public int getPositionForStation(String id) {
            for (int n = 0; n < mStations.size(); n++) {
                if (mStations.get(n).mId.equals(id)) {
                    return n;
                }
            }
            return 0;
        }

        private class Item {
            public Item(String id, String name) {
                mId = id;
                mName = name;
            }

            private final String mId;
            private final String mName;
        }

        private final Context mContext;
        private final LayoutInflater mInflater;
        private final List<Item> mStations;

        @Override
        public int getCount() {
            return mStations.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions at or past the end give null instead of throwing.
            return getCount() > 0 && position < getCount() ? mStations.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The TextView is kept as the view's tag on first inflation, so a recycled view skips
            // both findViewById and the style setup.
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
                TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
                tv.setTextAppearance(mContext, R.style.StationAlertName);
                convertView.setTag(tv);
            }
            TextView tv = (TextView)convertView.getTag();
            tv.setText(mStations.get(position).mName);
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Rows of the open drop-down use the same view and style as the closed spinner.
            return getView(position, convertView, parent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final StationManager stationManager = StationManager.getInstance(this);

        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.top_background_color));
        // With two or more stations the title gives way to a station drop-down; with one or none,
        // the selected station's name becomes the title.
        if (stationManager.getStationCount() > 1) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            mStationAdapter = new StationSpinnerAdapter(this);
            actionBar.setListNavigationCallbacks(mStationAdapter, new ActionBar.OnNavigationListener() {
                @Override
                public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                    // Choosing an entry makes that station the selected one in StationManager.
                    StationSpinnerAdapter.Item item = (StationSpinnerAdapter.Item) mStationAdapter.getItem(itemPosition);
                    stationManager.setSelectedStation(item.mId);
                    return true;
                }
            });
            // Opens the drop-down on the currently selected station, or on the first entry when
            // that station is not in the list.
            actionBar.setSelectedNavigationItem(mStationAdapter.getPositionForStation(stationManager.getSelectedStation()));
        } else {
            // The action bar of Android 5 and later (a Toolbar) has no home view to pad.
            ImageView home = (ImageView) findViewById(android.R.id.home);
            if (home != null) home.setPadding(  0, 0, 10, 0 );
            actionBar.setTitle(stationManager.getSelectedStationName());
        }

        setContentView(R.layout.activity_alerts_and_notifs);

        mViewPager = (ViewPager) findViewById(R.id.alerts_and_notifs_pager);

        mPagerAdapter = new AlertsSlidePagerAdapter(getSupportFragmentManager());

        mViewPager.setAdapter(mPagerAdapter);

        final boolean launchedFromGcmNotification = getIntent().getBooleanExtra(MainActivity2.EXTRA_LAUNCHED_FROM_GCM_NOTIFICATION, false);
        if (launchedFromGcmNotification) {
            // The notifications page's position is found by scanning title_ids up to its title;
            // with the arrays as declared the scan stops at index 1.
            int position = 0;
            for (int i : title_ids)
                if (i != R.string.notifications_page) position ++;
                else break;
            mViewPager.setCurrentItem(position);
        }

        PagerTabStrip tabStrip = (PagerTabStrip) findViewById(R.id.alerts_and_notifs_tab_strip);
        tabStrip.setTabIndicatorColor(Color.WHITE);
        tabStrip.setDrawFullUnderline(true);
        tabStrip.setTextSpacing(4);
    }

    private class AlertsSlidePagerAdapter extends FragmentStatePagerAdapter {
        public AlertsSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Fragment> fragment_class = (Class<? extends Fragment>) fragment_classes[position];
                // Each page comes from its class's public no-argument constructor; if that call
                // fails, the stack trace is printed and null is returned for the page.
                fragment = fragment_class.getConstructor((Class<?>[])null).newInstance((Object[])null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // One page per entry in fragment_classes.
            return fragment_classes.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(title_ids[position]);
        }
    }
}
