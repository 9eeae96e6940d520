/*
 * Stores weekly repeating alarms as a JSON object keyed by alarm id, kept in a private
 * SharedPreferences file, and schedules them with AlarmManager to start NotifyService. Each public
 * method parses a JSON request, updates the store, and sends the request's "callback" value plus a
 * result to mHandler under a JavaBridge message code. Every alarm gets a base request code, kept
 * in a second JSON map, and week-day index d uses base+d. This gives each alarm seven consecutive
 * PendingIntent codes that do not collide with other alarms. Both preference keys are prefixed
 * with the current user id, so each user has a separate set of alarms and codes.
 */
package com.allatra.platformapi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.allatra.R;
import com.allatra.service.NotifyService;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmAPI {
	public static final String TAG = AlarmAPI.class.getSimpleName();
	
	private static final String ALARMS_PREF_NAME = "alarms_preferences";
	private static final String ALARMS_PREF_LIST_KEY = "alarmList";
	private static final String ALARMS_PREF_REQUEST_CODES_KEY = "alarmBaseRequestCodes";
	/**
	 * getAlarmBaseRequestCode returns 0 when no code is stored, so generated base codes start at 1
	 * to keep the two cases apart.
	 */
	private static final int MIN_REQUEST_CODE = 1;
	
	private Context mContext;
	private Handler mHandler;

	public AlarmAPI(Context context, Handler handler) {
		mHandler = handler;
		mContext = context;
	}

	/**
	 * Creating an alarm with an existing id replaces it. The old schedule is cancelled first, but
	 * its base request code is kept (removeRequestCode is false), so reactivating the alarm reuses
	 * the same codes. The input must contain id, enabled (1 means on), hour, minute, weekDays and
	 * callback.
	 */
	public void createAlarm(String jsonString) {
		try {
			Log.d(TAG, "%@%@==> createAlarm " + jsonString);

			JSONObject json = new JSONObject(jsonString);
			
			String id = json.optString("id");
			boolean enabled = (json.optInt("enabled") == 1) ? true : false;
			
			SharedPreferences prefs = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
			String key = getUserDependentLocalPrefsKey(ALARMS_PREF_LIST_KEY);
			
			JSONObject alarmsJSON = getAllAlarmsJSON();
			if (alarmsJSON.has(id)) {
				cancelAlarmIfExists(id, alarmsJSON, false);
			}
			
			// Add new alarm
			JSONObject alarmInfo = new JSONObject(jsonString);
			// The stored copy does not include the callback, because that value belongs to this
			// one request.
			alarmInfo.remove("callback");
			// optString returns "" when id is missing, so an alarm without an id is stored under
			// the key "".
			alarmsJSON.put("" + id, alarmInfo);

			String alarmList = alarmsJSON.toString();
			
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(key, alarmList);
			edit.commit();
			
			if (enabled) {
				activateAlarm(json);
			}
			
			JSONObject jsonToReturn = new JSONObject();
			// getString throws if callback is missing. Because the store is already committed and
			// the alarm already activated by then, only the reply message is lost.
			jsonToReturn.put("callback", json.getString("callback"));
			jsonToReturn.put("result", alarmsJSON);

			mHandler.sendMessage(mHandler.obtainMessage(
					JavaBridge.ALARM_CREATION_FINISHED_CALLBACK, jsonToReturn));
			
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * If the id is unknown, cancelAlarmIfExists fails inside its own catch block, so the removal
	 * is still committed and the reply is still sent.
	 */
	public void removeAlarm(String jsonString) {
		
		try {
			Log.d(TAG, "%@%@==> removeAlarm " + jsonString);
			
			JSONObject json = new JSONObject(jsonString);
			
			String id = json.optString("id");
			
			SharedPreferences prefs = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			
			String key = getUserDependentLocalPrefsKey(ALARMS_PREF_LIST_KEY);
			
			JSONObject alarmsJSON = getAllAlarmsJSON();
			
			cancelAlarmIfExists(id, alarmsJSON, true);
			
			alarmsJSON.remove(id);

			String alarmList = alarmsJSON.toString();
			edit.putString(key, alarmList);
			edit.commit();
			
			JSONObject jsonToReturn = new JSONObject();
			jsonToReturn.put("callback", json.getString("callback"));
			jsonToReturn.put("result", alarmsJSON);

			mHandler.sendMessage(mHandler.obtainMessage(
					JavaBridge.ALARM_REMOVE_FINISHED_CALLBACK, jsonToReturn));
			
		} catch(Exception e){
			e.printStackTrace();
		}
		

	}

	/**
	 * Cancels every stored alarm and then clears both maps. Once the request-code map is empty,
	 * the next generated base code starts again at 1.
	 */
	public void removeAllAlarms(String jsonString) {
		
		try {
			Log.d(TAG, "%@%@==> removeAllAlarms " + jsonString);
			
			JSONObject json = new JSONObject(jsonString);
			SharedPreferences prefs = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
			
			String alarmsKey = getUserDependentLocalPrefsKey(ALARMS_PREF_LIST_KEY);
			String requestCodesKey = getUserDependentLocalPrefsKey(ALARMS_PREF_REQUEST_CODES_KEY);
			
			String alarmList = prefs.getString(alarmsKey, "{}");
			JSONObject alarmsJSON = new JSONObject(alarmList);
			
			@SuppressWarnings("rawtypes")
			Iterator keys = alarmsJSON.keys();
			while(keys.hasNext()){
				String alarmId = (String) keys.next();
				// Only object entries are cancelled; any other kind of value in the map is
				// skipped.
				if (alarmsJSON.get(alarmId) instanceof JSONObject) {
					cancelAlarmIfExists(alarmId, alarmsJSON, false);
				}
			}
			
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(alarmsKey, "{}");
			// destroy request codes
			edit.putString(requestCodesKey, "{}");
			edit.commit();
			
			JSONObject jsonToReturn = new JSONObject();
			jsonToReturn.put("callback", json.getString("callback"));
			jsonToReturn.put("result", new JSONObject());

			mHandler.sendMessage(mHandler.obtainMessage(
					JavaBridge.ALARM_REMOVE_ALL_FINISHED_CALLBACK, jsonToReturn));
			
		} catch(Exception e){
			e.printStackTrace();
		}
		

	}

	public void getAllAlarms(String jsonString) {
		
		try {
			Log.d(TAG, "%@%@==> getAllAlarms " + jsonString);
			
			JSONObject json = new JSONObject(jsonString);
			
			JSONObject alarmsJSON = getAllAlarmsJSON();
			
			JSONObject jsonToReturn = new JSONObject();
			jsonToReturn.put("callback", json.getString("callback"));
			jsonToReturn.put("result", alarmsJSON);
			
			Log.d(TAG, "%@%@==> getAllAlarms result " + alarmsJSON);

			mHandler.sendMessage(mHandler.obtainMessage(
					JavaBridge.ALARM_GET_ALL_CALLBACK, jsonToReturn));
			
		} catch(Exception e){
			e.printStackTrace();
		}
		

	}
	
	/**
	 * Schedules every enabled stored alarm again from preferences, without changing the store.
	 */
	public void resetAllAlarms() {
		try {
			
			JSONObject alarmsJSON = getAllAlarmsJSON();
			
			@SuppressWarnings("rawtypes")
			Iterator keys = alarmsJSON.keys();
			while(keys.hasNext()){
				String alarmId = (String) keys.next();
				if (alarmsJSON.get(alarmId) instanceof JSONObject) {
					JSONObject alarmInfo = (JSONObject) alarmsJSON.get(alarmId);
					JSONObject alarmInfoCopy = new JSONObject(alarmInfo.toString());
					// The id is taken from the map key, so activateAlarm stores and looks up the
					// request code under the same id as the alarm list.
					alarmInfoCopy.put("id", alarmId);
					boolean enabled = (alarmInfo.optInt("enabled") == 1) ? true : false;
					if (enabled) {
						activateAlarm(alarmInfoCopy);
					}

				}
			}
			
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Defaults to "{}" when nothing is stored. It returns null only if the stored text is not
	 * valid JSON, in which case callers fail inside their own try blocks.
	 */
	public JSONObject getAllAlarmsJSON() {
		JSONObject alarmsJSON = null;
		
		try {
			
			SharedPreferences prefs = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
			String key = getUserDependentLocalPrefsKey(ALARMS_PREF_LIST_KEY);
			String alarmList = prefs.getString(key, "{}");
			alarmsJSON = new JSONObject(alarmList);
			
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return alarmsJSON;
	}
	
	/**
	 * Base codes are fetched or allocated before the loop, so an alarm with no week days still
	 * reserves seven codes. If weekDays is missing, the loop throws after that allocation and the
	 * catch block ends activation.
	 */
	private void activateAlarm(JSONObject alarmInfo){
		
		try {
			
			JSONArray weekDays = alarmInfo.optJSONArray("weekDays");
			int hour = alarmInfo.optInt("hour");
			int minute = alarmInfo.optInt("minute");
			String id = alarmInfo.optString("id");
			
			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			
			int baseRequestCode = generateAlarmBaseRequestCode(id);

			for (int i = 0; i < weekDays.length(); i++){
				String dayIndexStr = weekDays.getString(i);
				int dayIndex = Integer.parseInt(dayIndexStr);
				// Index 0 maps to Calendar.SUNDAY (1) and index 6 to SATURDAY (7). For example,
				// with base 8, index 2 schedules Tuesday with request code 10.
				int day = dayIndex + 1;
				int requestCode = baseRequestCode + dayIndex;
				
				// get week start date
				Calendar now = Calendar.getInstance();
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				// Setting DAY_OF_WEEK moves the date within the current week. If it is Wednesday
				// 10:00 and the alarm is Monday 09:00, the result is this week's Monday, which is
				// in the past, so the step below adds 7 days to reach next Monday.
				calendar.set(Calendar.DAY_OF_WEEK, day);

				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);

				if (calendar.before(now)) {
					calendar.add(Calendar.DATE, 7);
				}
				
				if (calendar.getTimeInMillis() < now.getTimeInMillis()) {
					Log.d(TAG, "%@%@==> Wrong time for alarm: " + calendar.toString()
							+ "---- Now is" + now.toString());
				}
				
				// FLAG_UPDATE_CURRENT replaces the extras on any existing PendingIntent with the
				// same request code, so rescheduling keeps one intent per code.
				Intent intent = new Intent(mContext, NotifyService.class);
				intent.putExtra("alarmId", id);
				intent.putExtra("requestCode", requestCode);
				
				PendingIntent pendingIntent = PendingIntent.getService(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				// The interval is 604,800,000 ms, which is one week and still fits in an int.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 7 * 24 * 60 * 60 * 1000, pendingIntent);
				Log.d(TAG, "%@%@==> setRepeating RecCode: " + requestCode + "; Calendar = " + calendar.toString());

			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The Intent here carries no extras. PendingIntent matching ignores extras, so a
	 * same-component intent with the same request code finds the one that activateAlarm scheduled.
	 * Only enabled alarms are cancelled, because activation schedules nothing for disabled ones.
	 */
	private void cancelAlarmIfExists(String id, JSONObject alarmsJSON, boolean removeRequestCode) {
		
		try {
			JSONObject alarmToDelete = alarmsJSON.optJSONObject(id);
			boolean isEnabled = (alarmToDelete.optInt("enabled") == 1) ? true : false;
			JSONArray weekDays = alarmToDelete.optJSONArray("weekDays");
			
			int baseRequestCode = getAlarmBaseRequestCode(id);
			Intent intent = new Intent(mContext, NotifyService.class);
			
			if (isEnabled && baseRequestCode >= MIN_REQUEST_CODE) { // 0 means no request code is stored
				for (int i = 0; i < weekDays.length(); i++){
					String dayIndexStr = weekDays.getString(i);
					int dayIndex = Integer.parseInt(dayIndexStr);
					int requestCode = baseRequestCode + dayIndex;
					
					PendingIntent pendingIntent = PendingIntent.getService(mContext, requestCode, intent, 0);
					
					AlarmManager am = (AlarmManager) mContext
							.getSystemService(Context.ALARM_SERVICE);
					am.cancel(pendingIntent);
				}
				
				// Forgets the alarm's base code, so the next activation of this id gets a new
				// block of seven codes.
				if (removeRequestCode) {
					JSONObject requestCodesJSON = getAlarmRequestCodesJSON();
					if (requestCodesJSON.has(id)) {
						requestCodesJSON.remove(id);
						SharedPreferences prefs = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = prefs.edit();
						String reqCodeskey = getUserDependentLocalPrefsKey(ALARMS_PREF_REQUEST_CODES_KEY);
						edit.putString(reqCodeskey, requestCodesJSON.toString());
						edit.commit();
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Prefixes the key with the user id saved in default preferences, or "0" if none is saved. For
	 * example, user "42" gives "42_alarmList".
	 */
	private String getUserDependentLocalPrefsKey(String key) {
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		String userId = prefs.getString(
				mContext.getString(R.string.userid_key), "0");

		return userId + "_" + key;

	}
	
	private JSONObject getAlarmRequestCodesJSON() {
		JSONObject alarmRequestCodesJSON = null;
		
		try {
			
			SharedPreferences prefs = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
			String key = getUserDependentLocalPrefsKey(ALARMS_PREF_REQUEST_CODES_KEY);
			String requestCodesList = prefs.getString(key, "{}");
			alarmRequestCodesJSON = new JSONObject(requestCodesList);
			
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return alarmRequestCodesJSON;
	}
	
	/**
	 * Returns the stored base code if the alarm has one. Otherwise it takes the highest stored
	 * code and adds 7, or uses 1 when the map is empty. For example, with {a:1, b:8} a new alarm
	 * gets 15, so a uses codes 1 to 7 and b uses 8 to 14. The new code is saved before it is
	 * returned.
	 */
	private int generateAlarmBaseRequestCode(String alarmId) {
		
		int requestCode = MIN_REQUEST_CODE;
		
		try {
			
			JSONObject requestCodesJSON = getAlarmRequestCodesJSON();
			SharedPreferences prefs = mContext.getSharedPreferences(ALARMS_PREF_NAME, Context.MODE_PRIVATE);
			String key = getUserDependentLocalPrefsKey(ALARMS_PREF_REQUEST_CODES_KEY);
			if (requestCodesJSON.has(alarmId)) {
				return requestCodesJSON.getInt(alarmId);
			}
			
			// every alarm uses 7 request codes, one per week day, starting at its base request code
			@SuppressWarnings("rawtypes")
			Iterator keys = requestCodesJSON.keys();

			boolean alreadyRegistered = false;

			while (keys.hasNext()) {
				String k = (String) keys.next();
				// Only Integer values are counted; entries of any other type do not affect which
				// code is chosen.
				if (requestCodesJSON.get(k) instanceof Integer) {
					int rc = (Integer) requestCodesJSON.get(k);
					if (rc >= requestCode) {
						requestCode = rc;
						alreadyRegistered = true;
					}
				}
			}
			if (alreadyRegistered) {
				requestCode += 7;
			}

			requestCodesJSON.put(alarmId, requestCode);

			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(key, requestCodesJSON.toString());
			edit.commit();
			
		} catch(Exception e){
			e.printStackTrace();
		}
		
		return requestCode;
	}
	
	/**
	 * Returns 0 when no code is stored or the stored value is not an Integer. Callers compare
	 * against MIN_REQUEST_CODE to detect this.
	 */
	private int getAlarmBaseRequestCode(String alarmId) {
		int requestCode = 0;
		
		try {
			
			JSONObject requestCodesJSON = getAlarmRequestCodesJSON();
			
			if (requestCodesJSON.has(alarmId) && requestCodesJSON.get(alarmId) instanceof Integer) {
				requestCode = requestCodesJSON.optInt(alarmId);
			}
			
		} catch(Exception e){
			e.printStackTrace();
		}

		return requestCode;
	}

}
