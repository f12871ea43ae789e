package com.raltatro.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.raltatro.athome.weatherstation.R;
import com.raltatro.athome.weatherstation.alerts.AlertDescription;
import com.raltatro.athome.weatherstation.alerts.AlertManager;
import com.raltatro.athome.weatherstation.alerts.AlertsEditingFragment;
import com.raltatro.athome.weatherstation.stations.StationManager;
import com.raltatro.athome.weatherstation.stations.client.obj.Alert;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Map;

/**
 * Handles GCM intents one at a time on the IntentService worker thread. The wake lock taken by the
 * receiver is released after every intent, including ones with no extras or an unknown type.
 */
public class GcmIntentService extends IntentService {

	/**
	 * Send-error and deleted-message notices all reuse this id, so each one replaces the last. It
	 * is also the fallback id from getNotificationId, so those notices share a slot with stations
	 * whose id cannot be parsed.
	 */
	public static final int NOTIFICATION_ID = 1;
    
    protected final static String TAG = "GcmIntentService";

    // maximum number of lines shown in the grouped notification
    private static final int MAX_NOTIFICATION = 10;

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    //alert ID
    private static final String EXTRA_ALERT_ID = "alertId";
    //friendly name
    private static final String EXTRA_ALERT_NAME = "alertName";
    //symbolic field name
    private static final String EXTRA_FIELD = "field";
    
    //numerical values
    private static final String EXTRA_MIN = "min";
    private static final String EXTRA_MAX = "max";
    private static final String EXTRA_EQUAL = "equal";
    private static final String EXTRA_LAST_VAL = "lastVal";
    private static final String EXTRA_LAST_VAL_TIMESTAMP = "lastValTimestamp";
    
    private static final String EXTRA_TRIGGER_VAL = "triggerVal";
    
    private static final String EXTRA_TRIGGER_TIMESTAMP = "triggerTimestamp";
    
    private static final String EXTRA_RESEND_TIME = "resendTime";

    private static final String EXTRA_TYPE = "type";

    private static final String EXTRA_TRIGGER_TIME = "triggerTime";
    private static final String EXTRA_START_TIME = "startTime";

    // when the alert was created or last modified
    private static final String EXTRA_DATE_CREATED = "dateCreated";
    private static final String EXTRA_DATE_MODIFIED = "dateModified";

    //station ID
    private static final String EXTRA_STATION_ID = "stationId";


    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        Log.d(TAG, "onHandleIntent " + messageType);

        // With no extras nothing is posted, but the wake lock below is still released.
        if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification("Deleted messages on server: "
                        + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {

                // alert ID
                String alertId = extras.getString(EXTRA_ALERT_ID);
                // station ID
                String stationId = extras.getString(EXTRA_STATION_ID);

                // Both ids are null when their keys are absent. They are checked in
                // addAlertToAlertManager. The notification is then rebuilt from the unread alerts
                // stored for the station, whether or not this alert was added.
                Log.i(TAG, "Received: Alert " + stationId + " / " + alertId);

                //add new alert's data to AlertManager
                addAlertToAlertManager(stationId, alertId, extras);

                // generate a station-specific Android notification with alert
                // info
                generateNotification(stationId);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
        Log.d(TAG, "sendNotification " + msg);
        
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
    	.setSmallIcon(R.drawable.notification)
    	.setContentTitle(getString(R.string.notifications_title))
    	.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
    	.setAutoCancel(true)
        .setContentText(msg);
        
        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }
    
    // Add in AlertManager the new alert info
    private void addAlertToAlertManager(String stationId, String alertId, Bundle extras){
    	// Station id is checked before alert id. A message failing either check is logged and not
    	// stored.
    	if (!StationManager.isStationIdValid(stationId)){
        	Log.e(TAG, "addAlertToAlertManager invalid station id! " + stationId);
        } else if (!AlertManager.isAlertIdValid(alertId)){
        	Log.e(TAG, "addAlertToAlertManager invalid alert id! " + alertId);
        } else {
    		Alert alert = new Alert();
            //alert id
            alert.setId(alertId);
            //alert name
            alert.setName(extras.getString(EXTRA_ALERT_NAME, getString(R.string.notifications_title)));

            //field & type
            alert.setField(extras.getString(EXTRA_FIELD, ""));
            alert.setType(extras.getString(EXTRA_TYPE, ""));
            
            //alert values
            alert.setMin(getLong(extras.getString(EXTRA_MIN), 0l));
            // Thresholds arrive as strings. A missing or unparsable value becomes 0, e.g. "12.5"
            // is not a long and gives 0.
            alert.setMax(getLong(extras.getString(EXTRA_MAX), 0l));
            alert.setEqual(getLong(extras.getString(EXTRA_EQUAL), 0l));
                    
            //set the last value and last value timestamp here so we can force it
            double lastVal = getDouble(extras.getString(EXTRA_LAST_VAL), 0l);
            // Timestamps are in seconds. The default drops the milliseconds, e.g. 12345678 ms
            // becomes 12345 s. getAlertMessage multiplies by 1000 again.
            double lastValTimeStamp = getDouble(extras.getString(EXTRA_LAST_VAL_TIMESTAMP), System.currentTimeMillis() / 1000);
            
            AlertManager.getInstance(this).addAlert(stationId, lastVal, lastValTimeStamp, alert);
        }
    }

    /**
     * defaultValue is unboxed before the try, so it must not be null. A null or unparsable
     * tryValue returns the default.
     */
    private Double getDouble(String tryValue, Long defaultValue) {
    	double value = defaultValue;
        try {
        	value = Double.valueOf(tryValue);
        } catch (NullPointerException e) {
        } catch (NumberFormatException e) {
        }
        return value;
    }

    /**
     * Same contract as getDouble. Long.valueOf rejects decimals and surrounding spaces, e.g. "7"
     * gives 7 but " 7" gives the default.
     */
    private Long getLong(String tryValue, Long defaultValue) {
    	long value = defaultValue;
        try {
        	value = Long.valueOf(tryValue);
        } catch (NullPointerException e) {
        } catch (NumberFormatException e) {
        }
        return value;
    }
    
    // Derive a station-specific notification ID from the station id
    private int getNotificationId(String stationId){
    	// notification IDs in Android must be 32 bits signed integers:
    	// turn a hex string id into a 32 bits signed integer notification ID
    	// result might not be unique but is at least repeatable and should be ok for our purpose
    	int value = NOTIFICATION_ID;
    	if (stationId != null && !stationId.isEmpty()){
    		// take as many digits from the end of the hex string id
    		// that are needed for Integer.MAX_VALUE
    		int numDigit = Integer.toHexString(Integer.MAX_VALUE).length();
    		int idx = stationId.length()-numDigit;
    		if (idx < 0)
    			idx = 0;
    		try {
                // Integer.MAX_VALUE is "7fffffff" in hex, so at most 8 trailing digits are read.
                // "0012ab34" gives 1223476. Tails from "80000000" up, or with non-hex characters,
                // throw and leave 1.
                value = Integer.parseInt(stationId.substring(idx), 16);
            } catch (NumberFormatException e){
            	// nothing to do...
            }
    	}
    	return value;
    }
    
    // Generate a station-specific Android notification with alerts info
    private void generateNotification(String stationId) {
    	mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
    	
    	//create content intent
    	Intent contentIntent = new Intent(NotificationIntentReceiver.ACTION_NOTIFICATION_CLICK);
        contentIntent.addCategory(Intent.CATEGORY_DEFAULT);
        contentIntent.setData(Uri.parse("content://" + stationId)); //force include for filterEquals to use
        contentIntent.putExtra(NotificationIntentReceiver.EXTRA_STATION_ID, stationId);
        // Both intents use request code 0 and the same action for every station. filterEquals
        // ignores extras, so the per-station data URI is what keeps stations apart.
        // FLAG_UPDATE_CURRENT then only refreshes the extras of that station's own PendingIntent.
        PendingIntent pendingContentIntent = PendingIntent.getBroadcast(this,
                0 /* no requestCode */, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
        
      	 //create intent for swipe/delete
        Intent deleteIntent = new Intent(NotificationIntentReceiver.ACTION_NOTIFICATION_DISMISS);
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteIntent.setData(Uri.parse("content://" + stationId)); //force include for filterEquals to use
        deleteIntent.putExtra(NotificationIntentReceiver.EXTRA_STATION_ID, stationId);
        // A different action from the click intent keeps the two PendingIntents for one station
        // distinct.
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(this,
                0 /* no requestCode */, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        //notification builder
        BitmapDrawable largeIconBitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.notification_large);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
        .setLargeIcon(largeIconBitmapDrawable.getBitmap())
        .setContentIntent(pendingContentIntent)
        .setDeleteIntent(pendingDeleteIntent)
        .setAutoCancel(true);
        
        Map<String, AlertDescription> alertTypes = AlertManager.getInstance(this).getAlertTypes(stationId);
        
        // The unread count picks the layout: more than one gives an inbox, one gives big text,
        // none posts nothing and leaves any earlier notification as it is.
        Cursor cursor = AlertManager.getInstance(this).getUnreadAlertByStation(stationId);
        
        int notifCount = cursor.getCount();
        
        if (notifCount > 1){
        	//several alerts
        	cursor.moveToFirst();
        	// The title comes from the first unread row only.
        	String title = getAlertTitle(stationId, cursor, alertTypes);
        	String text = getString(R.string.several_notifications_title, notifCount);
        	
        	notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(text);
            
        	NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        	inboxStyle.setBigContentTitle(title);
        	inboxStyle.setSummaryText(text);
        	
        	// At most MAX_NOTIFICATION lines are shown, but the summary keeps the full count. For
        	// example, 14 unread alerts show 10 lines and a summary of 14.
        	for (int i=0; i<MAX_NOTIFICATION; ++i){
        		inboxStyle.addLine(getAlertMessage(cursor, alertTypes));
        		if (!cursor.moveToNext()) {
        			break;
        		}
        	}
        	
        	notificationBuilder.setStyle(inboxStyle);
        	
        	//other lines
            notificationBuilder.setSmallIcon(R.drawable.notification);
            // Each line carries its own time, so the builder's time is set to 0.
            notificationBuilder.setWhen(0);
            
        } else if (notifCount > 0) {
        	// only one notification
        	cursor.moveToFirst();
        	String msg = getAlertMessage(cursor, alertTypes);
        	
        	notificationBuilder.setContentTitle(getAlertTitle(stationId, cursor, alertTypes));
        	notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        	//other lines
            notificationBuilder.setSmallIcon(R.drawable.notification);
            notificationBuilder.setContentText(msg);
            // The "Alert ID" prefix marks getAlertMessage's fallback, which has no time stamp.
            // Only then is the builder's default time kept.
            if (!msg.startsWith("Alert ID")){
            	notificationBuilder.setWhen(0);
            }
            
        }
        // All rows are read before this point, so closing here is done before the notification is
        // built.
        cursor.close();
        
        //send the notification!
        if (notifCount > 0){
        	// One id per station: a new alert replaces that station's previous notification.
        	mNotificationManager.notify(getNotificationId(stationId), notificationBuilder.build());	
        }
    }

	/**
	 * Without a description for the sensor type, the title falls back to the generic title plus
	 * the station name.
	 */
	private String getAlertTitle(String stationId, Cursor cursor, Map<String, AlertDescription> alertTypes) {
		String alertTitle = "";
    	// retrieve data from cursor
		String type = cursor.getString(cursor.getColumnIndex("sensor_type"));
    	AlertDescription alertDesc = alertTypes.get(type);
    	if (alertDesc != null){
    		Resources res = getResources();
        	String trigger_type = cursor.getString(cursor.getColumnIndex("trigger_type"));
        	long min = alertDesc.transformUnit(cursor.getLong(cursor.getColumnIndex("min_val")), this).longValue();
        	long max = alertDesc.transformUnit(cursor.getLong(cursor.getColumnIndex("max_val")), this).longValue();
        	long equal = alertDesc.transformUnit(cursor.getLong(cursor.getColumnIndex("eq_val")), this).longValue();
    		// message
        	alertTitle = AlertsEditingFragment.getAlertDescription(this, res, alertDesc, trigger_type, min, max, equal);
    	} else {
    		String stationName = StationManager.getInstance(this).getStationName(stationId);
    		alertTitle = getString(R.string.notifications_title) + " " + stationName;
    	}
		return alertTitle;
	}
	
	private String getAlertMessage(Cursor cursor, Map<String, AlertDescription> alertTypes) {
    	String msg;
    	// retrieve data from cursor
		String type = cursor.getString(cursor.getColumnIndex("sensor_type"));
    	AlertDescription alertDesc = alertTypes.get(type);
    	if (alertDesc != null){
    		// last val and its time stamp (main message)
        	long lastValue = alertDesc.transformUnit(cursor.getLong(cursor.getColumnIndex("last_val")), this).longValue();
        	// last_val is read as a long, converted to the chosen unit and printed with %d, so it has
        	// no decimals. For example, 21 with unit "%" gives "21%", and 26 °C in Fahrenheit "78°F".
        	String lastValStr = String.format("%d%s", lastValue, alertDesc.getUnit(this));
        	long timeStamp = cursor.getLong(cursor.getColumnIndex("last_val_time_stamp"));
        	int dateUtilsFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL;
        	// Stored time stamps are seconds; DateUtils expects milliseconds.
        	String timeStampStr = DateUtils.formatDateTime(this, timeStamp*1000, dateUtilsFlags);
        	msg = alertDesc.getLegend() + " " + lastValStr + " " + timeStampStr;
    	} else {
	    	//alert id
	        String alertId = cursor.getString(cursor.getColumnIndex("alert_id"));
	        //message
	    	msg = "Alert ID " + alertId;
    	}
    	return msg;
    }
}
