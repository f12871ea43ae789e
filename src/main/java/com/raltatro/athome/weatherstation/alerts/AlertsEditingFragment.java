/*
 * Shows the alerts of the selected weather station as a list and lets the user create, edit,
 * toggle and delete them. A refresh posts the shared RefreshRunnable on mHandler, which lists
 * alerts on a background thread. The result comes back as an UPDATE_ALERTS_LIST message; the
 * handler stores it in mAlertList, rebuilds the adapter and schedules the next refresh after five
 * minutes. The edit and remove dialogs, and the row toggles, start background threads that call
 * MlAPIUtils and then refresh. Values are converted with transformValue when loaded and with
 * untransformValue before being sent.
 */
package com.raltatro.athome.weatherstation.alerts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.raltatro.athome.weatherstation.BaseApplication;
import com.raltatro.athome.weatherstation.PlacePreferences;
import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.stations.StationManager;
import com.raltatro.athome.weatherstation.stations.client.AlreadyExistsException;
import com.raltatro.athome.weatherstation.stations.client.MlAPIUtils;
import com.raltatro.athome.weatherstation.stations.client.obj.Alert;
import com.raltatro.athome.weatherstation.utils.OnOffCheckBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * mAlertList and the adapter rows share positions, so a list position from a click or toggle
 * indexes mAlertList directly.
 */
public class AlertsEditingFragment extends ListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final String TAG = "AlertsEditingFragment";
	private static final boolean DBG = false;

	private Context mContext;

	private static final String KEY_ALERT_NAME = "alert_name";
	private static final String KEY_ALERT_DESC = "alert_desc";
	private static final String KEY_ALERT_TOGGLE = "alert_toggle";

	/**
	 * Field spinner position set while prefilling the edit dialog; the field listener skips one
	 * callback for it and then resets it to -1.
	 */
	private int mLastManuallyFieldSelection = -1;

	private static final String TYPE_EQUAL = "equal";
	private static final String TYPE_MIN = "min";
	private static final String TYPE_MAX = "max";
	private static final String TYPE_RANGE = "range";

	private String mStationId;
	private static final int CONDITION_EQUAL_TO = 0;
	private static final int CONDITION_LOWER_THAN = 1;
	private static final int CONDITION_HIGHER_THAN = 2;
	private static final int CONDITION_OUT_OF_RANGE = 3;

	// comparator spinner position -> condition
	private static SparseIntArray alertCondition = new SparseIntArray();
	static {
		// Keys are comparator spinner positions, so the spinner order differs from the condition
		// codes: position 0 is CONDITION_HIGHER_THAN (2) and position 3 is CONDITION_EQUAL_TO (0).
		alertCondition.put(0, CONDITION_HIGHER_THAN);
		alertCondition.put(1, CONDITION_LOWER_THAN);
		alertCondition.put(2, CONDITION_OUT_OF_RANGE);
		alertCondition.put(3, CONDITION_EQUAL_TO);
	}

	/**
	 * Condition code to the alert type string stored on an Alert; CONDITION_OUT_OF_RANGE (3) gives
	 * "range".
	 */
	private static SparseArray<String> levelConditionList = new SparseArray<String>();
	static {
		levelConditionList.put(CONDITION_EQUAL_TO, TYPE_EQUAL);
		levelConditionList.put(CONDITION_LOWER_THAN, TYPE_MIN);
		levelConditionList.put(CONDITION_HIGHER_THAN, TYPE_MAX);
		levelConditionList.put(CONDITION_OUT_OF_RANGE, TYPE_RANGE);
	}

	/**
	 * Alert type string to the string resource for its condition phrase in getAlertDescription;
	 * "range" gives R.string.field_is_out.
	 */
	private static Map<String, Integer> typeCondition = new HashMap<String, Integer>();

	static {
		typeCondition.put(TYPE_EQUAL, R.string.field_is_equal);
		typeCondition.put(TYPE_MIN, R.string.field_is_lower);
		typeCondition.put(TYPE_MAX, R.string.field_is_higher);
		typeCondition.put(TYPE_RANGE, R.string.field_is_out);
	}

	/**
	 * Alerts of mStationId as returned by the last successful load, with their values already
	 * passed through transformValue; replaced only on the handler thread.
	 */
	private List<Alert> mAlertList;
	private AlertManager mManager;

	private View mLoadingView;
	private View mEmptyView;
	private View mListView;

	/**
	 * Refreshes only when the changed alert table belongs to the station currently shown.
	 */
	private AlertManager.AlertTableListener mAlertTableListener;

	private static final int ALERT_EMPTY = 0;
	private static final int ALERT_LOADING = 1;
	private static final int ALERT_LOADED = 2;

	private static final int UPDATE_ALERTS_LIST = 974;
	/**
	 * Five minutes in milliseconds; also used for every nonzero delay given to refreshAlerts.
	 */
	private static final long UPDATE_ALERTS_TIMEOUT = 5 * 60 * 1000;

	private SharedPreferences mPrefs;

	/**
	 * Seekbar setup for one field spinner position: progress runs from 0 to mMaxVal - mMinVal and
	 * maps to the value progress + mMinVal, snapped down to a multiple of mStepVal.
	 */
	private static class fieldLevel {
		int mDefVal;
		int mMinVal;
		int mMaxVal;
		int mStepVal;
		String mUnit;

		public fieldLevel(int defVal, int minVal, int maxVal, int stepVal, int unitResId) {
			mDefVal = defVal;
			mMinVal = minVal;
			mMaxVal = maxVal;
			mStepVal = stepVal;
			// The unit text is read from the application context once, when the static table below
			// is built.
			mUnit = BaseApplication.getAppContext().getResources().getString(unitResId);
		}
	}

	/**
	 * Keyed by field spinner position. For pressure (position 2) the bar max is 1100 - 900 = 200
	 * and the default progress is 1015 - 900 = 115.
	 */
	private static SparseArray<fieldLevel> fieldLevelList = new SparseArray<fieldLevel>();
	static {
		fieldLevelList.put(0, new fieldLevel(20, -50, 50, 1, R.string.unit_temperature));
		fieldLevelList.put(1, new fieldLevel(70, 0, 100, 5, R.string.unit_humidity));
		fieldLevelList.put(2, new fieldLevel(1015, 900, 1100, 5, R.string.unit_pressure));
		fieldLevelList.put(3, new fieldLevel(800, 0, 3000, 10, R.string.unit_air_quality));
		fieldLevelList.put(4, new fieldLevel(80, 0, 200, 5, R.string.unit_sound_level));
		fieldLevelList.put(5, new fieldLevel(20, -50, 70, 1, R.string.unit_temperature));
		fieldLevelList.put(6, new fieldLevel(70, 0, 100, 5, R.string.unit_humidity));
		fieldLevelList.put(7, new fieldLevel(20, -50, 70, 1, R.string.unit_temperature));
		fieldLevelList.put(8, new fieldLevel(70, 0, 100, 5, R.string.unit_humidity));
	}


	/**
	 * Any change in the default preferences re-reads the selected station and reloads, so
	 * switching station replaces the list.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			mStationId = StationManager.getInstance(mContext).getSelectedStation();
			setLoadingState(ALERT_LOADING);
			refreshAlerts(AlertsEditingFragment.this, 0);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getActivity();
		mManager = AlertManager.getInstance(mContext);
		mStationId = StationManager.getInstance(mContext).getSelectedStation();
		mAlertList = new ArrayList<Alert>();

		// Posts a load before any view exists; the result is shown only once the handler finds the
		// fragment added.
		refreshAlerts(this, 0);

		setHasOptionsMenu(true);

		// Registered here and unregistered in onDestroy, so the listener lives as long as the
		// fragment.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(StationManager.getInstance(mContext).getContext());
		mPrefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

		mAlertTableListener = new AlertManager.AlertTableListener() {
			@Override
			public void onAlertTableChanged(String stationId) {
				// force refresh
				if (stationId.equals(mStationId)) {
					refreshAlerts(AlertsEditingFragment.this, 0);
				}
			}
		};

		mManager.registerListener(mAlertTableListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.station_alerts_list, container, false);

		mLoadingView = v.findViewById(R.id.loading_view);
		mEmptyView = v.findViewById(R.id.empty_view);
		mListView = v.findViewById(android.R.id.list);

		// Views start in the loading state until the first UPDATE_ALERTS_LIST message decides
		// between list and empty view.
		setLoadingState(ALERT_LOADING);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ListView lv = getListView();
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mPrefs.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
		mManager.unregisterListener(mAlertTableListener);
		// The runnable is static and shared, so removing it here also stops the periodic refresh
		// this fragment scheduled.
		mHandler.removeCallbacks(sRefreshRunnable);
	}

	/**
	 * Created on the thread that builds the fragment, so messages and posted runnables run there
	 * even when sent from the worker threads below.
	 */
	private Handler mHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_ALERTS_LIST:
				// A null obj means the list request failed; the previous list is kept and shown
				// again.
				if (msg.obj != null) {
					mAlertList = (List<Alert>) msg.obj;
				}
				// When detached, nothing is drawn and no further refresh is scheduled, which ends
				// the periodic cycle.
				if (isAdded()) {
					updateAlertsList();
					refreshAlerts(AlertsEditingFragment.this, UPDATE_ALERTS_TIMEOUT);
				}
				break;
			}
		}
	};

	/**
	 * Builds one row map per alert, using the toggle, name and description keys bound to the row
	 * views through from and to.
	 */
	private void updateAlertsList() {
		/** Fill in this list with alerts which will then be displayed **/
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		String[] from = new String[] {KEY_ALERT_TOGGLE, KEY_ALERT_NAME, KEY_ALERT_DESC};
		int[] to = new int[] {R.id.alert_toggle, R.id.alert_name, R.id.alert_description};

		Resources res = getResources();

		Map<String, AlertDescription> alertTypes = AlertManager.getInstance(mContext).getAlertTypes(mStationId);

		// An Iterator is used so that alerts whose field has no description for this station can
		// be removed from mAlertList itself, keeping list positions equal to adapter positions.
		Iterator<Alert> iter = mAlertList.iterator();
		while (iter.hasNext()) {
			Alert alert = iter.next();

			AlertDescription field = alertTypes.get(alert.getField());

			if (field == null) {
				iter.remove();
				continue;
			}

			// The stored values are converted for display with the field's transformUnit before
			// being put into the description text.
			long min = field.transformUnit(alert.getMin(), mContext).longValue();
			long max = field.transformUnit(alert.getMax(), mContext).longValue();
			long equal = field.transformUnit(alert.getEqual(), mContext).longValue();

			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(KEY_ALERT_TOGGLE, alert.isEnabled());
			map.put(KEY_ALERT_NAME, alert.getName());
			map.put(KEY_ALERT_DESC, getAlertDescription(mContext, res, field, alert.getType(), min, max, equal));
			list.add(map);
		}

		AlertListAdapter adapter = new AlertListAdapter(mContext, list, R.layout.station_alert_item, from, to);
		setListAdapter(adapter);

		// An empty result, including one where every alert was dropped above, shows the empty
		// view.
		setLoadingState(list.size() > 0 ? ALERT_LOADED : ALERT_EMPTY);
	}

	/**
	 * Joins the field legend, the condition phrase and the value with its unit. For "min" with min
	 * 10 and unit "°C" it appends " 10°C"; for "range" the min and max, each with the unit, fill
	 * R.string.field_range_x_to_y.
	 */
	public static String getAlertDescription(Context context, Resources res, AlertDescription field, String type, long min, long max, long equal) {
		String desc = field.getLegend();
		desc += " " + res.getString(typeCondition.get(type));

		String unit = field.getUnit(context);

		/** Manage the 4 Alerts types **/
		if (type.equals(TYPE_EQUAL)) {
			desc += " " + equal + unit;
		} else if (type.equals(TYPE_MIN)) {
			desc += " " + min + unit;
		} else if (type.equals(TYPE_MAX)) {
			desc += " " + max + unit;
		} else if (type.equals(TYPE_RANGE)) {
			desc += " " + res.getString(R.string.field_range_x_to_y, min + unit, max + unit);
		}

		return desc;
	}

	/**
	 * Fades between the loading, list and empty views; the empty view is hidden at once rather
	 * than faded when loading or loaded.
	 */
	protected void setLoadingState(int state) {
		switch (state) {
		case ALERT_EMPTY:
			mLoadingView.animate().alpha(0);
			mListView.animate().alpha(0);
			mEmptyView.animate().alpha(1);
			break;
		case ALERT_LOADING:
			mLoadingView.animate().alpha(1);
			mListView.animate().alpha(0);
			mEmptyView.setAlpha(0);
			break;
		case ALERT_LOADED:
			mLoadingView.animate().alpha(0);
			mListView.animate().alpha(1);
			mEmptyView.setAlpha(0);
			break;
		}
	}

	/**
	 * Dialog for both editing and creating: an "alertPos" argument selects the row to edit, and no
	 * arguments (as from the add menu item) means a new alert.
	 */
	public static class AlertEditDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog alertDialog = null;

			// Without an AlertsEditingFragment target the dialog returns null and shows nothing.
			if (!(getTargetFragment() instanceof AlertsEditingFragment)) {
				return alertDialog;
			}

			final AlertsEditingFragment parentFragment = (AlertsEditingFragment) getTargetFragment();

			int alertPos = -1;
			final Bundle args = getArguments();
			if (args != null) {
				alertPos = args.getInt("alertPos");
			}
			// -1 marks a new alert, and the code below branches on it for prefilling and for the
			// OK action.
			final int pos = alertPos;
			// Kept from the opening, since a refresh may replace the list while the dialog is open.
			final Alert editedAlert = pos != -1 ? parentFragment.mAlertList.get(pos) : null;

			View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_alert, null);

			final EditText alertName = (EditText) view.findViewById(R.id.input_alert_name);
			final Spinner fieldSpinner = (Spinner) view.findViewById(R.id.field_spinner);
			final Spinner comparatorSpinner = (Spinner) view.findViewById(R.id.comparator_spinner);
			final TextView level1 = (TextView) view.findViewById(R.id.level1_text);
			final SeekBar seekbar1 = (SeekBar) view.findViewById(R.id.level1_seekBar);
			final TextView level2 = (TextView) view.findViewById(R.id.level2_text);
			final SeekBar seekbar2 = (SeekBar) view.findViewById(R.id.level2_seekBar);

			// Extract the list of alert types of the current station
			final Map<String, AlertDescription> alertDescs = AlertManager.getInstance(getActivity()).getAlertTypes(parentFragment.mStationId);
			List<String> typeNames = new ArrayList<String>(alertDescs.size());
			for (AlertDescription typeDescription : alertDescs.values()) {
				typeNames.add(typeDescription.getLegend());
			}

			final SparseArray<String> alertTypes = AlertManager.getInstance(getActivity()).getAlertTypesSparseArray(parentFragment.mStationId);
			ArrayAdapter<String> fieldAdapter = new ArrayAdapter<String>(getActivity(), R.layout.alert_spinner_item, typeNames);
			fieldAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			fieldSpinner.setAdapter(fieldAdapter);
			// Choosing a field resets both labels and bars to that field's default from
			// fieldLevelList.
			fieldSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					// Swallows the one callback caused by the prefill selection so it does not
					// overwrite the alert's stored levels with defaults.
					if (pos == parentFragment.mLastManuallyFieldSelection) {
						parentFragment.mLastManuallyFieldSelection = -1;
						return;
					}

					fieldLevel level = fieldLevelList.get(pos);
					String strLevel = String.valueOf(level.mDefVal);

					AlertDescription alertDesc = alertDescs.get(alertTypes.get(pos));
					if (alertDesc != null) {
						// The label shows the default after transformUnit and the description's
						// unit, or the raw default with the table unit when the field has no
						// description.
						strLevel = String.valueOf(alertDesc.transformUnit(Integer.valueOf(level.mDefVal), parentFragment.mContext).longValue());
						strLevel += alertDesc.getUnit(parentFragment.mContext);
					} else {
						strLevel += level.mUnit;
					}

					level1.setText(strLevel);
					// Humidity at position 1: max 100 - 0 = 100 and progress 70 - 0 = 70.
					seekbar1.setMax(level.mMaxVal - level.mMinVal);
					seekbar1.incrementProgressBy(level.mStepVal);
					seekbar1.setProgress(level.mDefVal - level.mMinVal);

					level2.setText(strLevel);
					seekbar2.setMax(level.mMaxVal - level.mMinVal);
					seekbar2.incrementProgressBy(level.mStepVal);
					seekbar2.setProgress(level.mDefVal - level.mMinVal);
				}

				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			ArrayAdapter<CharSequence> comparatorAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.field_value_comparator, R.layout.alert_spinner_item);
			comparatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			comparatorSpinner.setAdapter(comparatorAdapter);
			// Only the out-of-range comparator shows the second level, which holds the max bound.
			comparatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					boolean displaySecondValue = (alertCondition.get(pos) == CONDITION_OUT_OF_RANGE);
					seekbar2.setVisibility(displaySecondValue ? View.VISIBLE : View.GONE);
					level2.setVisibility(displaySecondValue ? View.VISIBLE : View.GONE);
				}

				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			// Prefill for editing: name, field, comparator and one or two levels from the chosen
			// alert.
			if (pos != -1) {
				Alert alert = parentFragment.mAlertList.get(alertPos);
				alertName.setText(alert.getName());
				int valueDefPos = 0;
				// Finds the index whose value equals the alert's field; if none matches, index 0
				// is used.
				for (int i = 0; i < alertTypes.size(); i++) {
					if (alert.getField().equals(alertTypes.valueAt(i))) {
						valueDefPos = i;
						break;
					}
				}

				// keyAt turns that index into the spinner position, and the same value is stored
				// as the marker read by the field listener.
				fieldSpinner.setSelection(parentFragment.mLastManuallyFieldSelection = alertTypes.keyAt(valueDefPos));

				// The level table entry follows the spinner position just selected.
				fieldLevel level = fieldLevelList.get(fieldSpinner.getSelectedItemPosition());
				valueDefPos = 0;
				for (int i = 0; i < levelConditionList.size(); i++) {
					if (alert.getType().equals(levelConditionList.valueAt(i))) {
						valueDefPos = i;
						break;
					}
				}

				// Type to condition code: "min" gives index 1 with key CONDITION_LOWER_THAN (1).
				final int index = levelConditionList.keyAt(valueDefPos);
				// Condition code back to comparator position: CONDITION_LOWER_THAN (1) is the
				// value at position 1, while CONDITION_HIGHER_THAN (2) is at position 0.
				comparatorSpinner.setSelection(alertCondition.keyAt(alertCondition.indexOfValue(index)));

				// These are the stored values, already passed through transformValue when loaded;
				// the bars use them directly and only the labels go through transformUnit.
				long levelEqual = alert.getEqual();
				long levelMin = alert.getMin();
				long levelMax = alert.getMax();

				String strLevelEqual = String.valueOf(levelEqual);
				String strLevelMin = String.valueOf(levelMin);
				String strLevelMax = String.valueOf(levelMax);

				AlertDescription alertDesc = alertDescs.get(alert.getField());
				if (alertDesc != null) {
					String strUnit = alertDesc.getUnit(parentFragment.mContext);
					strLevelEqual = String.valueOf(alertDesc.transformUnit(Long.valueOf(levelEqual), parentFragment.mContext).longValue()) + strUnit;
					strLevelMin = String.valueOf(alertDesc.transformUnit(Long.valueOf(levelMin), parentFragment.mContext).longValue()) + strUnit;
					strLevelMax = String.valueOf(alertDesc.transformUnit(Long.valueOf(levelMax), parentFragment.mContext).longValue()) + strUnit;
				} else {
					strLevelEqual += level.mUnit;
					strLevelMin += level.mUnit;
					strLevelMax += level.mUnit;
				}

				// Only the bounds used by the alert's condition are shown: equal, min or max on
				// the first bar, or min on the first and max on the second for a range.
				switch (index) {
				case CONDITION_EQUAL_TO:
					level1.setText(strLevelEqual);
					seekbar1.setMax(level.mMaxVal - level.mMinVal);
					// Temperature with a stored equal of 25 gives progress 25 - (-50) = 75 on a
					// bar of max 100.
					seekbar1.setProgress((int) levelEqual - level.mMinVal);
					break;
				case CONDITION_LOWER_THAN:
					level1.setText(strLevelMin);
					seekbar1.setMax(level.mMaxVal - level.mMinVal);
					seekbar1.setProgress((int) levelMin - level.mMinVal);
					break;
				case CONDITION_HIGHER_THAN:
					level1.setText(strLevelMax);
					seekbar1.setMax(level.mMaxVal - level.mMinVal);
					seekbar1.setProgress((int) levelMax - level.mMinVal);
					break;
				case CONDITION_OUT_OF_RANGE:
					level1.setText(strLevelMin);
					seekbar1.setMax(level.mMaxVal - level.mMinVal);
					seekbar1.setProgress((int) levelMin - level.mMinVal);
					level2.setText(strLevelMax);
					seekbar2.setMax(level.mMaxVal - level.mMinVal);
					seekbar2.setProgress((int) levelMax - level.mMinVal);
					break;
				}
			}

			// Each bar change relabels its level using the field spinner's current position.
			seekbar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					int pos = fieldSpinner.getSelectedItemPosition();
					fieldLevel level = fieldLevelList.get(pos);
					String newLevel;

					AlertDescription alertDesc = alertDescs.get(alertTypes.get(pos));

					// Progress snapped down to the step, then offset by the minimum: pressure
					// progress 117 with step 5 gives 115 + 900 = 1015.
					int levelValue = ((progress / level.mStepVal) * level.mStepVal) + level.mMinVal;

					if (alertDesc != null) {
						newLevel = String.valueOf(alertDesc.transformUnit(Integer.valueOf(levelValue), parentFragment.mContext).longValue());
						newLevel += alertDesc.getUnit(parentFragment.mContext);
					} else {
						newLevel = Integer.toString(levelValue) + level.mUnit;
					}

					level1.setText(newLevel);
				}
			});
			// Same conversion as the first bar, writing to the second label.
			seekbar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					int pos = fieldSpinner.getSelectedItemPosition();
					fieldLevel level = fieldLevelList.get(pos);
					String newLevel;

					AlertDescription alertDesc = alertDescs.get(alertTypes.get(pos));

					int levelValue = ((progress / level.mStepVal) * level.mStepVal) + level.mMinVal;

					if (alertDesc != null) {
						newLevel = String.valueOf(alertDesc.transformUnit(Integer.valueOf(levelValue), parentFragment.mContext).longValue());
						newLevel += alertDesc.getUnit(parentFragment.mContext);
					} else {
						newLevel = Integer.toString(levelValue) + level.mUnit;
					}

					level2.setText(newLevel);
				}
			});

			alertDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.edit_alert)
			.setView(view)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {

						// A new Alert is filled from the controls; only the bound matching the
						// chosen condition is set, from the snapped bar value.
						Alert alert = new Alert();
						alert.setName(alertName.getText().toString());
						alert.setField(alertTypes.get(fieldSpinner.getSelectedItemPosition()));

						// Comparator position to condition code, then to the type string stored on
						// the alert.
						final int condition = alertCondition.get(comparatorSpinner.getSelectedItemPosition());
						alert.setType(levelConditionList.get(condition));

						fieldLevel level = fieldLevelList.get(fieldSpinner.getSelectedItemPosition());
						switch (condition) {
						case CONDITION_EQUAL_TO:
							alert.setEqual(((seekbar1.getProgress() / level.mStepVal) * level.mStepVal) + level.mMinVal);
							break;
						case CONDITION_LOWER_THAN:
							alert.setMin(((seekbar1.getProgress() / level.mStepVal) * level.mStepVal) + level.mMinVal);
							break;
						case CONDITION_HIGHER_THAN:
							alert.setMax(((seekbar1.getProgress() / level.mStepVal) * level.mStepVal) + level.mMinVal);
							break;
						case CONDITION_OUT_OF_RANGE:
							alert.setMin(((seekbar1.getProgress() / level.mStepVal) * level.mStepVal) + level.mMinVal);
							alert.setMax(((seekbar2.getProgress() / level.mStepVal) * level.mStepVal) + level.mMinVal);
							break;
						}

						// Editing keeps the id and enabled flag of the alert captured when the
						// dialog opened; a new alert starts enabled.
						if (pos != -1) {
							// Edit existing alert
							alert.setId(editedAlert.getId());
							alert.setEnabled(editedAlert.isEnabled());
							modifyAlert(parentFragment, alert);
						} else {
							// Create a new alert
							alert.setEnabled(true);
							createAlert(parentFragment, alert);
						}
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create();

			return alertDialog;
		}
	}

	/**
	 * Asks for confirmation, then deletes the alert whose id was passed as "alertId".
	 */
	public static class AlertRemoveDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog alertDialog = null;

			if (!(getTargetFragment() instanceof AlertsEditingFragment)) {
				return alertDialog;
			}

			final AlertsEditingFragment parentFragment = (AlertsEditingFragment) getTargetFragment();
			final String alertId = getArguments().getString("alertId");

			alertDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.remove_alert)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeAlert(parentFragment, alertId);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create();

			return alertDialog;
		}
	}

	/**
	 * The clicked position is passed so the dialog can read the same entry of mAlertList.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		AlertEditDialog fragment = new AlertEditDialog();
		fragment.setTargetFragment(this, 0);

		Bundle args = new Bundle();
		args.putInt("alertPos", position);
		fragment.setArguments(args);

		fragment.show(getActivity().getSupportFragmentManager(), AlertEditDialog.class.getName());
	}

	/**
	 * The id is read now, so the dialog removes that alert even if the list is refreshed while it
	 * is open.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		DialogFragment fragment = new AlertRemoveDialog();
		fragment.setTargetFragment(this, 0);

		Bundle args = new Bundle();
		args.putString("alertId", mAlertList.get(position).getId());
		fragment.setArguments(args);

		fragment.show(getActivity().getSupportFragmentManager(), AlertRemoveDialog.class.getName());

		return true;
	}

	/**
	 * Adds to the standard SimpleAdapter binding a per-row enable toggle and an ongoing marker.
	 */
	private class AlertListAdapter extends SimpleAdapter {
		private LayoutInflater mInflater;

		public AlertListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);

			mInflater = LayoutInflater.from(context);
		}

		@Override
		public Object getItem(int position) {
			return super.getItem(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.station_alert_item, null);

				OnOffCheckBox toggle = (OnOffCheckBox) convertView.findViewById(R.id.alert_toggle);
				toggle.setTextColorOn(getResources().getColor(R.color.background_general));
				toggle.setTextColorOff(Color.WHITE);

				TextView alertOngoing = (TextView) convertView.findViewById(R.id.alert_ongoing);
				// The ongoing TextView is kept as the row's tag so a recycled row need not look it
				// up again.
				convertView.setTag(alertOngoing);
			}

			// Rebound on every call so a recycled row acts on its current alert
			OnOffCheckBox toggle = (OnOffCheckBox) convertView.findViewById(R.id.alert_toggle);
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// super.getView sets the toggle from the row map, which fires this listener;
					// the isEnabled comparison keeps that binding from sending a request.
					if (position != -1) {
						Alert alert = mAlertList.get(position);
						if (alert.isEnabled() != isChecked) {
							alert.setEnabled(isChecked);
							// modifyAlert converts the object it receives in place, so the
							// instance handed over is a new Alert built from the list entry rather
							// than the entry itself.
							modifyAlert(AlertsEditingFragment.this, new Alert(alert));
						}
					}
				}
			});

			TextView ongoing = (TextView) convertView.getTag();
			// Shown only for alerts that report themselves as active.
			ongoing.setVisibility(mAlertList.get(position).isActive() ? View.VISIBLE : View.GONE);

			return super.getView(position, convertView, parent);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The string resource ids double as menu item ids, which onOptionsItemSelected switches
		// on.
		menu.add(0, R.string.menu_add_alert, 0, R.string.menu_add_alert)
		.setIcon(R.drawable.ic_menu_add)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add(0, R.string.menu_refresh_alert, 0, R.string.menu_refresh_alert)
		.setIcon(R.drawable.ic_menu_refresh)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.string.menu_add_alert:
			DialogFragment fragment = new AlertEditDialog();
			fragment.setTargetFragment(this, 0);
			// No arguments are set, so the dialog opens for a new alert.
			fragment.show(getActivity().getSupportFragmentManager(), AlertEditDialog.class.getName());
			break;
		case R.string.menu_refresh_alert:
			// Shows the loading view and reloads at once; the shared runnable's pending delayed
			// run is cancelled first.
			setLoadingState(ALERT_LOADING);
			refreshAlerts(AlertsEditingFragment.this, 0);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * Converts the alert's equal, min and max back with untransformValue for the station's
	 * location before it is sent; fields without a description are sent unchanged.
	 */
	private static void adjustAlertValues(AlertsEditingFragment fragment, Alert alert) {
		PlacePreferences.PlaceLocation location = StationManager.getInstance(fragment.mContext).getStationLocation(fragment.mStationId);

		AlertDescription description = AlertManager.getInstance(fragment.mContext).getAlertTypes(fragment.mStationId).get(alert.getField());
		if (description != null) {
			alert.setEqual(description.untransformValue(alert.getEqual(), location, true).longValue());
			alert.setMin(description.untransformValue(alert.getMin(), location, true).longValue());
			alert.setMax(description.untransformValue(alert.getMax(), location, true).longValue());
		}
	}

	/**
	 * Counterpart of adjustAlertValues for freshly listed alerts: converts each alert's values
	 * with transformValue in place, skipping fields without a description.
	 */
	private static void adjustAlertListValues(AlertsEditingFragment fragment, List<Alert> alertList) {
		PlacePreferences.PlaceLocation location = StationManager.getInstance(fragment.mContext).getStationLocation(fragment.mStationId);
		Map<String, AlertDescription> alertTypes = AlertManager.getInstance(fragment.mContext).getAlertTypes(fragment.mStationId);

		for (Alert alert : alertList) {
			AlertDescription description = alertTypes.get(alert.getField());
			if (description != null) {
				alert.setEqual(description.transformValue(alert.getEqual(), location, true).longValue());
				alert.setMin(description.transformValue(alert.getMin(), location, true).longValue());
				alert.setMax(description.transformValue(alert.getMax(), location, true).longValue());
			}
		}
	}

	/**
	 * Network work runs on a new thread; on success or failure the list is reloaded, and
	 * refreshAlerts can be called from this thread because it only posts to mHandler.
	 */
	private static void createAlert(final AlertsEditingFragment fragment, final Alert alert) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					adjustAlertValues(fragment, alert);
					MlAPIUtils.createAlert(fragment.mStationId, alert);
				} catch (IOException e) {
				} catch (AlreadyExistsException e) {
				}
				// Reloading after a failure shows the server's list again, discarding the local
				// edit.
				refreshAlerts(fragment, 0);
			}
		}).start();
	}

	/**
	 * Same pattern as createAlert, sending the changed alert with putAlert.
	 */
	private static void modifyAlert(final AlertsEditingFragment fragment, final Alert alert) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					adjustAlertValues(fragment, alert);
					MlAPIUtils.putAlert(fragment.mStationId, alert);
				} catch (IOException e) {
				}
				refreshAlerts(fragment, 0);
			}
		}).start();
	}

	/**
	 * Same pattern, deleting by id; the alert is not converted since only its id is sent.
	 */
	private static void removeAlert(final AlertsEditingFragment fragment, final String alertId) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					MlAPIUtils.deleteAlert(fragment.mStationId, alertId);
				} catch (IOException e) {
				}
				refreshAlerts(fragment, 0);
			}
		}).start();
	}

	/**
	 * One runnable shared by all fragment instances; it targets whichever fragment last called
	 * refreshAlerts.
	 */
	private static RefreshRunnable sRefreshRunnable = new RefreshRunnable();

	/**
	 * A zero timeout posts the load at once; otherwise it is posted after UPDATE_ALERTS_TIMEOUT.
	 */
	private static void refreshAlerts(AlertsEditingFragment fragment, long timeout) {
		// Removing first keeps at most one pending refresh, so an immediate reload replaces the
		// scheduled five-minute one.
		fragment.mHandler.removeCallbacks(sRefreshRunnable);
		sRefreshRunnable.setFragment(fragment);
		if (timeout != 0) {
			fragment.mHandler.postDelayed(sRefreshRunnable, UPDATE_ALERTS_TIMEOUT);
		} else {
			fragment.mHandler.post(sRefreshRunnable);
		}
	}

	/**
	 * Runs on the handler's thread and moves the network request to a new thread.
	 */
	public static class RefreshRunnable implements Runnable {
		AlertsEditingFragment fragment;

		public void setFragment(AlertsEditingFragment fragment){
			this.fragment = fragment;
		}

		@Override
		public void run() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<Alert> alerts = null;
					try {
						// Handed to the handler, which assigns it on its thread, only when
						// listAlerts returns; on IOException the previous list is kept, yet the
						// update message is still sent so the loading state always ends.
						alerts = MlAPIUtils.listAlerts(fragment.mStationId);
						adjustAlertListValues(fragment, alerts);
					} catch (IOException e) {
					}
					// Drops any queued result still waiting, so only the latest list is delivered.
					fragment.mHandler.removeMessages(UPDATE_ALERTS_LIST);
					fragment.mHandler.sendMessage(fragment.mHandler.obtainMessage(UPDATE_ALERTS_LIST, alerts));
				}
			}).start();
		}
	}
}
