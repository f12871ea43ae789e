/*
 * Handles the broadcasts fired when a station's alert notification is tapped or swiped away, keyed
 * by the station id extra that GcmIntentService puts on both PendingIntents. A dismiss asks
 * AlertManager to mark that station's alerts as read. A click opens the main activity flagged as
 * launched from a notification. An invalid station id is only logged.
 */
package com.raltatro.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.raltatro.athome.weatherstation.MainActivity2;
import com.raltatro.athome.weatherstation.alerts.AlertManager;
import com.raltatro.athome.weatherstation.stations.StationManager;

public class NotificationIntentReceiver extends BroadcastReceiver {

	/**
	 * GcmIntentService builds its click and dismiss intents from these same constants, so a
	 * renamed value changes both ends.
	 */
	protected static final String ACTION_NOTIFICATION_CLICK = "com.raltatro.gcm.NotificationClick";
	protected static final String ACTION_NOTIFICATION_DISMISS = "com.raltatro.gcm.NotificationDismiss";

	protected static final String EXTRA_STATION_ID = "stationId";

	private static final String TAG = "NotificationIntentReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// get station id
		String stationId = intent.getStringExtra(EXTRA_STATION_ID);
		Log.d(TAG, "onReceive " + intent.getAction() + " for station " + stationId);

		if (!StationManager.isStationIdValid(stationId)) {
			Log.e(TAG, "onReceive invalid station id! " + stationId);
		} else if (intent.getAction().equals(ACTION_NOTIFICATION_DISMISS)) {
			AlertManager.getInstance(context).setAlertHasBeenRead(stationId);
		} else if (intent.getAction().equals(ACTION_NOTIFICATION_CLICK)) {

			String selectedStationId = StationManager.getInstance(context).getSelectedStation();
			Intent startActivityIntent = new Intent(context, MainActivity2.class);

			// mark the launch as coming from a notification
			startActivityIntent.putExtra(MainActivity2.EXTRA_LAUNCHED_FROM_GCM_NOTIFICATION, true);

			// pass station ID if it is not already selected
			if (!stationId.equals(selectedStationId)) {
				// The station extra is added only when the station differs from the selected one.
				startActivityIntent.putExtra(MainActivity2.EXTRA_STATION_TO_SELECT, stationId);
			}

			// NEW_TASK is required to start an activity from a receiver's context, and CLEAR_TOP
			// with SINGLE_TOP reuses a running instance instead of stacking a new one.
			startActivityIntent.setFlags(
					Intent.FLAG_ACTIVITY_SINGLE_TOP |
							Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_CLEAR_TOP
					);

			// send intent to open main activity
			context.startActivity(startActivityIntent);
		}
	}

}
