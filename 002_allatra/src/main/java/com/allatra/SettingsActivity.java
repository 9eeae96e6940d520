/*
 * Shows the preferences defined in the settings XML resource and offers static builders for
 * intents that open the web screen by class name. Each intent carries a page URL read from the app
 * config. Both builders set PlayURL and FullScreen; only the LIM app intent adds the splash and
 * progress extras.
 */
package com.allatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.allatra.service.Settings;

/**
 * The app's settings screen (res/xml/settings.xml): the preferences that helper/Utils reads, and China
 * Mobile's numbers and timeout that PaymentsAPI reads. It also
 * builds the intents of the web screens that start from outside a page: the LIM app (the start's
 * first screen) and the flashcards.
 */
public class SettingsActivity extends PreferenceActivity {
	/**
	 * The target is named by a string, so renaming that class is not caught by the compiler and
	 * shows up only when the intent starts.
	 */
	private static final String WIG_ACTIVITY = "com.allatra.WIGActivity";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This PreferenceActivity method is deprecated, which is why the warning is suppressed.
		addPreferencesFromResource(R.xml.settings);
	}

	/**
	 * The LIM app: the home page in full screen behind the splash. Loading the page fills the first
	 * half of the progress bar; the page reports the rest and hides the splash once it is ready.
	 */
	public static Intent getLimAppIntent(Context ctx) {
		// setClassName resolves the name within ctx's own package, and the extra keys must match
		// exactly what the target screen reads.
		return new Intent().setClassName(ctx, WIG_ACTIVITY)
				.putExtra("PlayURL", Settings.getAppConfigValue(ctx, "home_url"))
				.putExtra("FullScreen", true)
				.putExtra("WebViewDisplaySplash", true)
				.putExtra("WebViewProgressLimit", 50)
				.putExtra("WebViewProgressHideManagedByJS", true);
	}

	/** The flashcards page; fullScreen chooses the layout without the action bar. */
	public static Intent getFlashcardsIntent(Context ctx, boolean fullScreen) {
		// fullScreen is passed through unchanged, and none of the splash or progress extras are
		// set.
		return new Intent().setClassName(ctx, WIG_ACTIVITY)
				.putExtra("PlayURL", Settings.getAppConfigValue(ctx, "flashcards_url"))
				.putExtra("FullScreen", fullScreen);
	}
}
