/*
 * Shows the alert notifications stored for the selected station as a list, with a menu action that
 * clears them after confirmation. onCreate queries AlertManager for a cursor of the station's
 * alerts, binds it through AlertAdapter, and registers two listeners. A change to the default
 * shared preferences reloads the station, its alert types and the cursor. A change to the alert
 * table posts a message to mHandler, which requeries only for the station on screen.
 * AlertClearDialog reaches back into this fragment as its target, and onDestroy marks the
 * station's alerts read, unregisters both listeners and closes the cursor.
 */
package com.raltatro.athome.weatherstation.alerts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.stations.StationManager;
import com.raltatro.athome.weatherstation.stations.client.obj.Alert;

import java.util.Map;

public class AlertsNotificationsFragment extends ListFragment {
    private static final boolean DEBUG_STATION_ALERTS = false;

    private static final String TAG = "AlertsNotificationsFragment";

    private Context mContext;
    private SharedPreferences mPrefs;

    /**
     * Station whose alerts are listed; read in onCreate, refreshed by the preference listener, and
     * compared with the station id carried by table-change messages.
     */
    private String mSelectedStationId;
    private AlertAdapter mAdapter;
    private AlertManager mManager;
    private AlertManager.AlertTableListener mAlertTableListener;
    /**
     * Cursor currently bound to the adapter; updateAlertList replaces it, and changeCursor closes
     * the one it replaces, so only the latest one is closed in onDestroy.
     */
    private Cursor mCursor;

    /**
     * Fires on any key of the default preferences: it re-reads the selected station, reloads the
     * alert types that bindView uses for icons, units and legends, and requeries the list.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs,
                String key) {
            mSelectedStationId = StationManager.getInstance(mContext).getSelectedStation();
            mAdapter.mAlertTypes = mManager.getAlertTypes(mSelectedStationId);
            updateAlertList();
        }
    };

    /**
     * Message code for mHandler; the table-change listener sends it with the changed station id as
     * the message object.
     */
    private static final int UPDATE_ALERTS_LIST = 974;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mSelectedStationId = StationManager.getInstance(mContext).getSelectedStation();

        mManager = AlertManager.getInstance(mContext);
        mCursor = mManager.getAlertsByStation(getStationId());
        mPrefs = PreferenceManager.getDefaultSharedPreferences(StationManager.getInstance(mContext).getContext());
        mPrefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

        // The from and to arrays pair up by index for SimpleCursorAdapter's default binding;
        // bindView then overwrites the name, last value and time stamp texts with formatted ones.
        mAdapter = new AlertAdapter(
                mContext,
                getStationId(),
                R.layout.alert_item,
                mCursor,
                new String[] {
                    "alert_name",
                    "alert_id",
                    "last_val",
                    "last_val_time_stamp",
                },
                new int[] {
                    R.id.alert_name,
                    R.id.alert_id,
                    R.id.alert_last_val,
                    R.id.alert_last_val_time_stamp
                },
                0);
        setListAdapter(mAdapter);

        // The listener only posts a message carrying the changed station id; the requery and
        // cursor swap happen in mHandler on the thread that created the fragment.
        mAlertTableListener = new AlertManager.AlertTableListener() {
            @Override
            public void onAlertTableChanged(String stationId) {
                mHandler.sendMessage(mHandler.obtainMessage(UPDATE_ALERTS_LIST, stationId));
            }
        };

        mManager.registerListener(mAlertTableListener);

        // Needed so the framework calls onCreateOptionsMenu and routes item clicks to
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_simple_alert_list, container, false);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mManager.setAlertHasBeenRead(getStationId());
        mManager.unregisterListener(mAlertTableListener);
        mPrefs.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        mCursor.close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The string resource id doubles as the item id, which onOptionsItemSelected switches on.
        menu.add(0, R.string.menu_clear_alert, 0, R.string.menu_clear_alert).setIcon(R.drawable.ic_menu_trash)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
        case R.string.menu_add_alert:
            addAlertToAlertManager();
            break;
        case R.string.menu_clear_alert:
            // The confirmation dialog is shown only when the current station has at least one
            // alert in the list.
            if (mCursor.getCount() > 0) {
                AlertClearDialog fragment = new AlertClearDialog();
                // Setting this fragment as target lets the dialog find it through
                // getTargetFragment and call mManager and updateAlertList on it.
                fragment.setTargetFragment(this, 0);
                fragment.show(getActivity().getSupportFragmentManager(), AlertClearDialog.class.getName());
            }
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private String getStationId() {
        return mSelectedStationId;
    }

    /**
     * Requeries the alerts of the current station and hands the new cursor to the adapter, which
     * redraws the list.
     */
    private void updateAlertList() {
        mCursor = mManager.getAlertsByStation(getStationId());
        mAdapter.changeCursor(mCursor);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case UPDATE_ALERTS_LIST:
                // Messages for another station are ignored, as are any arriving after the fragment
                // is detached; e.g. a change for station B while A is shown leaves the list
                // untouched.
                if (isAdded() && msg.obj.toString().equals(getStationId())) {
                    updateAlertList();
                }
                break;
            }
        }
    };

    /**
     * Adds a fixed alert to the selected station; both the station id and the fixed alert id must
     * pass validation, otherwise it logs and returns without adding anything.
     */
    private void addAlertToAlertManager() {
        // add an alert
        String stationId = StationManager.getInstance(mContext).getSelectedStation();
        if (!StationManager.isStationIdValid(stationId)) {
            Log.e(TAG, "addAlertToAlertManager invalid station id! " + stationId);
            return;
        }

        if (!AlertManager.isAlertIdValid("53bfe104c5d8b97864b929c2")) {
            Log.e(TAG, "addAlertToAlertManager invalid alert id! 53bfe104c5d8b97864b929c2");
            return;

        }

        Alert alert = new Alert();
        alert.setId("53bfe104c5d8b97864b929c2");
        alert.setName("Manual");
        alert.setField(AlertManager.FIELD_INDOOR_TEMPERATURE);
        alert.setType("equal");
        alert.setMin(0L);
        alert.setMax(0L);
        alert.setEqual(0L);
        // Records a value of 22.0 with the current time in seconds, the unit bindView expects when
        // it multiplies the stored time stamp by 1000.
        mManager.addAlert(stationId, 22.0, System.currentTimeMillis()/1000, alert);
    }

    /**
     * Confirms before clearing the station's alerts; on OK it clears them through the target's
     * manager and requeries the list. If the target is not an AlertsNotificationsFragment, no
     * dialog is built and null is returned.
     */
    public static class AlertClearDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = null;
            if (getTargetFragment() instanceof AlertsNotificationsFragment) {
                final AlertsNotificationsFragment parentFragment = (AlertsNotificationsFragment) getTargetFragment();
                dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.menu_clear_alert)
                    .setMessage(R.string.alert_clear_confirmation)
                    .setPositiveButton(android.R.string.ok,
                                       new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog, int whichButton) {
                                               parentFragment.mManager.clearAlertsByStation(parentFragment.getStationId());
                                               parentFragment.updateAlertList();
                                           }
                                       }
                       )
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            }
            return dialog;
        }
    }

    /**
     * Lets SimpleCursorAdapter fill the mapped columns, then restyles each row from the alert
     * description looked up by the row's sensor type.
     */
    public class AlertAdapter extends SimpleCursorAdapter {

        private final int mLayout;
        /**
         * Maps a sensor type to its description, which supplies icon, unit conversion, unit and
         * legend; replaced by the preference listener when the station changes.
         */
        Map<String, AlertDescription> mAlertTypes;
        Resources mRes;

        public AlertAdapter(Context context,
                            String stationId,
                            int layout,
                            Cursor c,
                            String[] from,
                            int[] to,
                            int flags) {
            super(context, layout, c, from, to, flags);
            mLayout = layout;
            // Alert types are loaded for the station passed in, and again by the preference
            // listener when the selected station changes.
            mAlertTypes = AlertManager.getInstance(context).getAlertTypes(stationId);
            mRes = getResources();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(mLayout, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            // Only the value 1 gets the lighter background; 0 or any other value gets the general
            // background.
            int hasBeenRead = cursor.getInt(cursor.getColumnIndex("has_been_read"));
            view.setBackgroundResource(hasBeenRead == 1 ? R.color.background_general_light
                                                        : R.color.background_general);

            // Stored stamps are in seconds and DateUtils takes milliseconds; e.g. 1400000000
            // becomes 1400000000000.
            long time = cursor.getLong(cursor.getColumnIndex("last_val_time_stamp")) * 1000;

            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL;
            String dateString = DateUtils.formatDateTime(context, time, flags);
            TextView timeStamp = (TextView) view.findViewById(R.id.alert_last_val_time_stamp);
            if (timeStamp != null) {
                timeStamp.setText(dateString);
            }

            String type = cursor.getString(cursor.getColumnIndex("sensor_type"));
            // When the sensor type has no description, the icon is not set and the name and last
            // value keep the raw column text from the default binding.
            AlertDescription field = mAlertTypes.get(type);

            ImageView alertSymb = (ImageView) view.findViewById(R.id.alert_icon);
            if (alertSymb != null && field != null) {
                alertSymb.setImageDrawable(field.getSymbol());
            }

            TextView alertDesc = (TextView) view.findViewById(R.id.alert_name);
            if (alertDesc != null && field != null) {

                String triggerType = cursor.getString(cursor.getColumnIndex("trigger_type"));
                // Thresholds are converted to the display unit first and then cut to whole numbers
                // by longValue, so the description shows converted integers.
                long min = field.transformUnit(cursor.getLong(cursor.getColumnIndex("min_val")), context).longValue();
                long max = field.transformUnit(cursor.getLong(cursor.getColumnIndex("max_val")), context).longValue();
                long equal = field.transformUnit(cursor.getLong(cursor.getColumnIndex("eq_val")), context).longValue();
                alertDesc.setText(AlertsEditingFragment.getAlertDescription(context, mRes, field, triggerType, min, max, equal));
            }

            TextView lastVal = (TextView) view.findViewById(R.id.alert_last_val);
            if (lastVal != null && field != null) {
                long val = field.transformUnit(cursor.getLong(cursor.getColumnIndex("last_val")), context).longValue();
                // Formats legend, value and unit with no space before the unit; e.g. legend "T",
                // value 22 and unit "C" give "T 22C".
                lastVal.setText(String.format("%s %d%s", field.getLegend(), val, field.getUnit(context)));
            }
        }
    }
}
