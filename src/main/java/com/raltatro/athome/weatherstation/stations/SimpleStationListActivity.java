/*
 * Lists the stored weather stations and opens a station's configuration on tap. When more than one
 * station exists, a long press offers a popup to choose the selected station, and the add button
 * starts the setup wizard. onCreate builds the adapter from a StationManager cursor, and onStart
 * reloads that cursor each time the screen becomes visible and refreshes the plural title. mCursor
 * is reassigned with every changeCursor call, so it always names the cursor that onDestroy closes.
 */
package com.raltatro.athome.weatherstation.stations;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.wizard.WizardActivity2;

public class SimpleStationListActivity extends ListActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener {

    private Cursor mCursor;
    private StationAdapter mAdapter;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_station_list);

        mCursor = StationManager.getInstance(this).getStations();
        // The from columns and to view ids pair up by position: station_name fills
        // R.id.station_name, station_id fills R.id.station_id, and location_name fills
        // R.id.station_location.
        mAdapter = new StationAdapter(this, R.layout.station_item, mCursor,
                new String[]{"station_name", "station_id", "location_name"},
                new int[]{R.id.station_name, R.id.station_id, R.id.station_location}, 0);

        setListAdapter(mAdapter);

        mTitle = (TextView) findViewById(R.id.station_title);

        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);

        Button button = (Button) findViewById(R.id.addButton);
        button.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mAdapter != null) {
            // Refetching here picks up stations added or changed while this screen was stopped;
            // changeCursor closes the cursor it replaces.
            mCursor = StationManager.getInstance(this).getStations();

            mAdapter.changeCursor(mCursor);

            // The title is set only here, so it reflects the count of the freshly loaded cursor.
            setTitle();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter's last cursor is closed with the screen.
        mCursor.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item at a position is its cursor moved to that row, so station_id can be
        // read straight from it.
        Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
        String stationId = cursor.getString(cursor.getColumnIndexOrThrow("station_id"));

        Intent intent = new Intent(this, StationConfigurationActivity.class);
        intent.putExtra(StationConfigurationPreferenceFragment.EXTRA_STATION_ID, stationId);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
        final String stationId = cursor.getString(cursor.getColumnIndexOrThrow("station_id"));
        // getCount is the row total of the whole cursor; with a single station, no menu appears
        // and the long press is not consumed.
        boolean multiStationMode = cursor.getCount() > 1;

        if (multiStationMode) {
            //only if more than one station exists
            PopupMenu menu = new PopupMenu(SimpleStationListActivity.this, view);
            menu.inflate(R.menu.station_item_menu);
            final Context context = this;
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.station_select:
                            boolean result = StationManager.getInstance(context).setSelectedStation(stationId);
                            if (result) {
                                // After a successful selection the list is queried again so
                                // bindView redraws the marker on the new row; if
                                // setSelectedStation returns false, the list stays as it is.
                                mCursor = StationManager.getInstance(context).getStations();
                                mAdapter.changeCursor(mCursor);
                            }
                            break;
                    }
                    // The menu click is reported as handled for any item, including ids the switch
                    // ignores.
                    return true;
                }
            });
            menu.show();
        }

        return multiStationMode;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addButton:
                Intent intent = new Intent(this, WizardActivity2.class);
                // The extra tells the wizard to skip its welcome screen when it is opened from
                // here.
                intent.putExtra(WizardActivity2.EXTRA_SKIP_WELCOME_SCREEN, true);
                startActivity(intent);
                break;
        }
    }

    private void setTitle() {
        if (mTitle != null && mCursor != null) {
            // getQuantityString picks the plural form from the count using the current locale's
            // rules, for example the singular form for 1 and the plural form for 3.
            String title = getResources().getQuantityString(R.plurals.menu_your_stations, mCursor.getCount());
            mTitle.setText(title);
        }
    }

    /**
     * Inflates each row from the layout it was given. On top of SimpleCursorAdapter's column
     * mapping, it shows a marker on the row whose station_id equals StationManager's selected
     * station.
     */
    public class StationAdapter extends SimpleCursorAdapter {

        private int layout;

        public StationAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            this.layout = layout;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(layout, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            // Looked up on every row bind; since the comparison is id.equals(selectedId), a null
            // selected id marks no row.
            String selectedId = StationManager.getInstance(context).getSelectedStation();
            String id = cursor.getString(cursor.getColumnIndex("station_id"));
            boolean selected = id.equals(selectedId);
            boolean multiStationMode = cursor.getCount() > 1;

            TextView stationSelected = (TextView) view.findViewById(R.id.station_selected);
            // The marker shows only when there are at least two stations and this row is selected;
            // with one station it stays GONE even if that station is selected.
            stationSelected.setVisibility(multiStationMode && selected ? View.VISIBLE : View.GONE);
        }
    }
}
