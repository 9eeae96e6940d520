/*
 * Builds a WIGActivity intent from a page's JSON and starts it, either plainly (lessonRun) or for
 * a result (runURL) so the host activity learns when the new screen closes. createIntent puts the
 * URL under PlayURL and passes on only those listed extras the JSON has, typed as boolean, string
 * or int, so absent keys leave WIGActivity's own defaults in force.
 */
package com.allatra.platformapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.allatra.WIGActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens lessons and other pages in a new WIGActivity. The JSON may carry the WIGActivity extras by their names
 * (FullScreen, HideActionBar, StopSoundsOnPause, ...); lessonRun takes the lesson's PlayURL, runURL the url and a
 * destroyCallback, which the page gets back when the new screen closes.
 */
public class LessonAPI {

	/**
	 * Copied as booleans; a present key whose value is neither a boolean nor the text true or
	 * false throws JSONException, and the screen is not started.
	 */
	private static final String[] BOOLEAN_EXTRAS = { "StopSoundsOnPause", "FullScreen", "WebViewDisplaySplash",
			"WebViewProgressHideManagedByJS", "HideActionBar", "LoadWithOverviewMode", "UseWideViewPort", "Focusable" };
	private static final String[] STRING_EXTRAS = { WIGActivity.URL_PARAMS_KEY, "LocalURL" };

	private Context mContext;
	private Handler mHandler;

	public LessonAPI(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/** {PlayURL, ...extras}: the lesson's page (a path on the API host or an absolute URL). */
	public void lessonRun(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// Started from the plain context, so no result comes back for lessons.
			mContext.startActivity(createIntent(jsonObj, jsonObj.getString("PlayURL")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** {url, destroyCallback, ...extras}: the page; WIGActivity calls destroyCallback back when it returns. */
	public void runURL(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			Intent intent = createIntent(jsonObj, jsonObj.getString("url"));
			// -1 is put when the JSON has no destroyCallback or it is not a number.
			intent.putExtra("destroyCallback", jsonObj.optInt("destroyCallback", -1));
			((Activity) mContext).startActivityForResult(intent, WIGActivity.REQUEST_CODE_RUN_URL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private Intent createIntent(JSONObject json, String url) throws JSONException {
		Log.d("LessonAPI", "run " + url);
		Intent intent = new Intent(mContext, WIGActivity.class);
		// The URL always travels under PlayURL, whichever key the page sent it under.
		intent.putExtra("PlayURL", url);
		for (String key : BOOLEAN_EXTRAS) {
			if (json.has(key)) {
				intent.putExtra(key, json.getBoolean(key));
			}
		}
		for (String key : STRING_EXTRAS) {
			if (json.has(key)) {
				intent.putExtra(key, json.getString(key));
			}
		}
		// The progress limit is the only extra copied as an int.
		if (json.has(WIGActivity.PARAM_PROGRESS_LIMIT)) {
			intent.putExtra(WIGActivity.PARAM_PROGRESS_LIMIT, json.getInt(WIGActivity.PARAM_PROGRESS_LIMIT));
		}
		return intent;
	}
}
