/*
 * Lets pages store and read simple values in a private preferences file of their own, and read app
 * configuration values through Settings. Every write is committed at once. A malformed JSON
 * argument is only printed: writes then store nothing, and reads give 0, false or an empty string.
 * Collections are kept as JSON text and parsed back on read, so their type is whatever the stored
 * text describes.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.content.SharedPreferences;

import com.allatra.service.Settings;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The pages' own values, kept in a preferences file of their own. The put* calls take {key, value}; getString,
 * getInteger and getBoolean take {key, defaultValue}; getLong and getCollection take the key itself.
 */
public class LocalPreferenceAPI {

	private static final String PREF_NAME = "local_preferences";

	private Context mContext;

	public LocalPreferenceAPI(Context context) {
		mContext = context;
	}

	private SharedPreferences getPreferences() {
		// MODE_PRIVATE keeps the file to this app; every call opens it again by name.
		return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** {key, value}: value is an object or an array, kept as its JSON text. */
	public void putCollection(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// get(...).toString() turns an object or array into its JSON text; a plain value such
			// as a number is stored as its text too.
			getPreferences().edit().putString(jsonObj.getString("key"), jsonObj.get("value").toString()).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** The collection stored under the key (a JSONObject or JSONArray), JSONObject.NULL when there is none. */
	public Object getCollection(String key) {
		try {
			// A missing key reads as the text null, which the tokener turns into JSONObject.NULL.
			return new JSONTokener(getPreferences().getString(key, "null")).nextValue();
		} catch (JSONException e) {
			e.printStackTrace();
			return JSONObject.NULL;
		}
	}

	public void putString(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// getString also takes a number or boolean value and stores it as its text.
			getPreferences().edit().putString(jsonObj.getString("key"), jsonObj.getString("value")).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void putInteger(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// getInt takes a number or numeric string and drops any fraction, so 2.7 stores 2.
			getPreferences().edit().putInt(jsonObj.getString("key"), jsonObj.getInt("value")).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void putLong(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			getPreferences().edit().putLong(jsonObj.getString("key"), jsonObj.getLong("value")).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void putBoolean(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			getPreferences().edit().putBoolean(jsonObj.getString("key"), jsonObj.getBoolean("value")).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getString(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// optString gives an empty string when defaultValue is missing, as optInt and
			// optBoolean below give 0 and false.
			return getPreferences().getString(jsonObj.getString("key"), jsonObj.optString("defaultValue"));
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}

	public int getInteger(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			return getPreferences().getInt(jsonObj.getString("key"), jsonObj.optInt("defaultValue"));
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public long getLong(String key) {
		// Unlike the other readers, the key is passed as it is, and a missing key reads as 0.
		return getPreferences().getLong(key, 0);
	}

	public boolean getBoolean(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			return getPreferences().getBoolean(jsonObj.getString("key"), jsonObj.optBoolean("defaultValue"));
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void clear() {
		// Removes every key in this file at once.
		getPreferences().edit().clear().commit();
	}

	public String getAppConfigValue(String key) {
		return Settings.getAppConfigValue(mContext, key);
	}
}
