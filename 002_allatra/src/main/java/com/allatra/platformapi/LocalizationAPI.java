/*
 * Answers the page's language questions through the handler, or for getUserLanguage by return
 * value. setOnLanguageChangeCallback keeps only the newest callback. It registers one
 * locale-change receiver on the application context the first time. Later calls just replace the
 * callback, which the receiver reads when a broadcast arrives.
 */
package com.allatra.platformapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.allatra.helper.Utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Languages for the pages: the device's, the user's (helper.Utils), and a callback that gets the user's language
 * whenever the device language changes. The calls take {callback}.
 */
public class LocalizationAPI {

	private Context mContext;
	private Handler mHandler;
	/**
	 * Read by the receiver at each broadcast, so replacing it sends later notifications to the new
	 * callback without registering again.
	 */
	private String mLanguageChangeCallback;
	private BroadcastReceiver mLocaleReceiver;

	public LocalizationAPI(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	public void getSystemLanguage(String json) {
		try {
			JSONObject payload = new JSONObject();
			payload.put("callback", new JSONObject(json).getString("callback"));
			// Locale.toString joins language and country with an underscore, such as en_US.
			payload.put("sysLang", Locale.getDefault().toString());
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.LOCALIZATION_GET_SYSTEM_LANGUAGE_CALLBACK, payload));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getUserLanguage() {
		return Utils.getUserLanguage(mContext);
	}

	/** Language changes are reported (setOnLanguageChangeCallback), so the answer is true. */
	public void isLanguageNotificationSupported(String json) {
		try {
			JSONObject payload = new JSONObject();
			payload.put("callback", new JSONObject(json).getString("callback"));
			payload.put("supported", true);
			mHandler.sendMessage(mHandler.obtainMessage(
					JavaBridge.LOCALIZATION_IS_LANGUAGE_NOTIFICATION_SUPPORTED_CALLBACK, payload));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setOnLanguageChangeCallback(String json) {
		try {
			mLanguageChangeCallback = new JSONObject(json).getString("callback");
		} catch (JSONException e) {
			e.printStackTrace();
			// A call without a callback leaves the earlier callback and receiver as they were.
			return;
		}
		// Only the first successful call registers, so one broadcast never produces two answers.
		if (mLocaleReceiver == null) {
			mLocaleReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						JSONObject payload = new JSONObject();
						payload.put("callback", mLanguageChangeCallback);
						// The user's language is read anew at each change; it is sent, not the
						// device's new locale.
						payload.put("userLang", Utils.getUserLanguage(mContext));
						mHandler.sendMessage(mHandler.obtainMessage(
								JavaBridge.LOCALIZATION_GET_USER_LANGUAGE_CALLBACK, payload));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			// Registered on the application context, so the receiver is tied to the app rather
			// than to the context this object was given.
			mContext.getApplicationContext().registerReceiver(mLocaleReceiver,
					new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
		}
	}
}
