/*
 * Static helpers that gather the app's configuration: the API host from a system property with a
 * fixed default, URIs built on it, string resources looked up by name, push ids kept in the
 * default shared preferences, and the intent for the home screen.
 */
package com.allatra.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * The app's server and configuration settings.
 * The API host is the app's own host unless the system property "allatra.host" names another
 * (the start and the tests point it at the stand-in servers on this machine).
 */
public class Settings {
	public static final String DEFAULT_API_HOST = "http://host.example";
	public static final String API_HOST_PROPERTY = "allatra.host";
	private static final String PUSH_ID_KEY = "push_notification_id_";

	public static String getAPIHost(Context ctx) {
		// The context is not used, which is why getDefaultBaseUri can pass null.
		return System.getProperty(API_HOST_PROPERTY, DEFAULT_API_HOST);
	}

	/** The base of the content services (the *.jsp of the selected server). */
	public static Uri getBaseUri(Context ctx) {
		// Appends one path segment, "main", to the host.
		return Uri.parse(getAPIHost(ctx)).buildUpon().appendPath("main").build();
	}

	/** The base of the default server, where the list of servers comes from. */
	public static Uri getDefaultBaseUri() {
		return getBaseUri(null);
	}

	/** A value of the app's configuration: the string resource of that name, or "" when there is none. */
	public static String getAppConfigValue(Context ctx, String key) {
		// getIdentifier returns 0 when no string resource has that name, which gives "".
		int id = ctx.getResources().getIdentifier(key, "string", ctx.getPackageName());
		return id == 0 ? "" : ctx.getString(id);
	}

	public static String getSPID(Context ctx) {
		return getAppConfigValue(ctx, "spid");
	}

	public static String getPushNotificationID(Context ctx, String provider) {
		// Each push provider gets its own key, "push_notification_id_" plus the provider name; ""
		// when none is stored.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(PUSH_ID_KEY + provider, "");
	}

	public static void setPushNotificationID(Context ctx, String provider, String id) {
		// commit() writes synchronously, so the id is stored when the call returns.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(PUSH_ID_KEY + provider, id).commit();
	}

	public static Intent getHomeScreenIntent(Context ctx) {
		// The activity is named by class name, and the configured "home_url" string goes along as
		// "PlayURL" ("" when not configured).
		return new Intent().setClassName(ctx, "com.allatra.WIGActivity")
				.putExtra("PlayURL", getAppConfigValue(ctx, "home_url"));
	}
}
