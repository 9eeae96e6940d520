/*
 * Serves the pages' device requests. Each request method parses its JSON string and works on the
 * caller's thread. Where the page gave a callback id, the method sends the Handler a message whose
 * code is a JavaBridge constant and whose object carries that id with the result. The listener
 * setters only store ids; WIGActivity later reports key, back, pause and resume events through the
 * on… methods, which send a message only while an id is stored. The child browser is another
 * WIGActivity sharing this bridge, so its load, fail and cancel events return to the ids stored by
 * openChildBrowser.
 */
package com.allatra.platformapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import com.allatra.WIGActivity;
import com.allatra.helper.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device for the pages: dialogs, mails, screenshots, cookies, listeners for keys, back, pause and resume,
 * other apps and browsers, device data and updates. Callbacks come in the JSON as "callback" (the listeners use
 * keysCallback, pauseCallback and resumeCallback; the child browser loadCallback, failCallback and cancelCallback).
 */
public class DeviceAPI {

	/**
	 * -1 means no callback: post sends nothing, and onBack lets the screen close.
	 */
	private static final int NO_CALLBACK = -1;

	private Context mContext;
	private Handler mHandler;
	private ProgressDialog mSpinner;
	/**
	 * Each listener has one slot; setting it again replaces the id, and JSON without the key
	 * clears it back to NO_CALLBACK.
	 */
	private int mKeysCallback = NO_CALLBACK;
	private int mBackCallback = NO_CALLBACK;
	private int mPauseCallback = NO_CALLBACK;
	private int mResumeCallback = NO_CALLBACK;
	private int mBrowserLoadCallback = NO_CALLBACK;
	private int mBrowserFailCallback = NO_CALLBACK;
	private int mBrowserCancelCallback = NO_CALLBACK;

	public DeviceAPI(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * post adds the id to payload itself, then sends it, so the caller's object is changed;
	 * mHandler must be set here.
	 */
	private void post(int what, String key, int callback, JSONObject payload) {
		if (callback == NO_CALLBACK) {
			return;
		}
		try {
			payload.put(key, callback);
			mHandler.sendMessage(mHandler.obtainMessage(what, payload));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Malformed or null JSON gives an empty object, so every lookup falls back to its default and
	 * no answer is sent.
	 */
	private static JSONObject parse(String json) {
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			e.printStackTrace();
			return new JSONObject();
		}
	}

	// ---- dialogs ----

	/** {message, callback}: a spinner; callback is called when the user cancels it. */
	public void displaySpinner(String json) {
		final JSONObject jsonObj = parse(json);
		// Only one spinner exists at a time; dismissing the old one does not count as a cancel, so
		// its callback is not called.
		hideSpinner();
		mSpinner = new ProgressDialog(mContext);
		mSpinner.setMessage(jsonObj.optString("message"));
		mSpinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				post(JavaBridge.DEVICE_DISPLAY_SPINNER_CANCEL_CALLBACK, "callback",
						jsonObj.optInt("callback", NO_CALLBACK), new JSONObject());
			}
		});
		mSpinner.show();
	}

	public void hideSpinner() {
		if (mSpinner != null) {
			mSpinner.dismiss();
			mSpinner = null;
		}
	}

	/** {title, message, callback}: callback is called when the box is closed. */
	public void displayMessageBox(String json) {
		final JSONObject jsonObj = parse(json);
		new AlertDialog.Builder(mContext).setTitle(jsonObj.optString("title")).setMessage(jsonObj.optString("message"))
				.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						post(JavaBridge.DEVICE_DISPLAY_MESSAGE_BOX_CALLBACK, "callback",
								jsonObj.optInt("callback", NO_CALLBACK), new JSONObject());
					}
				}).show();
	}

	/** {title, message, callback}: callback is called when the user confirms. */
	public void displayConfirmationBox(String json) {
		final JSONObject jsonObj = parse(json);
		new AlertDialog.Builder(mContext).setTitle(jsonObj.optString("title")).setMessage(jsonObj.optString("message"))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						post(JavaBridge.DEVICE_DISPLAY_CONFIRMATION_BOX_CALLBACK, "callback",
								jsonObj.optInt("callback", NO_CALLBACK), new JSONObject());
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/** Closes the page's screen (the start screen then closes too). */
	public void exitApplication(String json) {
		((Activity) mContext).finish();
	}

	// ---- mails ----

	/** The app's log (logcat), "" when it can't be read. */
	public String getLogFile() {
		StringBuilder log = new StringBuilder();
		try {
			// "-d" dumps the current log and exits, so reading reaches the end; "-v time" puts a
			// timestamp on each line.
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				log.append(line).append('\n');
			}
			reader.close();
		} catch (IOException e) {
			Log.e("DeviceAPI", "log not readable: " + e);
		}
		return log.toString();
	}

	private Intent createMail(String action, JSONObject json) {
		Intent intent = new Intent(action);
		intent.setType("text/plain");
		// EXTRA_EMAIL takes an array of addresses, here one.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { json.optString("email") });
		intent.putExtra(Intent.EXTRA_SUBJECT, json.optString("subject"));
		return intent;
	}

	/** {email, subject}: a mail with the log as text. */
	public void sendLogEmail(String json) {
		Intent intent = createMail(Intent.ACTION_SEND, parse(json));
		intent.putExtra(Intent.EXTRA_TEXT, getLogFile());
		mContext.startActivity(intent);
	}

	/** {email, subject}: a mail with copies of the app's databases attached. */
	public void sendDatabaseEmail(String json) {
		ArrayList<Uri> files = new ArrayList<Uri>();
		File dir = Utils.getAvailableCacheDir(mContext).file;
		try {
			for (String name : mContext.databaseList()) {
				// Names with "-", such as x.db-journal, are skipped so that only database files
				// are copied.
				if (!name.contains("-")) {
					File copy = new File(dir, name);
					copy(new FileInputStream(mContext.getDatabasePath(name)), new FileOutputStream(copy));
					files.add(Uri.fromFile(copy));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent intent = createMail(Intent.ACTION_SEND_MULTIPLE, parse(json));
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		mContext.startActivity(intent);
	}

	/** Copies in to out and closes both. */
	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		in.close();
		out.close();
	}

	// ---- screen, ids, cookies ----

	/** {callback}: the view drawn into a PNG, sent as base64. */
	public void getScreenshot(View view, String json) {
		try {
			// A view that is not laid out has width or height 0, so createBitmap throws; the catch
			// then sends no answer.
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			bitmap.recycle();
			JSONObject payload = new JSONObject();
			// NO_WRAP gives the PNG as one line with no line breaks.
			payload.put("data", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
			post(JavaBridge.DEVICE_GET_SCREENSHOT_CALLBACK, "callback", parse(json).optInt("callback", NO_CALLBACK),
					payload);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getGUID() {
		return UUID.randomUUID().toString();
	}

	/** Expires every cookie of the domain (a host or a URL): each is set again, empty, with Max-Age=0. */
	public void clearCookie(String domain) {
		String url = domain.startsWith("http") ? domain : "http://" + domain;
		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie(url);
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				// "a=1; b=2" gives the names "a" and "b"; each is overwritten with an empty value
				// that expires at once.
				String name = cookie.split("=")[0].trim();
				cookieManager.setCookie(url, name + "=; Max-Age=0");
			}
		}
	}

	// ---- listeners (WIGActivity reports the events) ----

	/** {keysCallback}: called with the key code of the DPAD and ENTER keys. */
	public void setDeviceKeysListener(String json) {
		mKeysCallback = parse(json).optInt("keysCallback", NO_CALLBACK);
	}

	/** {callback}: while set, back goes to the page instead of closing the screen. */
	public void setOnBackListener(String json) {
		mBackCallback = parse(json).optInt("callback", NO_CALLBACK);
	}

	/** {pauseCallback} */
	public void setOnPauseListener(String json) {
		mPauseCallback = parse(json).optInt("pauseCallback", NO_CALLBACK);
	}

	/** {resumeCallback} */
	public void setOnResumeListener(String json) {
		mResumeCallback = parse(json).optInt("resumeCallback", NO_CALLBACK);
	}

	public void onDeviceKeyPressed(String key) {
		try {
			JSONObject payload = new JSONObject();
			payload.put("key", key);
			post(JavaBridge.DEVICE_SET_DEVICE_KEYS_LISTENER_CALLBACK, "keysCallback", mKeysCallback, payload);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** True when the page handles back. */
	public boolean onBack() {
		post(JavaBridge.DEVICE_ON_BACK_LISTENER_CALLBACK, "callback", mBackCallback, new JSONObject());
		// post sends nothing when no listener is set, and false then lets the screen handle back
		// itself.
		return mBackCallback != NO_CALLBACK;
	}

	public void onPausePressed() {
		post(JavaBridge.DEVICE_SET_ON_PAUSE_LISTENER_CALLBACK, "pauseCallback", mPauseCallback, new JSONObject());
	}

	public void onResumePressed() {
		post(JavaBridge.DEVICE_SET_ON_RESUME_LISTENER_CALLBACK, "resumeCallback", mResumeCallback, new JSONObject());
	}

	/** {callback}: whether the screen counts as landscape (helper.Utils.getOrientation). */
	public void isLandscape(String json) {
		try {
			JSONObject payload = new JSONObject();
			payload.put("landscape", Utils.getOrientation(mContext) == Utils.ORIENTATION_LANDSCAPE);
			post(JavaBridge.DEVICE_IS_LANDSCAPE_CALLBACK, "callback", parse(json).optInt("callback", NO_CALLBACK),
					payload);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// ---- files, apps and browsers ----

	private static String getMimeType(JSONObject json, String url) {
		// optString gives "" when mimeType is absent; the extension lookup may then give null for
		// an unknown extension.
		String type = json.optString("mimeType");
		if (type.length() == 0) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
		}
		return type;
	}

	/** {url, mimeType}: the file of the URL (from the cache, else downloaded) opened by the app for its type. */
	public void openCachedFile(String json) {
		JSONObject jsonObj = parse(json);
		String url = jsonObj.optString("url");
		String path = Utils.getFileFromURL(mContext, url, true, null, false);
		// An empty path means the file could not be had, and nothing is opened.
		if (path.length() > 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(path)), getMimeType(jsonObj, url));
			mContext.startActivity(intent);
		}
	}

	/** {url}: the URL in the device's browser. */
	public void startBrowser(String json) {
		mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(parse(json).optString("url"))));
	}

	/** {url, loadCallback, failCallback, cancelCallback}: the URL in a WIGActivity sharing this bridge. */
	public void openChildBrowser(String json) {
		JSONObject jsonObj = parse(json);
		// Each opening replaces the three ids, so only the latest child browser is reported.
		mBrowserLoadCallback = jsonObj.optInt("loadCallback", NO_CALLBACK);
		mBrowserFailCallback = jsonObj.optInt("failCallback", NO_CALLBACK);
		mBrowserCancelCallback = jsonObj.optInt("cancelCallback", NO_CALLBACK);
		Intent intent = new Intent(mContext, WIGActivity.class);
		intent.putExtra("PlayURL", jsonObj.optString("url"));
		intent.putExtra("inheritParentJavaBridge", true);
		mContext.startActivity(intent);
	}

	/** Closes the child browser: the latest WIGActivity when it is not this bridge's own. */
	public void closeChildBrowser() {
		final WIGActivity child = WIGActivity.getLastInstance();
		// From the child browser's own bridge, mContext is the latest instance itself, and nothing
		// is closed; finish runs on the Handler's thread.
		if (child != null && child != mContext) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					child.finish();
				}
			});
		}
	}

	public void onChildBrowserPageLoaded(JSONObject result) {
		// The callback id is added to result, which is sent to the page as it is.
		post(JavaBridge.DEVICE_BROWSER_PAGE_LOADED_CALLBACK, "callback", mBrowserLoadCallback, result);
	}

	public void onChildBrowserPageFailed(JSONObject result) {
		post(JavaBridge.DEVICE_BROWSER_PAGE_FAILED_CALLBACK, "callback", mBrowserFailCallback, result);
	}

	public void onChildBrowserPageCancelled() {
		post(JavaBridge.DEVICE_BROWSER_PAGE_CANCELLED_CALLBACK, "callback", mBrowserCancelCallback,
				new JSONObject());
	}

	// ---- device data and updates ----

	/** {callback}: model, system and app versions, language and screen. */
	public void getDeviceInfo(String json) {
		try {
			DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
			JSONObject info = new JSONObject();
			info.put("platform", "Android");
			info.put("manufacturer", Build.MANUFACTURER);
			info.put("model", Build.MODEL);
			info.put("osVersion", Build.VERSION.RELEASE);
			info.put("sdkVersion", Build.VERSION.SDK_INT);
			info.put("appVersion", Utils.getBuildVersionName(mContext));
			info.put("appBuild", Utils.getBuildVersion(mContext));
			info.put("language", Utils.getUserLanguage(mContext));
			info.put("screenWidth", metrics.widthPixels);
			info.put("screenHeight", metrics.heightPixels);
			info.put("density", metrics.density);
			JSONObject payload = new JSONObject();
			payload.put("result", info);
			post(JavaBridge.DEVICE_GET_DEVICE_INFO_CALLBACK, "callback", parse(json).optInt("callback", NO_CALLBACK),
					payload);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** {callback}: {deviceId} is the device's ANDROID_ID. */
	public void getDeviceId(String json) {
		try {
			JSONObject id = new JSONObject();
			id.put("deviceId", android.provider.Settings.Secure.getString(mContext.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID));
			JSONObject payload = new JSONObject();
			payload.put("result", id);
			post(JavaBridge.DEVICE_GET_DEVICE_ID_CALLBACK, "callback", parse(json).optInt("callback", NO_CALLBACK),
					payload);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** {url}: the package is downloaded and handed to the installer. */
	public void installApplicationUpdate(String json) {
		final String url = parse(json).optString("url");
		// The download runs on a new thread; only starting the installer goes back through the
		// Handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String path = Utils.getFileFromURL(mContext, url, true, null, true);
				if (path.length() > 0) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// This MIME type makes Android offer the package installer.
							intent.setDataAndType(Uri.fromFile(new File(path)),
									"application/vnd.android.package-archive");
							mContext.startActivity(intent);
						}
					});
				}
			}
		}).start();
	}
}
