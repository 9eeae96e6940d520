/*
 * Connects the JavaScript running in a WebView to native Android features. The constructor
 * registers an inner JavaScriptInterface object under the name "javaBridge". Its methods either
 * call a feature API directly or post a Message, coded by one of the integer constants, to a
 * single Handler. That Handler runs each request on the Looper thread that built it: video and
 * audio players, DrawingAPI canvases, network, device, database, image picker and more. It also
 * turns result messages posted to the same codes into calls of
 * "javascript:NativeBridge.resultForCallback(id, [args])" on the WebView. Player and DrawingAPI
 * objects live in id-keyed maps owned by the instance, and a static flag records whether playback
 * is globally paused.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.allatra.SettingsActivity;
import com.allatra.WIGActivity;
import com.allatra.director.Director;
import com.allatra.helper.Utils;
import com.allatra.platformapi.action.Action;
import com.allatra.platformapi.action.Speed;
import com.allatra.platformapi.drawingapi.BaseView;
import com.allatra.platformapi.drawingapi.DrawingAPI;
import com.allatra.provider.AllatraContractBase;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JavaBridge {

	/**
	 * These are Message.what codes for the one switch in mHandler. Request codes mostly carry the
	 * caller's raw JSON String in msg.obj; the *_CALLBACK codes mostly carry a JSONObject payload.
	 * Values must stay distinct across every group. Two constants with one value are rejected as
	 * duplicate case labels if both appear in the switch; if only one appears, a message for the
	 * other is silently run by that case.
	 */
	public static final int DEVICE_DISPLAY_SPINNER = 9001;
	public static final int DEVICE_HIDE_SPINNER = 9002;
	public static final int DEVICE_DISPLAY_MESSAGE_BOX = 9003;
	public static final int DEVICE_DISPLAY_CONFIRMATION_BOX = 9004;
	public static final int DEVICE_EXIT_APP = 9005;
	public static final int DEVICE_FORCE_SCREEN_REFRESH = 9006;
	public static final int DEVICE_SHOW_SOFT_KEYBOARD = 9007;
	public static final int DEVICE_RUN_FAVORITES = 9008;
	public static final int DEVICE_RUN_SETTINGS = 9009;
	public static final int DEVICE_GET_LOG_FILE = 9010;
	public static final int DEVICE_GET_SCREENSHOT = 9011;
	public static final int DEVICE_GET_GUID = 9012;
	public static final int DEVICE_CLEAR_COOKIE = 9013;
	public static final int DEVICE_SEND_LOG = 12002;
	public static final int DEVICE_SEND_DATABASE = 12003;
	public static final int DEVICE_RUN_APPLICATION = 12001;

	/**
	 * Each localization payload is a JSONObject holding "callback" plus a value key that differs
	 * per case: "sysLang", "supported" or "userLang".
	 */
	public static final int LOCALIZATION_GET_SYSTEM_LANGUAGE_CALLBACK = 5001;
	public static final int LOCALIZATION_IS_LANGUAGE_NOTIFICATION_SUPPORTED_CALLBACK = 5002;
	public static final int LOCALIZATION_GET_USER_LANGUAGE_CALLBACK = 5003;
	
	/**
	 * Device callback payloads name the JavaScript callback under a key that depends on the case:
	 * "keysCallback", "pauseCallback", "resumeCallback" or "callback". A sender must use the key
	 * that the matching case reads.
	 */
	public static final int DEVICE_SET_DEVICE_KEYS_LISTENER_CALLBACK = 6001;
	public static final int DEVICE_SET_ON_PAUSE_LISTENER_CALLBACK = 6002;
	public static final int DEVICE_SET_ON_RESUME_LISTENER_CALLBACK = 6003;
	public static final int DEVICE_IS_LANDSCAPE_CALLBACK = 6004;
	public static final int DEVICE_DISPLAY_MESSAGE_BOX_CALLBACK = 6005;
	public static final int DEVICE_DISPLAY_SPINNER_CANCEL_CALLBACK = 6006;
	public static final int DEVICE_DISPLAY_CONFIRMATION_BOX_CALLBACK = 6007;
	public static final int DEVICE_BROWSER_PAGE_LOADED_CALLBACK = 6008;
	public static final int DEVICE_BROWSER_PAGE_FAILED_CALLBACK = 6009;
	public static final int DEVICE_BROWSER_PAGE_CANCELLED_CALLBACK = 6013;
	public static final int DEVICE_GET_DEVICE_INFO_CALLBACK = 6010;
	public static final int DEVICE_GET_DEVICE_ID_CALLBACK = 6014;
	public static final int DEVICE_GET_SCREENSHOT_CALLBACK = 6011;
	public static final int DEVICE_ON_BACK_LISTENER_CALLBACK = 6012;
	
	/**
	 * Both lesson codes hand msg.obj to mLessonAPI unchanged, as a String, on the handler thread.
	 */
	public static final int LESSON_RUN = 10001;
	public static final int LESSON_RUN_URL = 10002;
	
	public static final int PAYMENT_PURCHASE_CALLBACK = 7001;
	public static final int PAYMENT_INFO_CALLBACK = 7002;

	// drawing
	public static final int DRAWING_CREATE_API = 4000;
	public static final int DRAWING_DRAW_VIEW = 4001;
	public static final int DRAWING_DRAW_VIEWS = 4002;
	public static final int DRAWING_REMOVE_VIEW = 4003;
	public static final int DRAWING_REMOVE_VIEWS = 4004;
	public static final int DRAWING_CALLBACK = 4005;
	public static final int DRAWING_CLICK_HANDLED = 4021;
	public static final int DRAWING_DESTROY = 4022;
	public static final int DRAWING_CREATE_LAYOUT2 = 4023;

	// network
	public static final int NETWORK_GET_JSON = 8001;
	public static final int NETWORK_GET_FILE = 8002;
	public static final int NETWORK_SEND_JSON = 8003;
	public static final int NETWORK_GET_IMAGE = 8004;
	public static final int NETWORK_GET_STRING = 8005;
	public static final int NETWORK_IS_CONNECTED = 8006;
	public static final int NETWORK_SEND_MULTIPART_DATA = 8007;

	/**
	 * Network result payloads hold "callback", "result" and an optional "errorCode" that defaults
	 * to 0. Each case encodes "result" in its own way before calling back, so the page can receive
	 * an object for one code and a string for another.
	 */
	public static final int NETWORK_GET_JSON_CALLBACK = 3001;
	public static final int NETWORK_GET_FILE_CALLBACK = 3002;
	public static final int NETWORK_SEND_JSON_CALLBACK = 3003;
	public static final int NETWORK_GET_IMAGE_CALLBACK = 3004;
	public static final int NETWORK_GET_STRING_CALLBACK = 3005;
	public static final int NETWORK_IS_CONNECTED_CALLBACK = 3006;
	public static final int NETWORK_ERROR_CALLBACK = 3007;
	public static final int NETWORK_SEND_MULTIPART_DATA_CALLBACK = 3008;
	public static final int NETWORK_CLEAR_CACHE_CALLBACK = 3009;
	
	// player
	private static final int CREATE_VIDEO = 1000;
	/**
	 * The player request codes are private because only createPlayer and playerHandler in
	 * JavaScriptInterface post them. In each message, msg.arg1 is the player id and msg.obj is the
	 * caller's JSON string.
	 */
	private static final int LOAD_VIDEO = 1001;
	private static final int PLAY_VIDEO = 1002;
	private static final int PAUSE_VIDEO = 1003;
	private static final int STOP_VIDEO = 1004;
	private static final int HIDE_PLAYER = 1005;
	private static final int UNHIDE_PLAYER = 1006;
	private static final int RELEASE_VIDEO = 1007;
	/**
	 * Unlike the private player codes, this one is public, and its case expects a JSONObject
	 * holding "callback", "position" and "duration".
	 */
	public static final int PROGRESS_VIDEO_CALLBACK = 1009;
	private static final int PLAY_SEEK = 1010;
	private static final int SET_VOLUME = 1011;
	
	// Share Network
	public static final int SNS_SHARE = 1101;
	public static final int SNS_CAN_SHARE = 1102;
	public static final int SNS_SHARE_CALLBACK = 1103;
	public static final int SNS_CAN_LOGIN = 1104;
	public static final int SNS_AUTH = 1105;
	public static final int SNS_AUTH_CALLBACK = 1106;
	
	// Qasar
	public static final int RELEASE_QASAR_SOCKET = 11001;
	
	// Database
	public static final int DATABASE_UPDATE_OR_INSERT = 1200;
	public static final int DATABASE_UPDATE_OR_INSERT_CALLBACK = 1201;
	public static final int DATABASE_SELECT_SQL = 1202;
	public static final int DATABASE_SELECT_SQL_CALLBACK = 1203;
	
	// audio
	private static final int CREATE_AUDIO = 2000;
	private static final int LOAD_AUDIO = 2001;
	private static final int PLAY_AUDIO = 2002;
	private static final int PAUSE_AUDIO = 2003;
	private static final int STOP_AUDIO = 2004;
	private static final int RELEASE_AUDIO = 2005;
	public static final int PROGRESS_AUDIO_CALLBACK = 2006;

	// web view
	public static final int REPORT_WEB_VIEW_LOADING_PROGRESS = 13001;
	public static final int REPORT_WEB_VIEW_FINISH_LOADING = 13002;

	// Beekeeper
	public static final int BEEKEEPER_SSO_LOGIN = 14000;
	public static final int BEEKEEPER_LOGOUT = 14001;
	public static final int BEEKEEPER_SHOW_UI = 14002;
	public static final int BEEKEEPER_IS_READY = 14003;
	public static final int BEEKEEPER_PREPARE = 14004;

	// Image Picker
	public static final int IMAGE_PICKER_IS_SOURCE_TYPE_AVAILABLE = 15001;
	public static final int IMAGE_PICKER_PICK_IMAGE = 15002;
	public static final int IMAGE_PICKER_PICK_IMAGE_CALLBACK = 15003;
	public static final int IMAGE_PICKER_TAKE_PICTURE = 15004;
	public static final int IMAGE_PICKER_TAKE_PICTURE_CALLBACK = 15005;
	public static final int IMAGE_PICKER_CLIP_IMAGE = 15006;
	public static final int IMAGE_PICKER_CLIP_IMAGE_CALLBACK = 15007;
	public static final int IMAGE_PICKER_GET_BASE64_DATA = 15008;
	public static final int IMAGE_PICKER_GET_BASE64_DATA_CALLBACK = 15009;
	
	/**
	 * The three notification codes share one case, which passes the payload's "data" to the
	 * callback unquoted.
	 */
	public static final int NOTIFICATION_ARRIVE_CALLBACK = 16001;
	public static final int NOTIFICATION_OPEN_CALLBACK = 16002;
	public static final int NOTIFICATION_ID_RECEIVE_CALLBACK = 16003;

	// Drawing API actions
	public static final int RUN_ACTION_ON_TARGET = 18001;
	public static final int REMOVE_ALL_ACTION_FROM_MANAGER = 18002;
	public static final int ASSOCIATE_MANAGER_WITH_VIEW = 18003;
	public static final int SET_SPEED_BY_ACTION_TAG = 18004;

	/**
	 * The four alarm codes share one case; each payload's "result" must be a JSON object.
	 */
	public static final int ALARM_GET_ALL_CALLBACK = 17001;
	public static final int ALARM_CREATION_FINISHED_CALLBACK = 17002;
	public static final int ALARM_REMOVE_FINISHED_CALLBACK = 17003;
	public static final int ALARM_REMOVE_ALL_FINISHED_CALLBACK = 17004;
	
	/**
	 * This WebView receives every callback URL and carries the registered interface; it is final,
	 * so one bridge always serves one WebView.
	 */
	private final WebView mWebView;
	private Context mContext;
	/**
	 * Declared as a ConcurrentHashMap because pauseAllAudio, resumeAllAudio and stopAllAudio
	 * iterate it from JavaScriptInterface calls, which run on the WebView's interface thread,
	 * while the handler adds and removes entries. A concurrent map's iterators do not throw
	 * ConcurrentModificationException when that happens.
	 */
	private ConcurrentHashMap<Integer, AudioPlayer> audioPlayerMap;
	/**
	 * Keyed by the same counter as the audio map, so a given id names at most one player across
	 * both maps. It is a plain HashMap, written only by handler cases and the release method.
	 */
	private HashMap<Integer, VideoPlayer> videoPlayerMap;
	/**
	 * Keyed by the ids that createDrawingAPI hands out, starting at 0.
	 */
	private SparseArray<DrawingAPI> drawingAPIMap;
	private JavaScriptInterface javaBridge;
	/**
	 * Set only by getInstance, which replaces it on every call. A JavaBridge built with the
	 * constructor directly is never recorded here.
	 */
	private static JavaBridge mLastInstance;
	private String mBaseUrl;
	/**
	 * Every request and result flows through this handler; it is assigned once, in the
	 * constructor.
	 */
	private Handler mHandler;
	private RelativeLayout mVideoLayout;
	/**
	 * This flag is static, so all instances share it. pauseAllVideo and resumeAllVideo write it,
	 * as do the interface's pauseAllAudio and resumeAllAudio, and every constructor resets it to
	 * false.
	 */
	private static boolean is_global_paused;
	private NetworkAPI networkAPI;

	// PlatformAPIs
	private LocalPreferenceAPI mLocalPreferenceAPI;
	private QasarAPI mQasarAPI;
	private DeviceAPI mDeviceAPI;
	private LocalizationAPI mLocalizationAPI;
	private PaymentsAPI mPaymentsAPI;
	private LessonAPI mLessonAPI;
	private DatabaseAPI mDatabaseAPI;
	private SNSAPI mSNSAPI;
	private BeekeeperAPI mBeekeeperAPI;
	private ImagePickerAPI mImagePickerAPI;
	private NotificationAPI mNotificationAPI;
	private AlarmAPI mAlarmAPI;

	/**
	 * Returns the bridge most recently built by getInstance, or null before the first call.
	 */
	public static JavaBridge getLastInstance() {
		return mLastInstance;
	}
	/**
	 * Not a singleton lookup: each call builds a new bridge, which starts the Director on webView
	 * and registers a new interface, and then makes it the last instance.
	 */
	public static JavaBridge getInstance(Context context,
										 WebView webView) {
		mLastInstance = new JavaBridge(context, webView);

		return mLastInstance;
	}
	/**
	 * Read only when a CREATE_VIDEO message is handled, so it must be set before JavaScript
	 * creates a video player. Players created earlier keep the layout they were given.
	 */
	public void setVideoLayout(RelativeLayout videoLayout) {
		mVideoLayout = videoLayout;
	}

	/**
	 * Read when CREATE_AUDIO, LOAD_AUDIO and DRAWING_CREATE_API are handled, so a later change
	 * affects only audio created or loaded, and drawing APIs created, after it.
	 */
	public void setBaseUrl(String path) {
		mBaseUrl = path;
	}

	/**
	 * Turns a result string into JavaScript source for an argument list. Text that parses as a
	 * JSON object, array, number, boolean or null is emitted as that value's JSON text. Anything
	 * else, including text that parses as a JSON string or fails to parse, becomes a quoted JS
	 * string literal. For example, "42" gives 42, "{\"a\":1}" gives {"a":1}, and not found gives
	 * "not found".
	 */
	private static String toJsValue(String text) {
		try {
			Object value = new JSONTokener(text).nextValue();
			if (value instanceof JSONObject || value instanceof JSONArray
					|| value instanceof Number || value instanceof Boolean
					|| value == JSONObject.NULL) {
				return String.valueOf(value);
			}
		} catch (JSONException e) {
			// not a JSON value
		}
		// JSONObject.quote escapes quotes, backslashes and control characters, so the resulting
		// literal stays one JS string inside the callback call.
		return JSONObject.quote(text);
	}

	/**
	 * Must run on a thread that has a Looper, normally the main thread. The no-argument Handler
	 * constructor binds to the current thread's Looper, so every handled message, and every
	 * WebView.loadUrl call it makes, runs on that thread.
	 */
	public JavaBridge(Context context, WebView webView) {
		super();

		mContext = context;
		mWebView = webView;

		audioPlayerMap = new ConcurrentHashMap<Integer, AudioPlayer>();
		videoPlayerMap = new HashMap<Integer, VideoPlayer>();
		drawingAPIMap = new SparseArray<DrawingAPI>();

		javaBridge = new JavaScriptInterface();

		// The Director is started on the WebView first. The action cases in the handler later
		// fetch their action managers from this same captured director.
		final Director director = Director.getInstance();
		director.start(mWebView);

		// One handler serves both directions: requests posted by JavaScriptInterface, and results
		// posted to the callback codes by the feature APIs created below, each of which receives
		// this handler. Messages sent without delay are handled in send order. So a create posted
		// before a load or draw for the same id is always handled first.
		mHandler = new Handler() {

			// Holds the last URL given to LOAD_AUDIO so that a second load of the same URL, with
			// no PLAY_AUDIO in between, is logged. Only the handler thread reads or writes it.
			String prevAudioUrl = "";

			// Resolves a view in two steps: it finds the DrawingAPI by apiId, then asks that API
			// for the view by viewId. ASSOCIATE_MANAGER_WITH_VIEW uses it.
			private final BaseView getView(int apiId, int viewId) {
				DrawingAPI drawingApi = drawingAPIMap.get(apiId);
				return drawingApi.getViewById(viewId);
			}

			@Override
			public void handleMessage(Message msg) {

				// Most cases catch their own JSONException and print it. A malformed payload
				// therefore drops only that one request or callback, and JavaScript is never told
				// of the failure.
				switch (msg.what) {

				case CREATE_VIDEO:

					try {
						// msg.obj holds the JSON given to createPlayer, and arg1 holds the id that
						// createPlayer already returned.
						JSONObject json = new JSONObject((String) msg.obj);
						// Adds the WebView's own left and top offset within its parent to the
						// given position. For example, "left" 10 with the WebView at x 40 becomes
						// 50. Keys that are absent are left out.
						if (json.has("left")) {
							json.put("left", json.getInt("left")+mWebView.getLeft());
						}
						if (json.has("top")) {
							json.put("top", json.getInt("top")+mWebView.getTop());
						}

						Log.d("PlatformAPI", "CREATE_VIDEO id=" + msg.arg1
								+ "params=" + json.toString());
						VideoPlayer videoPlayer = new VideoPlayer(mContext,
								mVideoLayout, mWebView, json, mHandler);
						// Stored only after construction succeeds. On a JSON error no entry
						// exists, and every later video message for this id is dropped by its
						// containsKey check.
						videoPlayerMap.put(msg.arg1, videoPlayer);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				case LOAD_VIDEO:

					// Each video request case acts only if the id is still in the map. Messages
					// for ids that were never created, or were already released, are dropped
					// silently.
					if (videoPlayerMap.containsKey(msg.arg1)) {
						try {
							JSONObject json = new JSONObject((String) msg.obj);
							Log.d("PlatformAPI", "LOAD_VIDEO id=" + msg.arg1
									+ "params=" + json.toString());
							videoPlayerMap.get(msg.arg1).load(
									json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					break;
				case PLAY_VIDEO:

					if (videoPlayerMap.containsKey(msg.arg1)) {
						Log.d("PlatformAPI", "PLAY_VIDEO id=" + msg.arg1);
						videoPlayerMap.get(msg.arg1).play();
					}
					break;

				case PAUSE_VIDEO:

					if (videoPlayerMap.containsKey(msg.arg1)) {
						Log.d("PlatformAPI", "PAUSE_VIDEO id=" + msg.arg1);
						videoPlayerMap.get(msg.arg1).pause();
					}
					break;

				case STOP_VIDEO:

					if (videoPlayerMap.containsKey(msg.arg1)) {
						Log.d("PlatformAPI", "STOP_VIDEO id=" + msg.arg1);
						videoPlayerMap.get(msg.arg1).stop();
					}
					break;

				case HIDE_PLAYER:

					if (videoPlayerMap.containsKey(msg.arg1)) {
						Log.d("PlatformAPI", "HIDE_PLAYER id=" + msg.arg1);
						videoPlayerMap.get(msg.arg1).hide();
					}
					break;
				case UNHIDE_PLAYER:

					if (videoPlayerMap.containsKey(msg.arg1)) {
						Log.d("PlatformAPI", "UNHIDE_PLAYER id=" + msg.arg1);
						videoPlayerMap.get(msg.arg1).unhide();
					}
					break;
				case RELEASE_VIDEO:

					if (videoPlayerMap.containsKey(msg.arg1)) {
						Log.d("PlatformAPI", "RELEASE_VIDEO id=" + msg.arg1);
						// Release comes before removal so the player is freed while still
						// reachable. Once the id is removed, later messages for it are ignored.
						videoPlayerMap.get(msg.arg1).release();
						videoPlayerMap.remove(msg.arg1);
					}
					break;

				case PROGRESS_VIDEO_CALLBACK:
					try {
						// Progress payloads arrive as native JSONObjects, not strings. The page
						// receives the two-element array [position, duration].
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						int position = json.getInt("position");
						int duration = json.getInt("duration");
						// The callback id is inserted with %s as raw source text, just as the
						// string-built cases insert theirs.
						String url = String
								.format("javascript:NativeBridge.resultForCallback(%s,[%d,%d])",
										callback, position, duration);
						mWebView.loadUrl(url);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;

				case PLAY_SEEK:

					if (videoPlayerMap.containsKey(msg.arg1)) {
						try {
							JSONObject json = new JSONObject((String) msg.obj);
							// When a key is missing, the defaults are start 0, end -100 and volume
							// 100. The volume is set before playSeek is called.
							int start = 0;
							int end = -100;
							int volume = 100;
							if (json.has("start")) {
								start = json.getInt("start");
							}
							if (json.has("end")) {
								end = json.getInt("end");
							}
							if (json.has("volume")) {
								volume = json.getInt("volume");
							}
							Log.d("PlatformAPI", "PLAY_SEEK id=" + msg.arg1);
							videoPlayerMap.get(msg.arg1).setVolume(volume);
							videoPlayerMap.get(msg.arg1).playSeek(start, end);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;

				case SET_VOLUME:
					// The log text says MUTE_VIDEO, but any "volume" value is applied. Catching
					// Exception also covers a missing or non-numeric volume.
					if (videoPlayerMap.containsKey(msg.arg1)) {
						Log.d("PlatformAPI", "MUTE_VIDEO id=" + msg.arg1);
						try {
							JSONObject json = new JSONObject((String) msg.obj);
							videoPlayerMap.get(msg.arg1).setVolume(
									json.getInt("volume"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;

				case CREATE_AUDIO:

					try {
						JSONObject json = new JSONObject((String) msg.obj);
						Log.d("PlatformAPI", "CREATE_AUDIO params="
								+ json.toString());
						// The AudioPlayer receives mBaseUrl both here and again on each
						// LOAD_AUDIO.
						AudioPlayer audioPlayer = new AudioPlayer(mContext,
								mWebView, json, mBaseUrl, mHandler);
						// Stored under the id from createPlayer. Because audio and video share one
						// counter, this id never also appears in videoPlayerMap.
						audioPlayerMap.put(msg.arg1, audioPlayer);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;

				case LOAD_AUDIO:

					if (audioPlayerMap.containsKey(msg.arg1)) {

						try {
							JSONObject json = new JSONObject((String) msg.obj);
							Log.d("PlatformAPI", "LOAD_AUDIO id=" + msg.arg1
									+ "params=" + json.toString());

							// getString throws when "url" is missing, which skips the whole load,
							// not just the duplicate check.
							String url = json.getString("url");
							// The duplicate is only logged; the same URL is still passed to load.
							if (prevAudioUrl.equals(url))
								Log.e("PlatformAPI",
										"LOAD_AUDIO twice with same name");
							prevAudioUrl = url;

							AudioPlayer audioPlayer = audioPlayerMap
									.get(msg.arg1);
							audioPlayer.load(json, mBaseUrl);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					break;

				case PLAY_AUDIO:

					if (audioPlayerMap.containsKey(msg.arg1)) {
						Log.d("PlatformAPI", "PLAY_AUDIO id=" + msg.arg1);
						// Clearing the remembered URL on play means that load, play, load of one
						// URL logs nothing. Only two loads in a row are reported.
						prevAudioUrl = "";

						audioPlayerMap.get(msg.arg1).play();
					}
					break;

				case PAUSE_AUDIO:

					if (audioPlayerMap.containsKey(msg.arg1)) {
						Log.d("PlatformAPI", "PAUSE_AUDIO id=" + msg.arg1);

						audioPlayerMap.get(msg.arg1).pause();
					}
					break;

				case STOP_AUDIO:

					if (audioPlayerMap.containsKey(msg.arg1)) {
						Log.d("PlatformAPI", "STOP_AUDIO id=" + msg.arg1);

						audioPlayerMap.get(msg.arg1).stop();
					}
					break;

				case RELEASE_AUDIO:

					if (audioPlayerMap.containsKey(msg.arg1)) {
						Log.d("PlatformAPI", "RELEASE_AUDIO id=" + msg.arg1);

						// Same order as RELEASE_VIDEO: the player is released first, then its id
						// is removed, so later audio messages for it are ignored.
						audioPlayerMap.get(msg.arg1).release();
						audioPlayerMap.remove(msg.arg1);
					}
					break;

				case PROGRESS_AUDIO_CALLBACK:
					try {
						// Same format as the video progress case; the page receives [position,
						// duration].
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						int position = json.getInt("position");
						int duration = json.getInt("duration");
						String url = String
								.format("javascript:NativeBridge.resultForCallback(%s,[%d,%d])",
										callback, position, duration);
						mWebView.loadUrl(url);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;

				case NETWORK_GET_JSON_CALLBACK:
					try {
						JSONObject aPayload = (JSONObject) msg.obj;
						String callback = aPayload.getString("callback");
						int aErrorCode = aPayload.optInt("errorCode", 0);
						// Sending "result" through toJsValue means a JSON body reaches the page as
						// an object or array and other text as a string. For example, result
						// "[1,2]" with no errorCode gives resultForCallback(cb,[[1,2],0]).
						String result = toJsValue(aPayload.getString("result"));
						Log.d("Callback",
								"javascript:NativeBridge.resultForCallback("
										+ callback + ",[" + result + ","
										+ aErrorCode + "])");
						mWebView.loadUrl("javascript:NativeBridge.resultForCallback("
								+ callback
								+ ",["
								+ result
								+ ","
								+ aErrorCode + "])");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case NETWORK_GET_FILE_CALLBACK:
					try {
						JSONObject aPayload = (JSONObject) msg.obj;
						String callback = aPayload.getString("callback");
						int aErrorCode = aPayload.optInt("errorCode", 0);
						// File results are always quoted, even when the text would parse as JSON,
						// so the page always receives a string here.
						String result = JSONObject.quote(aPayload.getString("result"));
						Log.d("Callback",
								"javascript:NativeBridge.resultForCallback("
										+ callback + ",[" + result + ","
										+ aErrorCode + "])");
						mWebView.loadUrl("javascript:NativeBridge.resultForCallback("
								+ callback
								+ ",["
								+ result
								+ ","
								+ aErrorCode + "])");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case NETWORK_SEND_JSON_CALLBACK:
					try {
						JSONObject aPayload = (JSONObject) msg.obj;
						String callback = aPayload.getString("callback");
						String aMessage = aPayload.getString("result");
						int aErrorCode = aPayload.optInt("errorCode",0);
						// Only a JSON object is passed unquoted in this case. An array or number
						// body fails new JSONObject and is sent as a string, unlike in
						// NETWORK_GET_JSON_CALLBACK.
						try {
							// If the response is a JSON object,
							// we should not add quotation marks around it
							aMessage = new JSONObject(aMessage).toString();
							Log.d("Callback",
									"javascript:NativeBridge.resultForCallback("
											+ callback + ",[" + aMessage + ","
											+ aErrorCode + "])");
							mWebView.loadUrl("javascript:NativeBridge.resultForCallback("
									+ callback
									+ ",["
									+ aMessage
									+ ","
									+ aErrorCode + "])");
						} catch (JSONException ex) {
							// Collapse whitespace runs into one space
							aMessage = JSONObject.quote(aMessage.replaceAll("\\s+", " "));
							Log.d("Callback",
									"javascript:NativeBridge.resultForCallback("
											+ callback + ",[" + aMessage
											+ "," + aErrorCode + "])");
							mWebView.loadUrl("javascript:NativeBridge.resultForCallback("
									+ callback
									+ ",["
									+ aMessage
									+ ","
									+ aErrorCode + "])");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;

				case NETWORK_GET_IMAGE_CALLBACK:
					try {
						JSONObject aPayload = (JSONObject) msg.obj;
						String callback = aPayload.getString("callback");
						int aErrorCode = aPayload.optInt("errorCode", 0);
						String result = aPayload.getString("result");
						// On success, "result" is appended to AllatraContractBase.AUTHORITY_URI
						// and sent as a quoted string. On error, "result" is encoded by toJsValue,
						// as NETWORK_GET_JSON_CALLBACK does.
						if (aErrorCode == 0){
							result = JSONObject.quote(
									AllatraContractBase.AUTHORITY_URI
									+ result);
						} else {
							result = toJsValue(result);
						}
						Log.d("Callback",
								"javascript:NativeBridge.resultForCallback("
										+ callback + "," + "[" + result
										+ "," + aErrorCode + "])");
						mWebView.loadUrl("javascript:NativeBridge.resultForCallback("
								+ callback
								+ ","
								+ "["
								+ result
								+ ","
								+ aErrorCode + "])");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case NETWORK_ERROR_CALLBACK:
					try {
						JSONObject aPayload = (JSONObject) msg.obj;
						String callback = aPayload.getString("callback");
						int aErrorCode = aPayload.optInt("errorCode", 0);
						// Error text is always quoted, and errorCode still defaults to 0 when
						// absent.
						String aErrorMessage = JSONObject.quote(aPayload.getString("result"));
						Log.d("Callback",
								"javascript:NativeBridge.resultForCallback("
										+ callback + ",[" + aErrorMessage
										+ "," + aErrorCode + "])");
						mWebView.loadUrl("javascript:NativeBridge.resultForCallback("
								+ callback
								+ ",["
								+ aErrorMessage
								+ ","
								+ aErrorCode + "])");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case NETWORK_SEND_MULTIPART_DATA_CALLBACK:
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						// Encodes "result" the same way as NETWORK_GET_JSON_CALLBACK, but does not
						// log it.
						String response = toJsValue(json.getString("result"));
						int aErrorCode = json.optInt("errorCode", 0);
						String js = "javascript:NativeBridge.resultForCallback(" + callback + ",[" + response + "," + aErrorCode + "])";
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case NETWORK_CLEAR_CACHE_CALLBACK:
					try {
						// Unlike the other network callbacks, msg.obj here is the raw JSON String
						// given to clearCache, and its "resultCallback" key names the callback.
						// The callback is called with no arguments, after Utils.clearCache has
						// returned on the calling thread.
						JSONObject json = new JSONObject((String) msg.obj);
						String callback = json.getString("resultCallback");
						String js = "javascript:NativeBridge.resultForCallback("
								+ callback + ")";
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case NETWORK_GET_STRING_CALLBACK:
					try {
						JSONObject aPayload = (JSONObject) msg.obj;
						String callback = aPayload.getString("callback");
						int aErrorCode = aPayload.optInt("errorCode", 0);
						String result = aPayload.getString("result");
						// Runs of whitespace collapse to one space before quoting, so "a\n\tb"
						// becomes "a b" and the page gets a single-line string.
						result = result.replaceAll("\\s+", " ");
						result = JSONObject.quote(result);
						String jsMessage = "javascript:NativeBridge.resultForCallback("
								+ callback
								+ ",["
								+ result
								+ ","
								+ aErrorCode + "])";
						Log.d("Callback", jsMessage);
						mWebView.loadUrl(jsMessage);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				case NETWORK_IS_CONNECTED_CALLBACK: {
					try {
						JSONObject payload = (JSONObject) msg.obj;
						String callback = payload.getString("callback");
						// getBoolean makes the value a Java boolean, so it is concatenated as the
						// literal true or false.
						boolean result = payload.getBoolean("result");

						String callbackJs = "javascript:NativeBridge.resultForCallback("
								+ callback + "," + "[" + result + "])";
						Log.d("Callback", callbackJs);
						mWebView.loadUrl(callbackJs);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				case DRAWING_CREATE_API: {

					try {
						JSONObject json = new JSONObject((String) msg.obj);
						DrawingAPI drawingApi = new DrawingAPI(mWebView, json,
								mBaseUrl, mHandler);
						// The id in arg1 was already returned to JavaScript by createDrawingAPI.
						// If the JSON fails, that id never gets an entry, and later draw or remove
						// messages for it find null and are skipped.
						drawingAPIMap.put(msg.arg1, drawingApi);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				}
				case DRAWING_DRAW_VIEW: {

					DrawingAPI drawingApi = drawingAPIMap.get(msg.arg1);
					if (drawingApi != null) {
						try {
							JSONObject json = new JSONObject((String) msg.obj);
							drawingApi.drawView(json);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					break;
				}
				case DRAWING_DRAW_VIEWS: {

					DrawingAPI drawingApi = drawingAPIMap.get(msg.arg1);
					if (drawingApi != null) {

						try {
							// Views are drawn in array order. A non-object element throws and ends
							// the loop, leaving the views before it drawn.
							JSONArray arr = new JSONArray((String) msg.obj);
							for (int i = 0; i < arr.length(); i++) {
								JSONObject json = arr.getJSONObject(i);
								drawingApi.drawView(json);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					break;
				}
				case DRAWING_REMOVE_VIEW: {

					DrawingAPI drawingApi = drawingAPIMap.get(msg.arg1);
					if (drawingApi != null) {
						try {
							JSONObject json = new JSONObject((String) msg.obj);
							drawingApi.removeView(json);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					break;
				}
				case DRAWING_REMOVE_VIEWS: {

					DrawingAPI drawingApi = drawingAPIMap.get(msg.arg1);
					if (drawingApi != null) {

						try {
							// Views are removed in array order. An element that is not an object
							// stops the loop; earlier removals stand.
							JSONArray arr = new JSONArray((String) msg.obj);
							for (int i = 0; i < arr.length(); i++) {
								JSONObject json = arr.getJSONObject(i);
								drawingApi.removeView(json);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					break;
				}

				case DRAWING_CALLBACK: {

					try {
						// doWhenReady posts a JSONObject holding only "callback", and the whole
						// object is passed back, so the page receives [{"callback":id}]. The
						// message is queued behind earlier drawing messages, so the callback runs
						// after they have all been handled.
						JSONObject aPayload = (JSONObject) msg.obj;
						String callback = aPayload.getString("callback");

						mWebView.loadUrl("javascript:NativeBridge.resultForCallback("
								+ callback + ",[" + msg.obj + "])");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;

				}
				case DRAWING_CLICK_HANDLED:

					Log.v("MY", "handler received click handled");
					// A static call, so it acts on DrawingAPI as a whole rather than on the
					// instance stored under a given id.
					DrawingAPI.onClickHandled();

					break;

				case DRAWING_DESTROY: {
					// The interface's destroy() always sends arg1 0, so this case reaches only the
					// DrawingAPI stored under id 0. Its entry stays in drawingAPIMap afterwards.
					DrawingAPI drawingApi = drawingAPIMap.get(msg.arg1);
					if (drawingApi != null) {
						drawingApi.destroy();
					}
					break;
				}

				case DRAWING_CREATE_LAYOUT2: {
					try {

						// arg1 is the DrawingAPI id and arg2 the view_id passed to createLayout2.
						// The view with id 0 of that same API is passed as the third argument.
						DrawingAPI drawingApi = drawingAPIMap.get(msg.arg1);
						drawingApi.createLayout2(msg.arg2, new JSONObject(
								(String) msg.obj), drawingApi.getViewById(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				case SNS_SHARE:
					try {
						JSONObject json = new JSONObject((String) msg.obj);
						// Share and authorize requests are parsed here and passed to mSNSAPI on
						// the handler thread. The SNS_*_CALLBACK case below formats the results
						// posted to those codes.
						mSNSAPI.share(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case SNS_CAN_SHARE:
					try {
						JSONObject json = new JSONObject((String) msg.obj);
						// canShare and canLogin answer synchronously, so the reply goes to
						// "resultCallback" while this same message is being handled.
						String callback = json.getString("resultCallback");
						boolean canShare = mSNSAPI.canShare(json);
						String js = "javascript:NativeBridge.resultForCallback(" + callback + ", ["+ canShare +"])";
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case SNS_CAN_LOGIN:
					try {
						JSONObject json = new JSONObject((String) msg.obj);
						String callback = json.getString("resultCallback");
						boolean canLogin = mSNSAPI.canLogin(json);
						String js = "javascript:NativeBridge.resultForCallback(" + callback + ", ["+ canLogin +"])";
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case SNS_AUTH:
					try {
						JSONObject json = new JSONObject((String) msg.obj);
						mSNSAPI.authorize(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				case SNS_SHARE_CALLBACK:
				case SNS_AUTH_CALLBACK:
					try {
						JSONObject payload = (JSONObject) msg.obj;
						String callback = payload.getString("callback");
						// "status" is inserted unquoted, so the payload's "result" must already be
						// JavaScript source text, such as a number, a boolean or JSON.
						String status = payload.getString("result");
						String js = "javascript:NativeBridge.resultForCallback(" + callback + ", ["+ status +"])";

						Log.d("js callback", js);
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case RELEASE_QASAR_SOCKET: {
					// The socket is closed on the handler thread. The interface's other Qasar
					// calls reach mQasarAPI directly, on the calling thread.
					mQasarAPI.closeSocket();
					break;
				}
				case LOCALIZATION_GET_SYSTEM_LANGUAGE_CALLBACK: {
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						// sysLang is placed between plain double quotes rather than passed through
						// JSONObject.quote.
						String sysLang = json.getString("sysLang");

						Log.d("Callback",
								"javascript:NativeBridge.resultForCallback("
										+ callback + ",[\"" + sysLang + "\"])");
						mWebView.loadUrl("javascript:NativeBridge.resultForCallback("
								+ callback + ",[\"" + sysLang + "\"])");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				case LOCALIZATION_IS_LANGUAGE_NOTIFICATION_SUPPORTED_CALLBACK: {
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						// The boxed Boolean prints as true or false inside the argument array.
						Boolean supported = json.getBoolean("supported");

						Log.d("Callback",
								"javascript:NativeBridge.resultForCallback("
										+ callback + ",[" + supported + "])");
						mWebView.loadUrl("javascript:NativeBridge.resultForCallback("
								+ callback + ",[" + supported + "])");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				case LOCALIZATION_GET_USER_LANGUAGE_CALLBACK:
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						String userLang = json.getString("userLang");

						Log.d("Callback",
								"javascript:NativeBridge.resultForCallback("
										+ callback + ",[\"" + userLang + "\"])");
						mWebView.loadUrl("javascript:NativeBridge.resultForCallback("
								+ callback + ",[\"" + userLang + "\"])");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case DEVICE_SET_DEVICE_KEYS_LISTENER_CALLBACK: {
					try {
						JSONObject json = (JSONObject) msg.obj;
						// The pressed key is sent as a one-element string array, to the callback
						// named under "keysCallback".
						String keysCallback = json.getString("keysCallback");
						String key = json.getString("key");

						Log.d("Callback",
								"javascript:NativeBridge.resultForCallback("
										+ keysCallback + ",[\"" + key + "\"])");
						mWebView.loadUrl("javascript:NativeBridge.resultForCallback("
								+ keysCallback + ",[\"" + key + "\"])");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				case DEVICE_SET_ON_PAUSE_LISTENER_CALLBACK: {
					try {
						JSONObject json = (JSONObject) msg.obj;
						// Pause and resume listeners are called with no argument array at all.
						String callback = json.getString("pauseCallback");

						Log.d("Callback",
								"javascript:NativeBridge.resultForCallback("
										+ callback + ")");
						mWebView.loadUrl("javascript:NativeBridge.resultForCallback("
								+ callback + ")");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				case DEVICE_SET_ON_RESUME_LISTENER_CALLBACK: {
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("resumeCallback");

						Log.d("Callback",
								"javascript:NativeBridge.resultForCallback("
										+ callback + ")");
						mWebView.loadUrl("javascript:NativeBridge.resultForCallback("
								+ callback + ")");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				case DEVICE_IS_LANDSCAPE_CALLBACK: {
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						Boolean landscape = json.getBoolean("landscape");

						Log.d("Callback",
								"javascript:NativeBridge.resultForCallback("
										+ callback + ",[" + landscape + "])");
						mWebView.loadUrl("javascript:NativeBridge.resultForCallback("
								+ callback + ",[" + landscape + "])");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				case DEVICE_DISPLAY_MESSAGE_BOX_CALLBACK:
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");

						Log.d("Callback",
								"javascript:NativeBridge.resultForCallback("
										+ callback + ")");
						mWebView.loadUrl("javascript:NativeBridge.resultForCallback("
								+ callback + ")");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case DEVICE_DISPLAY_CONFIRMATION_BOX_CALLBACK:
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						Log.d("Callback",
								"javascript:NativeBridge.resultForCallback("
										+ callback + ")");
						mWebView.loadUrl("javascript:NativeBridge.resultForCallback("
								+ callback + ")");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case DEVICE_DISPLAY_SPINNER_CANCEL_CALLBACK:
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						Log.d("Callback",
								"javascript:NativeBridge.resultForCallback("
										+ callback + ")");
						mWebView.loadUrl("javascript:NativeBridge.resultForCallback("
								+ callback + ")");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case DEVICE_BROWSER_PAGE_LOADED_CALLBACK:
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						// getJSONObject requires "result" to be a JSON object. Otherwise the
						// exception is printed and the page's callback is never called; the same
						// holds for the other object-result cases.
						JSONObject result = json.getJSONObject("result");
						String js = "javascript:NativeBridge.resultForCallback(" + callback + ", [" + result + "])";
						Log.d("Browser load callback: ", js);
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case DEVICE_BROWSER_PAGE_FAILED_CALLBACK:
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						JSONObject result = json.getJSONObject("result");
						String js = "javascript:NativeBridge.resultForCallback(" + callback + ", [" + result + "])";
						Log.d("Browser failed callback: ", js);
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case DEVICE_BROWSER_PAGE_CANCELLED_CALLBACK:
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						String js = "javascript:NativeBridge.resultForCallback(" + callback + ")";
						Log.d("Browser cancelled callback: ", js);
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case DEVICE_GET_DEVICE_INFO_CALLBACK:
					try {
						JSONObject json = (JSONObject) msg.obj;
						// toString(2) indents by two spaces for the log only; the callback gets
						// the compact text of "result".
						Log.d("getDeviceInfo json: ", json.toString(2));
						String callback = json.getString("callback");
						JSONObject result = json.getJSONObject("result");
						String js = "javascript:NativeBridge.resultForCallback(" + callback + ", [" + result + "])";
						Log.d("getDeviceInfo callback: ", js);
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case DEVICE_GET_DEVICE_ID_CALLBACK:
					try {
						JSONObject json = (JSONObject) msg.obj;
						Log.d("getDeviceId json: ", json.toString(2));
						String callback = json.getString("callback");
						JSONObject result = json.getJSONObject("result");
						String js = "javascript:NativeBridge.resultForCallback(" + callback + ", [" + result + "])";
						Log.d("getDeviceId callback: ", js);
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				case LESSON_RUN:
					// The raw string goes through unparsed, so LessonAPI receives exactly what
					// JavaScript sent.
					mLessonAPI.lessonRun((String) msg.obj);
					break;
					
				case LESSON_RUN_URL:
					mLessonAPI.runURL((String) msg.obj);
					break;
					
				case PAYMENT_PURCHASE_CALLBACK:
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						JSONObject result = json.getJSONObject("result");
						String js = "javascript:NativeBridge.resultForCallback(" + callback + ", [" + result + "])";
						Log.d("purchase callback: ", js);
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case PAYMENT_INFO_CALLBACK:
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						JSONObject result = json.getJSONObject("result");
						String js = "javascript:NativeBridge.resultForCallback(" + callback + ", [" + result + "])";
						Log.d("payment info callback: ", js);
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
					
				case DEVICE_GET_SCREENSHOT_CALLBACK:
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						String data = json.getString("data");
						// "data" is placed between plain double quotes as it is.
						String js = "javascript:NativeBridge.resultForCallback(" + callback + ", [\"" + data + "\"])";
						Log.d("getScreenshot callback: ", js);
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
					
				case DEVICE_ON_BACK_LISTENER_CALLBACK:
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");

						Log.d("Callback",
								"javascript:NativeBridge.resultForCallback("
										+ callback + ",[])");
						// The back listener gets an empty argument array.
						mWebView.loadUrl("javascript:NativeBridge.resultForCallback("
								+ callback + ",[])");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
					
				case DATABASE_UPDATE_OR_INSERT: {
					try {
						JSONObject json = new JSONObject((String) msg.obj);
						// Database requests are parsed here and handed to mDatabaseAPI. The
						// DATABASE_*_CALLBACK cases below turn the payloads posted to those codes
						// into JavaScript calls.
						mDatabaseAPI.updateOrInsert(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}	
					break;
				}

				case DATABASE_UPDATE_OR_INSERT_CALLBACK:
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						int errorCode = json.optInt("errorCode", 0);
						
						// Only the error code is sent back, and it is 0 when the payload has none.
						String js = "javascript:NativeBridge.resultForCallback(" + callback + ",[" + errorCode + "])";
						Log.d("Callback", js);
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}	
					break;
					
				case DATABASE_SELECT_SQL: {
					try {
						JSONObject json = new JSONObject((String) msg.obj);
						mDatabaseAPI.selectSQL(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}	
					break;
				}
				case DATABASE_SELECT_SQL_CALLBACK:
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						int errorCode = json.optInt("errorCode", 0);
						// optJSONObject gives null when "result" is missing or is not an object,
						// and {} is sent in its place. So the page always gets an object first and
						// the error code second.
						JSONObject jsonResult = json.optJSONObject("result");
						
						String js = "javascript:NativeBridge.resultForCallback(" + callback + ",[" + (jsonResult != null ? jsonResult.toString() : "{}") + "," + errorCode + "])";
						Log.d("Callback", js);
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}	
					break;
					
				case BEEKEEPER_SSO_LOGIN: {
					try {
						JSONObject json = new JSONObject((String) msg.obj);
						String domain = json.getString("domain");
						String check = json.getString("check");
						String data = json.getString("data");
						String callback = json.getString("callback");
						// The arguments go in the order domain, data, check, not the order they
						// were read. The callback is then called with no arguments as soon as
						// ssoLogin returns.
						mBeekeeperAPI.ssoLogin(domain, data, check);	
						String url = "javascript:NativeBridge.resultForCallback("+ callback + ")";
						mWebView.loadUrl(url);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				
				case BEEKEEPER_LOGOUT: {
					// These cases ignore msg.obj, even when JavaScript supplied one.
					mBeekeeperAPI.logout();
					break;
				}
				
				case BEEKEEPER_SHOW_UI: {
					mBeekeeperAPI.showUI();
					break;
				}
				
				case BEEKEEPER_PREPARE: {
					mBeekeeperAPI.prepare();
					break;
				}
				
				case BEEKEEPER_IS_READY: {
					try {
						JSONObject json = new JSONObject((String) msg.obj);
						String callback = json.getString("callback");
						// isReady is answered synchronously, and the boolean is passed as the
						// single argument.
						boolean result = mBeekeeperAPI.isReady();
						String url = "javascript:NativeBridge.resultForCallback("+ callback + ",[" + result + "])";
						mWebView.loadUrl(url);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					break;
				}
				
				case RUN_ACTION_ON_TARGET: {
					try {
						JSONObject json = new JSONObject((String) msg.obj);
						int apiId = json.getInt("apiId");
						int targetId = json.getInt("targetId");
						JSONObject action = json.getJSONObject("action");
						// The manager id comes from arg1, while the drawing API id and the target
						// view id come from the JSON.
						int managerId = msg.arg1;
						DrawingAPI drawingApi = drawingAPIMap.get(apiId);
						BaseView view = drawingApi.getViewById(targetId);
						// The manager comes from the Director captured when the constructor ran.
						director.getActionManager(managerId).runAction(action, view);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				case REMOVE_ALL_ACTION_FROM_MANAGER: {
					int managerId = msg.arg1;
					// No payload is needed; the manager id in arg1 alone selects which actions are
					// removed.
					director.getActionManager(managerId).removeAllActions();
					break;
				}

				case ASSOCIATE_MANAGER_WITH_VIEW: {
					try {
						int managerId = msg.arg1;
						JSONObject json = new JSONObject((String) msg.obj);
						int apiId = json.getInt("apiId");
						int targetId = json.getInt("targetId");
						BaseView target = getView(apiId, targetId);
						director.getActionManager(managerId).associateWithTarget(target);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
				case SET_SPEED_BY_ACTION_TAG: {
					try {
						JSONObject json = new JSONObject((String) msg.obj);
						int tag = json.getInt("tag");
						Action action = Director.getInstance().getActionByTag(tag);
						if (action != null) {
							// The tagged action is cast to Speed, so tags passed here must belong
							// to Speed actions. The speed is read as a double and narrowed to
							// float. A tag with no action is skipped.
							double speed = json.getDouble("speed");
							((Speed)action).setSpeed((float)speed);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				case REPORT_WEB_VIEW_LOADING_PROGRESS:
					try {
						int progress = msg.arg1;
						// Any exception from the activity call is printed and ignored here; the
						// finish case below has no such catch.
						WIGActivity.getLastInstance().changeProgress(progress);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
					
				case REPORT_WEB_VIEW_FINISH_LOADING:
					// Unlike the progress case, this call sits outside any try block.
					WIGActivity.getLastInstance().endProgress();
					break;

				// All four alarm results share one format: the object in "result" becomes the
				// single argument.
				case ALARM_GET_ALL_CALLBACK:
				case ALARM_CREATION_FINISHED_CALLBACK:
				case ALARM_REMOVE_FINISHED_CALLBACK:
				case ALARM_REMOVE_ALL_FINISHED_CALLBACK: {
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						JSONObject result = json.getJSONObject("result");
						String js = "javascript:NativeBridge.resultForCallback("+ callback + ", [" + result + "])";
						Log.d("alarms operation callback: ", js);
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				case NOTIFICATION_ARRIVE_CALLBACK:
				case NOTIFICATION_OPEN_CALLBACK:
				case NOTIFICATION_ID_RECEIVE_CALLBACK: {
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						// "data" is inserted unquoted, so it must already be JavaScript source,
						// such as JSON text.
						String data = json.getString("data");
						String js = "javascript:NativeBridge.resultForCallback("+ callback + ", [" + data + "])";
						Log.d("JavaBridge", "callback: " + js);
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				case IMAGE_PICKER_PICK_IMAGE_CALLBACK:
				case IMAGE_PICKER_TAKE_PICTURE_CALLBACK:
				case IMAGE_PICKER_CLIP_IMAGE_CALLBACK: {
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						// optString keeps a missing "uri" or "previewUri" from aborting the
						// callback. Both values are wrapped in double quotes and sent as two
						// arguments.
						String uri = json.optString("uri");
						String previewUri = json.optString("previewUri");

						String js = "javascript:NativeBridge.resultForCallback("+ callback + ",[\"" + uri + "\", \"" + previewUri + "\"])";
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				case IMAGE_PICKER_GET_BASE64_DATA_CALLBACK:{
					try {
						JSONObject json = (JSONObject) msg.obj;
						String callback = json.getString("callback");
						String data = json.getString("data");

						String js = "javascript:NativeBridge.resultForCallback("+ callback + ", [\"" + data + "\"])";
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				case IMAGE_PICKER_IS_SOURCE_TYPE_AVAILABLE: {
					try {
						JSONObject json = new JSONObject((String) msg.obj);
						// Availability is answered synchronously, and the boolean is sent to
						// "callback" in the same step.
						String sourceType = json.getString("sourceType");
						String callback = json.getString("callback");

						boolean result = mImagePickerAPI.isSourceTypeAvailable(sourceType);
						String url = "javascript:NativeBridge.resultForCallback("+ callback + ",[" + result + "])";
						mWebView.loadUrl(url);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}

				case IMAGE_PICKER_PICK_IMAGE: {
					// These requests pass the raw String to mImagePickerAPI. The
					// IMAGE_PICKER_*_CALLBACK cases above format the results posted to those
					// codes.
					mImagePickerAPI.pickImage((String) msg.obj);
					break;
				}

				case IMAGE_PICKER_TAKE_PICTURE: {
					mImagePickerAPI.takePicture((String) msg.obj);
					break;
				}

				case IMAGE_PICKER_CLIP_IMAGE: {
					mImagePickerAPI.clipImage((String) msg.obj);
					break;
				}

				case IMAGE_PICKER_GET_BASE64_DATA: {
					mImagePickerAPI.getBase64Data((String) msg.obj);
					break;
				}

				case NETWORK_GET_JSON: {
					// Network requests are handed to networkAPI as raw JSON strings. It was built
					// with this handler, and the NETWORK_*_CALLBACK cases format the results
					// posted to those codes.
					networkAPI.getJSON((String) msg.obj);
					break;
				}
				case NETWORK_GET_FILE: {
					networkAPI.getFile((String) msg.obj);
					break;
				}
				case NETWORK_SEND_JSON: {
					networkAPI.sendJSON((String) msg.obj);
					break;
				}
				case NETWORK_GET_IMAGE:
					networkAPI.getImage((String) msg.obj);
					break;
				case NETWORK_GET_STRING:
					networkAPI.getString((String) msg.obj);
					break;
				case NETWORK_IS_CONNECTED:
					networkAPI.isConnected((String) msg.obj);
					break;
				case NETWORK_SEND_MULTIPART_DATA: {
					networkAPI.sendMultipartData((String) msg.obj);
					break;
					}
				case DEVICE_GET_LOG_FILE:
					// Declared outside braces, so "json" (and "container" below) stay in scope for
					// the rest of the switch; a later unbraced case cannot reuse these names. The
					// payload is built by getLogFile: the caller's JSON plus "log".
					JSONObject json = (JSONObject)msg.obj;
					try {
						String callback = json.getString("callback");
						String log = json.getString("log");

						// The log goes between single quotes after newlines and tabs become
						// spaces, carriage returns are dropped, and both kinds of quote are
						// removed. For example, it's\r\n"ok" becomes 'its ok'.
						String url = "javascript:NativeBridge.resultForCallback("
								+ callback
								+ ",['"
								+ log.replaceAll("\n", " ").
										replaceAll("\r", "").replaceAll("\t", " ").
										replaceAll("'", "").replaceAll("\"", "")
										+ "'])";
						mWebView.loadUrl(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case DEVICE_DISPLAY_SPINNER: {
					mDeviceAPI.displaySpinner((String) msg.obj);
					break;
				}
				case DEVICE_HIDE_SPINNER:
					mDeviceAPI.hideSpinner();
					break;
				case DEVICE_DISPLAY_MESSAGE_BOX: {
					mDeviceAPI.displayMessageBox((String) msg.obj);
					break;
				}
				case DEVICE_DISPLAY_CONFIRMATION_BOX: {
					mDeviceAPI.displayConfirmationBox((String) msg.obj);
					break;
				}
				case DEVICE_EXIT_APP: {
					mDeviceAPI.exitApplication((String) msg.obj);
					break;
				}
				case DEVICE_FORCE_SCREEN_REFRESH: {
					int x = 1;
					int y = 1;
					// Builds an ACTION_DOWN event at (1,1), with the current uptime as both down
					// time and event time and no meta state, and dispatches it straight to the
					// WebView. No ACTION_UP follows.
					MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(),
							SystemClock.uptimeMillis(),
							MotionEvent.ACTION_DOWN,
							x,
							y,
							0);
					mWebView.dispatchTouchEvent(ev);
					break;
				}
				case DEVICE_SHOW_SOFT_KEYBOARD:{
					// Asks the input method service to show the soft keyboard for the WebView,
					// with the SHOW_IMPLICIT flag.
					InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(mWebView, InputMethodManager.SHOW_IMPLICIT);
					break;
				}
				case DEVICE_RUN_APPLICATION: {
					try {
						// msg.obj is a package name. Its launch intent is requested only after
						// Utils.checkIfAppInstalled agrees, and any failure in resolving or
						// starting it is printed.
						if (Utils.checkIfAppInstalled(mContext, (String)msg.obj)) {
							// "context" here is the constructor argument, the same object stored
							// in mContext.
							Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage((String)msg.obj);
							context.startActivity(launchIntent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case DEVICE_RUN_FAVORITES: {
					Intent intent = SettingsActivity.getFlashcardsIntent(context, false);
					// With FLAG_ACTIVITY_CLEAR_TOP, if the target activity is already in the task,
					// the activities above it are finished instead of a new copy being stacked on
					// top.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(intent);
					break;
				}
				case DEVICE_RUN_SETTINGS: {
					Intent intent = new Intent(mContext, SettingsActivity.class);
					mContext.startActivity(intent);
					break;
				}
				case DEVICE_SEND_LOG: {
					try {
						mDeviceAPI.sendLogEmail((String)msg.obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case DEVICE_SEND_DATABASE: {
					try {
						mDeviceAPI.sendDatabaseEmail((String)msg.obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case DEVICE_GET_SCREENSHOT:
					// getRootView covers the whole view hierarchy the WebView belongs to, not only
					// the WebView.
					View container = mWebView.getRootView();
					mDeviceAPI.getScreenshot(container, (String)msg.obj);
					break;
				case DEVICE_GET_GUID:
					try {
						JSONObject jsonObj = new JSONObject((String)msg.obj);
						String callback = jsonObj.getString("callback");
						String guid = mDeviceAPI.getGUID();
						// The GUID comes from mDeviceAPI on the handler thread and is sent as a
						// one-element string array.
						String js = "javascript:NativeBridge.resultForCallback(" + callback + ", [\"" + guid + "\"])";
						Log.d("getGUID callback: ", js);
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case DEVICE_CLEAR_COOKIE:
					try {
						JSONObject jsonObj = new JSONObject((String)msg.obj);
						String callback = jsonObj.getString("callback");
						String domain = jsonObj.getString("domain");
						// Cookies for the domain are cleared before the callback URL is loaded, so
						// the page's callback runs after clearing.
						mDeviceAPI.clearCookie(domain);
						String js = "javascript:NativeBridge.resultForCallback(" + callback + ")";
						mWebView.loadUrl(js);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}	
			}
		};

		// initialize networking api
		networkAPI = new NetworkAPI(mContext, mHandler);

		// initialize local storage api
		mLocalPreferenceAPI = new LocalPreferenceAPI(mContext);

		// initialize qasar api
		mQasarAPI = new QasarAPI(mContext, mWebView, mHandler);

		// initialize device api
		mDeviceAPI = new DeviceAPI(mContext, mHandler);
		
		// initialize localization api
		mLocalizationAPI = new LocalizationAPI(mContext, mHandler);
		
		// initialize payments api
		mPaymentsAPI = new PaymentsAPI(mContext, mHandler);
		
		// initialize lesson api
		mLessonAPI = new LessonAPI(mContext, mHandler);
		
		// initialize database api
		mDatabaseAPI = new DatabaseAPI(mContext, mHandler);
		
		// initialize shareNetworkAPI
		mSNSAPI = new SNSAPI(mContext, mHandler);
		
		// initialize Beekeeper
		mBeekeeperAPI = new BeekeeperAPI(mContext);
    	
		// initialize image picker
		mImagePickerAPI = new ImagePickerAPI(mContext, mHandler);

		// Each feature API that reports back receives mHandler. The handler reads these fields
		// only when a message is handled, so they can be assigned after it was created.
		mNotificationAPI = new NotificationAPI(mContext, mHandler);

		mAlarmAPI = new AlarmAPI(mContext, mHandler);
		
		// Every new bridge clears the shared pause flag, even if an earlier instance had set it.
		// Registration of the interface comes after this, so JavaScript cannot reach the bridge
		// before every API field is set.
		is_global_paused = false;

		// register bridges
		mWebView.addJavascriptInterface(javaBridge, "javaBridge");
	}


	public DeviceAPI getDeviceAPI() {
		return mDeviceAPI;
	}

	public QasarAPI getQasarAPI() {
		return mQasarAPI;
	}

	public SNSAPI getSNSAPI() {
		return mSNSAPI;
	}

	public ImagePickerAPI getImagePickerAPI() {
		return mImagePickerAPI;
	}

	public NotificationAPI getNotificationAPI() {
		return mNotificationAPI;
	}

	/**
	 * Returns the same object that was registered with the WebView as "javaBridge".
	 */
	public JavaScriptInterface getJavaScriptInterface() {
		return javaBridge;
	}

	/**
	 * Sets the shared flag, then tells each video player about the system pause. This iterates the
	 * plain HashMap that the handler cases modify, so it relies on running on the handler's
	 * thread.
	 */
	public void pauseAllVideo() {

		is_global_paused = true;

		for (Integer vId : videoPlayerMap.keySet()) {
			VideoPlayer videoPlayer = videoPlayerMap.get(vId);
			videoPlayer.onSystemPause();
		}
	}

	public void resumeAllVideo() {

		is_global_paused = false;

		for (Integer vId : videoPlayerMap.keySet()) {
			VideoPlayer videoPlayer = videoPlayerMap.get(vId);
			videoPlayer.onSystemResume();
		}
	}

	/**
	 * Releases every audio player, then empties the map, so later messages for those ids are
	 * ignored. An exception from one release is printed, stops the loop and skips the clear.
	 */
	public void releaseAllAudio() {
		try {
			if (audioPlayerMap != null) {
				for (Integer aId : audioPlayerMap.keySet()) {
					AudioPlayer ap = audioPlayerMap.get(aId);
					ap.release();
				}
				audioPlayerMap.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Video players get onDestroy rather than release. As with audio, an exception stops the loop
	 * and leaves the map uncleared.
	 */
	public void releaseAllVideo() {
		try
		{
			if (videoPlayerMap != null) { 
				for (Integer vId : videoPlayerMap.keySet()) {
					VideoPlayer vp = videoPlayerMap.get(vId);
					vp.onDestroy();
				}
				videoPlayerMap.clear();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Static, so it reports the last pause or resume made by any instance, for video or audio.
	 */
	public static boolean isGlobalPaused() {
		return is_global_paused;
	}

	/**
	 * This class is the interface between JavaScript and Activity
	 */
	public class JavaScriptInterface {

		/**
		 * The drawing counter is post-incremented, so the first drawing id is 0. The player
		 * counter is pre-incremented, so the first player id is 1. One player counter serves both
		 * audio and video.
		 */
		private int mDrawingAPICounter = 0;
		private int playerId = 0;
		
		/**
		 * Routes a player command. The JSON's "playerType" picks the video or the audio code,
		 * "playerId" (0 when missing) travels in arg1, and the original string goes in obj for the
		 * handler to parse again. An audioId of 0 marks commands with no audio form (setVolume,
		 * hide, playSeek, unhide), so audio players receive nothing for them. An unknown
		 * playerType sends nothing at all.
		 */
		public void playerHandler(String value, int videoId, int audioId) {
			try {
				JSONObject json = new JSONObject(value);
				String playerType = json.optString("playerType");
				int id = json.optInt("playerId");
				if ("VideoPlayer".equals(playerType)) {
					mHandler.sendMessage(mHandler.obtainMessage(videoId, id, 0, value));
				} else if ("AudioPlayer".equals(playerType) && audioId != 0) {
					mHandler.sendMessage(mHandler.obtainMessage(audioId, id, 0, value));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns the new id at once, before the player exists. The create message is queued
		 * first, so commands posted afterwards for this id find the player. The counter advances
		 * even when the JSON is invalid or the type is unknown, and such an id never gets a
		 * player.
		 */
		public int createPlayer(String value) {
			playerId++;
			try {
				JSONObject json = new JSONObject(value);
				String playerType = json.optString("playerType");
				if ("VideoPlayer".equals(playerType)) {
					mHandler.sendMessage(mHandler.obtainMessage(CREATE_VIDEO, playerId, 0, value));
				} else if ("AudioPlayer".equals(playerType)) {
					mHandler.sendMessage(mHandler.obtainMessage(CREATE_AUDIO, playerId, 0, value));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return playerId;
		}

		public void loadPlayer(String value) {
			playerHandler(value, LOAD_VIDEO, LOAD_AUDIO);
		}

		public void play(String value) {
			playerHandler(value, PLAY_VIDEO, PLAY_AUDIO);
		}

		public void setVolume(String value) {
			playerHandler(value, SET_VOLUME, 0);
		}

		public void pause(String value) {
			playerHandler(value, PAUSE_VIDEO, PAUSE_AUDIO);
		}

		public void hide(String value) {
			playerHandler(value, HIDE_PLAYER, 0);
		}

		public void playSeek(String value) {
			playerHandler(value, PLAY_SEEK, 0);
		}

		public void unhide(String value) {
			playerHandler(value, UNHIDE_PLAYER, 0);
		}

		public void stop(String value) {
			playerHandler(value, STOP_VIDEO, STOP_AUDIO);
		}

		public void release(String value) {
			playerHandler(value, RELEASE_VIDEO, RELEASE_AUDIO);
		}


// ---------------------------------------------------------------------------------------------------------------------
//  Network operations
// ---------------------------------------------------------------------------------------------------------------------

		public void getJSON(String value) {
			// These network methods only queue the request; the handler passes it to networkAPI on
			// its own thread, and results reach the page solely through the named callback.
			mHandler.sendMessage(mHandler.obtainMessage(NETWORK_GET_JSON, 0, 0, value));
		}

		public void networkGetString(String value) {
			mHandler.sendMessage(mHandler.obtainMessage(NETWORK_GET_STRING, 0, 0, value));
		}

		public void sendJSON(String value) {
			mHandler.sendMessage(mHandler.obtainMessage(NETWORK_SEND_JSON, 0, 0, value));
		}

		public void sendMultipartData(String value) {
			mHandler.sendMessage(mHandler.obtainMessage(NETWORK_SEND_MULTIPART_DATA, 0, 0, value));
		}

		public void getFile(String value) {
			mHandler.sendMessage(mHandler.obtainMessage(NETWORK_GET_FILE, 0, 0, value));
		}

		public void getImage(String value) {
			mHandler.sendMessage(mHandler.obtainMessage(NETWORK_GET_IMAGE, 0, 0, value));
		}

		public void replaceCachedFile(String value) {
			// replaceCachedFile and deleteCachedItem call networkAPI directly on the calling
			// thread, not through the handler.
			networkAPI.replaceCachedFile(value);
		}

		public void clearCache(String value) {
			// The cache is cleared before the callback message is queued, so the page's callback
			// runs after Utils.clearCache has returned.
			Utils.clearCache(mContext, true, null);
			mHandler.sendMessage(mHandler.obtainMessage(NETWORK_CLEAR_CACHE_CALLBACK, 0, 0, value));
		}

		public void deleteCachedItem(String value) {
			networkAPI.deleteCachedItem(value);
		}

		public void isConnected(String value) {
			mHandler.sendMessage(mHandler.obtainMessage(NETWORK_IS_CONNECTED, 0, 0, value));
		}

// ---------------------------------------------------------------------------------------------------------------------
// Drawing API
// ---------------------------------------------------------------------------------------------------------------------
		
		public void runAction(int managerId, String value) {
			// Logs each action request to standard output before queuing it.
			System.out.println("runAction: " + value);
			mHandler.sendMessage(mHandler.obtainMessage(RUN_ACTION_ON_TARGET, managerId, 0, value));
		}
		
		public void removeAllActions(int managerId) {
			// Carries no obj; the handler reads only the manager id.
			mHandler.sendMessage(mHandler.obtainMessage(REMOVE_ALL_ACTION_FROM_MANAGER, managerId, 0));
		}

		public void associateWithTarget(int managerId, String json) {
			mHandler.sendMessage(mHandler.obtainMessage(ASSOCIATE_MANAGER_WITH_VIEW, managerId, 0, json));
		}

		public void setSpeedByTag(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(SET_SPEED_BY_ACTION_TAG, 0, 0, json));
		}

		public int createDrawingAPI(String json) {
			// Returned before the DrawingAPI exists; queue order lets later drawView calls with
			// this id find it.
			int id = mDrawingAPICounter++;
			mHandler.sendMessage(mHandler.obtainMessage(DRAWING_CREATE_API, id, 0, json));

			return id;
		}

		public void drawView(int id, String json) {
			mHandler.sendMessage(mHandler.obtainMessage(DRAWING_DRAW_VIEW, id, 0, json));
		}

		public void drawViews(int id, String json) {
			mHandler.sendMessage(mHandler.obtainMessage(DRAWING_DRAW_VIEWS, id, 0, json));
		}

		public void removeView(int id, String json) {
			mHandler.sendMessage(mHandler.obtainMessage(DRAWING_REMOVE_VIEW, id, 0, json));
		}

		public void removeViews(int id, String json) {
			mHandler.sendMessage(mHandler.obtainMessage(DRAWING_REMOVE_VIEWS, id, 0, json));
		}

		public void onClickHandled() {
			mHandler.sendMessage(mHandler.obtainMessage(DRAWING_CLICK_HANDLED));
		}

		public void destroy() {
			// Always sends id 0, whichever drawing API the page means.
			mHandler.sendMessage(mHandler.obtainMessage(DRAWING_DESTROY, 0, 0));
		}

		/**
		 * The callback id becomes the whole payload, which the DRAWING_CALLBACK case sends back
		 * unchanged once the earlier drawing messages have been handled.
		 */
		public void doWhenReady(int callback_id) {
			try {
				mHandler.sendMessage(mHandler.obtainMessage(
						DRAWING_CALLBACK, new JSONObject()
								.put("callback", callback_id)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void createLayout2(int id, int view_id, String json) {
			mHandler.sendMessage(mHandler.obtainMessage(DRAWING_CREATE_LAYOUT2,
					id, view_id, json));
		}

// ---------------------------------------------------------------------------------------------------------------------
// Progress bar interface
// ---------------------------------------------------------------------------------------------------------------------

		public void setProgress(int value) {
			// The progress value travels in arg1 with no obj.
			mHandler.sendMessage(mHandler.obtainMessage(REPORT_WEB_VIEW_LOADING_PROGRESS, value, 0, null));
		}

		public void endProgress() {
			mHandler.sendMessage(mHandler.obtainMessage(REPORT_WEB_VIEW_FINISH_LOADING, 0, 0, null));
		}

// ---------------------------------------------------------------------------------------------------------------------
// Local preferences
// ---------------------------------------------------------------------------------------------------------------------

		public void putCollection(String json) {
			// Local preference calls run directly on the calling thread and return their values
			// synchronously; getCollection's result is turned into a string with toString.
			mLocalPreferenceAPI.putCollection(json);
		}

		public String getCollection(String key) {
			return mLocalPreferenceAPI.getCollection(key).toString();
		}

		public void putString(String json) {
			mLocalPreferenceAPI.putString(json);
		}

		public void putInteger(String json) {
			mLocalPreferenceAPI.putInteger(json);
		}

		public void putLong(String json) {
			mLocalPreferenceAPI.putLong(json);
		}

		public void putBoolean(String json) {
			mLocalPreferenceAPI.putBoolean(json);
		}

		public String getString(String json) {
			return mLocalPreferenceAPI.getString(json);
		}

		public int getInteger(String json) {
			return mLocalPreferenceAPI.getInteger(json);
		}

		public long getLong(String key) {
			return mLocalPreferenceAPI.getLong(key);
		}

		public boolean getBoolean(String json) {
			return mLocalPreferenceAPI.getBoolean(json);
		}

		public void clearLocalPreferences() {
			mLocalPreferenceAPI.clear();
		}

		public String getAppConfigValue(String key) {
			return mLocalPreferenceAPI.getAppConfigValue(key);
		}

// ---------------------------------------------------------------------------------------------------------------------
// Qasar operations
// ---------------------------------------------------------------------------------------------------------------------

		public void releaseQasarSocket() {
			// Only socket release goes through the handler; the Qasar calls below reach mQasarAPI
			// directly on the calling thread.
			mHandler.sendMessage(mHandler.obtainMessage(RELEASE_QASAR_SOCKET, 0, 0, ""));
		}

		public void init(String json) {
			mQasarAPI.init(json);
		}

		public void setRecognizingTimeOut(String json) {
			mQasarAPI.setRecognizingTimeOut(json);
		}

		public void setGrammar(String json) {
			mQasarAPI.setGrammar(json);
		}

		public void setMasterVolume(String json) {
			mQasarAPI.setMasterVolume(json);
		}

		public void setMicTestParams(String json) {
			mQasarAPI.setTestParams(json);
		}

		public void startRecognizing(String json) {
			mQasarAPI.startRecognizing(json);
		}

		public void stopRecognizing() {
			mQasarAPI.stopRecognizing();
		}

		public void stopAndSendToASR() {
			mQasarAPI.stopAndSendToASR();
		}


// ---------------------------------------------------------------------------------------------------------------------
// Device operations
// ---------------------------------------------------------------------------------------------------------------------

		public String getLogFile(String js)
		{
			// Reads the log synchronously and returns it. It also posts the log together with the
			// caller's JSON as DEVICE_GET_LOG_FILE, so the callback named there receives a cleaned
			// copy. If js is not valid JSON, the log is never read and nothing is posted.
			String log="";
			try {
				JSONObject json = new JSONObject(js);
				log = mDeviceAPI.getLogFile();
				json.put("log", log);
				mHandler.sendMessage(mHandler.obtainMessage(DEVICE_GET_LOG_FILE, 0, 0, json));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return log;
		}

		public void sendLogEmail(String js)
		{
			mHandler.sendMessage(mHandler.obtainMessage(DEVICE_SEND_LOG, 0, 0, js));
		}

		public void sendDatabaseEmail(String js)
		{
			mHandler.sendMessage(mHandler.obtainMessage(DEVICE_SEND_DATABASE, 0, 0, js));
		}

		public void runApplication(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(DEVICE_RUN_APPLICATION, 0, 0, json));
		}

		public boolean canRunApplication(String json) {
			// A synchronous check that takes the same package-name string runApplication posts, so
			// the page can test before launching.
			return Utils.checkIfAppInstalled(mContext, json);
		}

		public void setDeviceKeysListener(String json) {
			// Listener registration goes straight to mDeviceAPI; the
			// DEVICE_SET_*_LISTENER_CALLBACK cases format the payloads posted to those codes.
			mDeviceAPI.setDeviceKeysListener(json);
		}

		public void setOnBackListener(String json) {
			mDeviceAPI.setOnBackListener(json);
		}

		public void setOnPauseListener(String json) {
			mDeviceAPI.setOnPauseListener(json);
		}

		public void setOnResumeListener(String json) {
			mDeviceAPI.setOnResumeListener(json);
		}

		public void isLandscape(String json) {
			mDeviceAPI.isLandscape(json);
		}

		public void displaySpinner(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(DEVICE_DISPLAY_SPINNER, 0, 0, json));
		}

		public void hideSpinner() {
			mHandler.sendMessage(mHandler.obtainMessage(DEVICE_HIDE_SPINNER, 0, 0, null));
		}

		public void displayMessageBox(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(DEVICE_DISPLAY_MESSAGE_BOX, 0, 0, json));
		}

		public void displayConfirmationBox(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(DEVICE_DISPLAY_CONFIRMATION_BOX, 0, 0, json));
		}

		public void pauseAllAudio() {
			
			// Shares the static flag with pauseAllVideo. Iterating the ConcurrentHashMap from this
			// thread tolerates entries being added or removed by the handler at the same time.
			is_global_paused = true;

			for (AudioPlayer audioPlayer : audioPlayerMap.values()) {
				audioPlayer.onSystemPause();
			}
		}

		public void resumeAllAudio() {
			
			is_global_paused = false;

			for (AudioPlayer audioPlayer : audioPlayerMap.values()) {
				audioPlayer.onSystemResume();
			}
			
		}
		
		public void stopAllAudio() {
			// Stops every audio player without changing the shared pause flag.
			for (AudioPlayer audioPlayer : audioPlayerMap.values()) {
				audioPlayer.stop();
			}
		}

		public void openCachedFile(String json) {
			mDeviceAPI.openCachedFile(json);
		}

		public void startBrowser(String json) {
			mDeviceAPI.startBrowser(json);
		}

		public void openChildBrowser(String json) {
			mDeviceAPI.openChildBrowser(json);
		}

		public void closeChildBrowser() {
			mDeviceAPI.closeChildBrowser();
		}

		public void getDeviceInfo(String json) {
			mDeviceAPI.getDeviceInfo(json);
		}
		
		public void getDeviceId(String json) {
			mDeviceAPI.getDeviceId(json);
		}

		public void installApplicationUpdate(String json) {
			mDeviceAPI.installApplicationUpdate(json);
		}
		
		public void getScreenshot(String json) {
			// The screenshot, GUID and cookie requests run on the handler thread, where the
			// WebView's root view and loadUrl are used.
			mHandler.sendMessage(mHandler.obtainMessage(DEVICE_GET_SCREENSHOT, 0, 0, json));
		}

		public void getGUID(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(DEVICE_GET_GUID, 0, 0, json));
		}

		public void clearCookie(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(DEVICE_CLEAR_COOKIE, 0, 0, json));
		}

		public void runFavorites() {
			mHandler.sendMessage(mHandler.obtainMessage(DEVICE_RUN_FAVORITES, 0, 0, null));
		}

		public void runSettings() {
			mHandler.sendMessage(mHandler.obtainMessage(DEVICE_RUN_SETTINGS, 0, 0, null));
		}

// ---------------------------------------------------------------------------------------------------------------------
// Localization operations
// ---------------------------------------------------------------------------------------------------------------------		
		
		public void getSystemLanguage(String json) {
			mLocalizationAPI.getSystemLanguage(json);
		}
		
		/**
		 * Returns the user language synchronously, unlike getSystemLanguage, which answers through
		 * a callback.
		 */
		public String getUserLanguage() {
			return mLocalizationAPI.getUserLanguage();
		}

		public void isLanguageNotificationSupported(String json) {
			mLocalizationAPI.isLanguageNotificationSupported(json);
		}

		public void setOnLanguageChangeCallback(String json) {
			mLocalizationAPI.setOnLanguageChangeCallback(json);
		}

// ---------------------------------------------------------------------------------------------------------------------
// Device management operations
// ---------------------------------------------------------------------------------------------------------------------

		public void exitApplication(String json) {
			// Exit, refresh and keyboard requests are queued so they run on the handler's thread.
			mHandler.sendMessage(mHandler.obtainMessage(DEVICE_EXIT_APP, 0, 0, json));
		}

		public void forceScreenRefresh() {
			mHandler.sendMessage(mHandler.obtainMessage(DEVICE_FORCE_SCREEN_REFRESH, 0, 0, null));
		}

		public void showSoftKeyboard() {
			mHandler.sendMessage(mHandler.obtainMessage(DEVICE_SHOW_SOFT_KEYBOARD, 0, 0, null));
		}

// ---------------------------------------------------------------------------------------------------------------------
// Lesson operations
// ---------------------------------------------------------------------------------------------------------------------
		
		public void lessonRun(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(LESSON_RUN, 0, 0, json));
		}
		
		public void runURL(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(LESSON_RUN_URL, 0, 0, json));
		}

// ---------------------------------------------------------------------------------------------------------------------
// Payments operations
// ---------------------------------------------------------------------------------------------------------------------
		
		public void purchase(String json) {
			// Payment calls go directly to mPaymentsAPI; the PAYMENT_*_CALLBACK cases format the
			// payloads posted to those codes.
			mPaymentsAPI.purchase(json);
		}
		
		public void getProductInfo(String json) {
			mPaymentsAPI.getProductInfo(json);
		}

// ---------------------------------------------------------------------------------------------------------------------
// Share network operations
// ---------------------------------------------------------------------------------------------------------------------

		public void share(String json) {
			// All four SNS requests are parsed and run on the handler thread.
			mHandler.sendMessage(mHandler.obtainMessage(SNS_SHARE, 0, 0, json));
		}

		public void canShare(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(SNS_CAN_SHARE, 0, 0, json));
		}

		public void canLogin(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(SNS_CAN_LOGIN, 0, 0, json));
		}

		public void authorize(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(SNS_AUTH, 0, 0, json));
		}

// ---------------------------------------------------------------------------------------------------------------------
// Database operations
// ---------------------------------------------------------------------------------------------------------------------
		public void updateOrInsert(String json) {
			// Both database requests are parsed from JSON on the handler thread before reaching
			// mDatabaseAPI.
			mHandler.sendMessage(mHandler.obtainMessage(DATABASE_UPDATE_OR_INSERT, 0, 0, json));
		}

		public void selectSQL(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(DATABASE_SELECT_SQL, 0, 0, json));
		}
		
// ---------------------------------------------------------------------------------------------------------------------
// Beekeeper operations
// ---------------------------------------------------------------------------------------------------------------------
		public void beekeeperSSOLogin(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(BEEKEEPER_SSO_LOGIN, 0, 0, json));
		}

		/**
		 * The json argument is posted, but the logout and show-UI cases ignore it.
		 */
		public void beekeeperLogout(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(BEEKEEPER_LOGOUT, 0, 0, json));
		}
		
		public void beekeeperShowUI(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(BEEKEEPER_SHOW_UI, 0, 0, json));
		}

		public void beekeeperIsReady(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(BEEKEEPER_IS_READY, 0, 0, json));
		}
		
		/**
		 * Posts a null obj; the prepare case reads nothing from the message.
		 */
		public void beekeeperPrepare() {
			mHandler.sendMessage(mHandler.obtainMessage(BEEKEEPER_PREPARE, 0, 0, null));
		}

// ---------------------------------------------------------------------------------------------------------------------
// Image picker operations
// ---------------------------------------------------------------------------------------------------------------------
		public void isSourceTypeAvailable(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(IMAGE_PICKER_IS_SOURCE_TYPE_AVAILABLE, 0, 0, json));
		}

		public void pickImage(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(IMAGE_PICKER_PICK_IMAGE, 0, 0, json));
		}

		public void takePicture(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(IMAGE_PICKER_TAKE_PICTURE, 0, 0, json));
		}

		public void clipImage(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(IMAGE_PICKER_CLIP_IMAGE, 0, 0, json));
		}

		public void getBase64Data(String json) {
			mHandler.sendMessage(mHandler.obtainMessage(IMAGE_PICKER_GET_BASE64_DATA, 0, 0, json));
		}

		// JavaScript interface for setOnNotificationIdReceiveListener
		public void setOnNotificationIdReceiveListener(String json) {
			// The arrive and open listeners return the int that mNotificationAPI gives back;
			// registration happens directly on the calling thread.
			mNotificationAPI.setOnNotificationIdReceiveListener(json);
		}

		// JavaScript interface for setOnNotificationArriveListener
		public int setOnNotificationArriveListener(String json) {
			return mNotificationAPI.setOnNotificationArriveListener(json);
		}

		// JavaScript interface for setOnNotificationOpenListener
		public int setOnNotificationOpenListener(String json) {
			return mNotificationAPI.setOnNotificationOpenListener(json);
		}

		// JavaScript interface for removeNotificationArriveListener
		public void removeNotificationArriveListener(String json) {
			mNotificationAPI.removeNotificationArriveListener(json);
		}

		// JavaScript interface for removeNotificationOpenListener
		public void removeNotificationOpenListener(String json) {
			mNotificationAPI.removeNotificationOpenListener(json);
		}

		// JavaScript interface for createAlarm
		public void createAlarm(String json) {
			// Alarm calls go directly to mAlarmAPI; the shared ALARM_*_CALLBACK case formats the
			// results posted to those codes.
			mAlarmAPI.createAlarm(json);
		}

		// JavaScript interface for removeAlarm
		public void removeAlarm(String json) {
			mAlarmAPI.removeAlarm(json);
		}

		// JavaScript interface for removeAllAlarms
		public void removeAllAlarms(String json) {
			mAlarmAPI.removeAllAlarms(json);
		}

		// JavaScript interface for getAllAlarms
		public void getAllAlarms(String json) {
			mAlarmAPI.getAllAlarms(json);
		}
	}
}
