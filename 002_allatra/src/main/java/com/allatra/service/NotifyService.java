/*
 * Handles two kinds of start. A plain start looks up the alarm by id in the current user's JSON
 * alarm list and, if the alarm exists and is enabled, shows a notification whose tap intent starts
 * this service again with the alarm's JSON. That second start launches the home activity and
 * broadcasts the same JSON inside the app's package. The service stops after each command and is
 * not restarted by the system.
 */
package com.allatra.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.allatra.R;

import org.json.JSONObject;

/**
 * Started by the alarms that AlarmAPI schedules (extras "alarmId", "requestCode"): shows the alarm's
 * notification. Tapping the notification starts this service again with ACTION_NOTIFICATION_OPEN, which opens
 * the app's home screen and tells a running page (NotificationAPI's open listeners) about it.
 */
public class NotifyService extends Service {
	public static final String TAG = NotifyService.class.getSimpleName();
	public static final String ACTION_NOTIFICATION_OPEN = "com.allatra.action.NOTIFICATION_OPEN";
	public static final String EXTRA_DATA = "data";

	// the store that AlarmAPI writes
	private static final String ALARMS_PREF_NAME = "alarms_preferences";
	private static final String ALARMS_PREF_LIST_KEY = "alarmList";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no work and is skipped.
		if (intent != null) {
			if (ACTION_NOTIFICATION_OPEN.equals(intent.getAction())) {
				openApp(intent.getStringExtra(EXTRA_DATA));
			} else {
				showAlarm(intent.getStringExtra("alarmId"), intent.getIntExtra("requestCode", 0));
			}
		}
		// stopSelf(startId) only stops the service when no newer start has arrived meanwhile.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void showAlarm(String alarmId, int requestCode) {
		try {
			SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(this);
			// The alarm list is stored per user: with user id 42 the key is "42_alarmList"; with
			// no user id saved, "0" is used.
			String userId = defaults.getString(getString(R.string.userid_key), "0");
			SharedPreferences prefs = getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
			JSONObject alarms = new JSONObject(prefs.getString(userId + "_" + ALARMS_PREF_LIST_KEY, "{}"));
			JSONObject alarm = (alarmId == null) ? null : alarms.optJSONObject(alarmId);
			// The alarm must be present and have "enabled" equal to 1; any other value, or no
			// value, suppresses the notification.
			if (alarm == null || alarm.optInt("enabled") != 1) {
				Log.d(TAG, "alarm " + alarmId + " is gone or disabled");
				return;
			}
			Intent open = new Intent(this, NotifyService.class).setAction(ACTION_NOTIFICATION_OPEN)
					.putExtra(EXTRA_DATA, alarm.toString());
			// The request code serves as both the PendingIntent's and the notification's id, so a
			// later alarm with the same code replaces both, and FLAG_UPDATE_CURRENT swaps in its
			// extras.
			PendingIntent contentIntent = PendingIntent.getService(this, requestCode, open,
					PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_alarm_notification)
					.setContentTitle(alarm.optString("title", getString(R.string.app_name)))
					.setContentText(alarm.optString("message", getString(R.string.alarm_notification_text)))
					.setContentIntent(contentIntent)
					.setAutoCancel(true);
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(requestCode, builder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openApp(String data) {
		Intent home = Settings.getHomeScreenIntent(this);
		// NEW_TASK is required because the activity is started from a service, not from an
		// activity.
		home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(home);
		// setPackage limits the broadcast to receivers in this app.
		Intent opened = new Intent(ACTION_NOTIFICATION_OPEN).setPackage(getPackageName()).putExtra(EXTRA_DATA, data);
		sendBroadcast(opened);
	}
}
