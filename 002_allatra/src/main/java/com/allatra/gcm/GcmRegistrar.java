/*
 * Requests a push registration id at most while none is stored. registerIfNeeded returns at once
 * when Settings holds an id for provider "GCM". Otherwise a background task starts the
 * registration service with a pending intent that identifies the app and the configured sender id.
 * Failures are only logged. The id arrives later by broadcast, so nothing here stores it.
 */
package com.allatra.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.allatra.service.Settings;

/**
 * Registration with Google Cloud Messaging. While no GCM id is stored, the registration request
 * (REGISTER to the Google services package, with the app and the sender id of the app config value
 * "gcm_sender_id") is sent in the background. The id comes back in a REGISTRATION broadcast.
 */
public class GcmRegistrar {
	public static final String TAG = GcmRegistrar.class.getSimpleName();
	public static final String PROVIDER = "GCM";
	private static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String SENDER_ID_KEY = "gcm_sender_id";

	public static void registerIfNeeded(final Context ctx) {
		// Only an empty stored id sends a request; a null id also returns here, since
		// "".equals(null) is false.
		if (!"".equals(Settings.getPushNotificationID(ctx, PROVIDER))) {
			return;
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Intent intent = new Intent(ACTION_REGISTER).setPackage(GSF_PACKAGE);
					// This PendingIntent only identifies the app to the registration service, with
					// request code 0 and no flags.
					intent.putExtra("app", PendingIntent.getBroadcast(ctx, 0, new Intent(), 0));
					intent.putExtra("sender", Settings.getAppConfigValue(ctx, SENDER_ID_KEY));
					// startService returns null when no service in the named package handles the
					// action.
					if (ctx.startService(intent) == null) {
						Log.w(TAG, "no GCM service on this device");
					}
				} catch (Exception e) {
					// Every exception is caught, so the background task never throws and the
					// caller is never told of the failure.
					Log.e(TAG, "GCM registration failed: " + e.getMessage());
				}
				return null;
			}
		}.execute();
	}
}
