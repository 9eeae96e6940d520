/*
 * Hosts a full-screen WebView web app and links it to native services through a JavaBridge.
 * onCreate reads intent extras to pick the layout, the splash or plain progress bar, WebView
 * settings and the start URL, then loads it. In the default mode the activity builds its own
 * JavaBridge and registers a JavascriptInterface as "qasarBridge". In "inheritParentJavaBridge"
 * mode it reuses the last JavaBridge and reports page loads, failures and cancels to that bridge's
 * device API. Lifecycle, back, D-pad, activity-result and WeChat callbacks are all forwarded to
 * the bridge, so onCreate must have run before any of them.
 */
package com.allatra;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allatra.helper.Localization;
import com.allatra.helper.Utils;
import com.allatra.platformapi.JavaBridge;
import com.allatra.service.AudioPlayTask;
import com.allatra.service.Settings;
import com.allatra.sns.wechat.WXHelper;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that runs either a top-level web page or a child browser page; the most recently
 * created instance is reachable through getLastInstance.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WIGActivity extends AllatraActivity implements IWXAPIEventHandler {
	/**
	 * A result for this code sends the pending destroyCallback to the page; 101 and 102 go to the
	 * image picker API instead.
	 */
	public static final int REQUEST_CODE_RUN_URL = 100;
	public static final int REQUEST_CODE_TAKE_PICTURE = 101;
	public static final int REQUEST_CODE_PICK_IMAGE = 102;
	private JavascriptInterface bridge;
	private WebView webView;
	private RelativeLayout splashScreen;
	private ProgressBar progressBar;
	private TextView progressLabel;
	private RelativeLayout videoLayout;
	/**
	 * Set on every onCreate and never cleared here, so it points at the newest instance even after
	 * that instance is destroyed.
	 */
	private static WIGActivity lastInstance = null;
	private ChangeProgressLabelColorTask changeColorTask;
	private Handler handler;
	/**
	 * Percent of the progress bar that page loading fills in splash mode; changeProgress fills the
	 * rest. Defaults to 100.
	 */
	private int progressLimit;
	private boolean displaySplash;
	/**
	 * When true, reaching 100 never hides the splash; something must call endProgress.
	 */
	private boolean progressHideManagedByJS;
	/**
	 * Overwritten in onCreate by Settings.getAPIHost in the default mode; shouldOverrideUrlLoading
	 * compares link hosts against it.
	 */
	private String server = "http://host.example";
	private JavaBridge javaBridge;
	private boolean stopSoundsOnPause;
	private boolean inheritParentJavaBridge;
	/**
	 * Callback id read from the intent of the last startActivityForResult; -1 means no callback is
	 * pending.
	 */
	private int destroyCallback = -1;
	/**
	 * One-shot: cleared after the first activity result it receives.
	 */
	private Handler paymentHandler = null;
	public static final String LAUNCH_MODE_KEY = "launchMode";
	public static final String LAUNCH_MODE_SIGNUP = "signin";
	public static final String LAUNCH_MODE_LOGIN = "login";
	public static final String LAUNCH_MODE_FEEDBACK = "feedback";
	public static final String LAUNCH_MODE_CHANGE_PASS = "changePass";
	public static final String LAUNCH_MODE_PURCHASE = "payment";
	public static final String LAUNCH_MODE_LICENSE = "license";
	public static final String LAUNCH_MODE_PRELOAD_HOME_SCREEN = "homeScreenPreloader";
	public static final String LAUNCH_MODE_PRELOAD_PACKAGE = "packagePreloader";
	public static final String URL_PARAMS_KEY = "urlParams";
	public static final String PACKAGE_ID_KEY = "preloadPackageId";
	public static final String PURCHASE_PACKAGE_ID_KEY = "purchasePackageId";
	public static final String PURCHASE_PACKAGE_NAME_KEY = "purchasePackageName";
	public static final String PURCHASE_PACKAGE_PHOTO_KEY = "purchasePackagePhoto";
	/**
	 * These three keys match the literal extras that onCreate reads.
	 */
	public static final String PARAM_PROGRESS_LIMIT = "WebViewProgressLimit";
	public static final String PARAM_DISPLAY_SPLASH = "WebViewDisplaySplash";
	public static final String PARAM_PROGRESS_HIDE_MANAGED_BY_JS = "WebViewProgressHideManagedByJS";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WIGActivity.lastInstance = this;
		// Keeps the display on for as long as this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Intent intent = getIntent();
		stopSoundsOnPause = intent.getBooleanExtra("StopSoundsOnPause", false);
		boolean isFullScreen = intent.getBooleanExtra("FullScreen", false);
		if (isFullScreen) {
			setContentView(R.layout.activity_wig_full);
		} else {
			setContentView(R.layout.activity_wig);
		}
		webView = (WebView) findViewById(R.id.webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		this.progressLimit = intent.getIntExtra("WebViewProgressLimit", 100);
		this.displaySplash = intent.getBooleanExtra("WebViewDisplaySplash", false);
		this.progressHideManagedByJS = intent.getBooleanExtra("WebViewProgressHideManagedByJS", false);
		boolean hideActionBar = intent.getBooleanExtra("HideActionBar", false);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.actionbar);
		// Hiding the action bar fragment leaves it in the layout; otherwise only its back label is
		// localized.
		if (hideActionBar) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(fragment);
			ft.commit();
		} else if (fragment != null) {
			TextView backLabel = (TextView) fragment.getView().findViewById(R.id.back);
			if (backLabel != null) {
				backLabel.setText(Localization.getLocalizedText(this, "Back"));
			}
		}
		WXHelper.init(this, intent);
		PushNotificationManager.register(getApplicationContext());
		boolean loadWithOverviewMode = intent.getBooleanExtra("LoadWithOverviewMode", true);
		boolean useWideViewPort = intent.getBooleanExtra("UseWideViewPort", true);
		Log.d("Allatra", "WIGActivity params: LoadWithOverviewMode=" + loadWithOverviewMode + " useWideViewPort="
				+ useWideViewPort);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(loadWithOverviewMode);
		webSettings.setUseWideViewPort(useWideViewPort);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		if (this.displaySplash) {
			splashScreen = (RelativeLayout) findViewById(R.id.splashScreen);
			if (splashScreen != null) {
				splashScreen.bringToFront();
				splashScreen.setVisibility(View.VISIBLE);
			}
		}
		// Always created because onDestroy releases its two players, but it is exposed to the page
		// only when the parent bridge is not inherited.
		bridge = new JavascriptInterface(this);
		if (intent.getBooleanExtra("inheritParentJavaBridge", false) == false) {
			webView.addJavascriptInterface(bridge, "qasarBridge");
		}
		webView.setWebViewClient(new MyWebViewClient());
		if (this.displaySplash) {
			progressBar = (ProgressBar) findViewById(R.id.progress);
			progressLabel = (TextView) findViewById(R.id.progress_label);
			if (progressLabel != null) {
				progressLabel.setText(Localization.getLocalizedText(this, "Loading"));
			}
			handler = new Handler();
			// Starts the label color animation at once, stepping every 2 ms.
			changeColorTask = new ChangeProgressLabelColorTask(handler, 2);
		} else {
			progressBar = (ProgressBar) findViewById(R.id.progress1);
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (progressBar != null) {
					progressBar.setProgress(progress);
					// Shows the bar again when a new load starts after an earlier load hid it.
					if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
						progressBar.setVisibility(ProgressBar.VISIBLE);
					}
					if (displaySplash) {
						// Scales load progress into the first progressLimit percent. With a limit
						// of 60, progress 50 gives 30 and a finished page gives 60, so the
						// automatic endProgress below only fires when the limit is 100 (100 * 1.0
						// = 100).
						int nProgress = (int) (progress * (progressLimit / 100.0));
						progressBar.setProgress(nProgress);
						if (progressHideManagedByJS == false && nProgress == 100) {
							endProgress();
						}
					} else {
						progressBar.setProgress(progress);
						if (progress == 100) {
							progressBar.setVisibility(ProgressBar.GONE);
						}
					}
				}
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

		});
		// Unless "Focusable" is set, the WebView never takes focus, so key events reach
		// dispatchKeyEvent and the device API instead.
		if (intent.getBooleanExtra("Focusable", false) == false) {
			webView.setFocusable(false);
			webView.setFocusableInTouchMode(false);
		}
		this.inheritParentJavaBridge = intent.getBooleanExtra("inheritParentJavaBridge", false);
		String url = "";
		// URL building. With LocalURL set and version 3, the URL stays as given and "?v=3" goes
		// into urlParams. With PlayURL "/play" it becomes server + "/play?v=3". A PlayURL starting
		// with "http" is used unchanged. With neither extra the URL stays empty.
		if (inheritParentJavaBridge == false) {
			javaBridge = JavaBridge.getInstance(this, webView);
			String urlParams = intent.getStringExtra(URL_PARAMS_KEY);
			Log.d("WIGActivity", "URL_PARAMS_KEY: " + urlParams);
			int version = Utils.getMajorVersion(this);
			String localUrl = intent.getStringExtra("LocalURL");
			Log.d("WIGActivity", "LocalURL: " + localUrl);
			String playUrl = intent.getStringExtra("PlayURL");
			server = Settings.getAPIHost(this);
			if (localUrl != null) {
				url = localUrl;
				if (urlParams == null) {
					urlParams = "";
				}
				// The version is added to urlParams, not to the loaded URL; the page reads the
				// parameters from the shared preferences written below.
				urlParams += ((urlParams.contains("?")) ? "&" : "?") + "v=" + version;
			} else {
				if (playUrl != null) {
					if (playUrl.startsWith("http")) {
						url = playUrl;
					} else {
						url = server + playUrl;
						url += ((url.contains("?")) ? "&" : "?") + "v=" + version;
					}
				}
			}
			String spid = Settings.getSPID(this);
			// getSPID must not return null here. Only SPID "1015" adds keynav=true, even when
			// urlParams was null before.
			if (spid.equals("1015")) {
				if (urlParams == null) {
					urlParams = "";
				}
				urlParams += ((urlParams.contains("?")) ? "&" : "?") + "keynav=true";
			}
			Log.d("Allatra", "WIGActivity urlParams: " + urlParams);
			SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = sharedPreference.edit();
			edit.putString("urlParams", urlParams);
			// commit writes synchronously, so the value is stored before the page starts loading
			// and reading it.
			edit.commit();
			videoLayout = (RelativeLayout) findViewById(R.id.webviewRoot);
			javaBridge.setVideoLayout(videoLayout);
		} else {
			// Child mode reuses the parent's bridge and loads PlayURL as given, with no version or
			// server prefix. setBaseUrl is skipped so the parent's base URL is kept.
			javaBridge = JavaBridge.getLastInstance();
			url = intent.getStringExtra("PlayURL");
		}
		if (inheritParentJavaBridge == false) {
			javaBridge.setBaseUrl(url);
		}
		Log.d("Allatra", "PlatformAPI run URL:" + url);
		webView.loadUrl(url);
	}

	/**
	 * Maps later progress (0 to 100) onto the part above progressLimit. With a limit of 60,
	 * progress 50 gives 60 + 50 * 0.4 = 80.
	 */
	public void changeProgress(int progress) {
		if (progressBar != null) {
			progressBar.setProgress(progressLimit + (int) (progress * ((100 - progressLimit) / 100.0)));
		}
	}

	/**
	 * Hides the splash and stops the label animation. The progress bar itself is left as it is.
	 */
	public void endProgress() {
		if (splashScreen != null) {
			splashScreen.setVisibility(View.GONE);
		}
		if (changeColorTask != null) {
			changeColorTask.stop();
		}
	}

	public static WIGActivity getLastInstance() {
		return WIGActivity.lastInstance;
	}

	public WebView getView() {
		return this.webView;
	}

	/**
	 * Runs the page's window.onPause if it defines one. Audio is released when StopSoundsOnPause
	 * is set and only paused otherwise, which decides whether onResume can resume it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		String url = "javascript: window.onPause && window.onPause();";
		this.webView.loadUrl(url);
		javaBridge.getQasarAPI().stopRecognizing();
		if (this.stopSoundsOnPause) {
			javaBridge.releaseAllAudio();
		} else {
			javaBridge.getJavaScriptInterface().pauseAllAudio();
		}
		javaBridge.pauseAllVideo();
		javaBridge.getDeviceAPI().onPausePressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only paused audio can be resumed; released audio is not brought back.
		if (!this.stopSoundsOnPause) {
			javaBridge.getJavaScriptInterface().resumeAllAudio();
		}
		javaBridge.resumeAllVideo();
		String url = "javascript: window.onResume && window.onResume();";
		this.webView.loadUrl(url);
		javaBridge.getDeviceAPI().onResumePressed();
	}

	/**
	 * In child mode the parent is told the page was cancelled and the activity closes. Otherwise
	 * the device API may handle back itself by returning true, and the activity then stays open.
	 */
	@Override
	public void onBack(View v) {
		Log.d("Allatra", "WIGActivity::onBack called");
		if (this.inheritParentJavaBridge) {
			javaBridge.getDeviceAPI().onChildBrowserPageCancelled();
		} else {
			boolean enabled = javaBridge.getDeviceAPI().onBack();
			if (enabled) {
				return;
			}
		}
		cleanup();
		super.onBack(v);
	}

	/**
	 * Loads a blank asset page and then replaces the field with a detached WebView, so later
	 * loadUrl calls such as the one in onPause go to a view that is no longer shown.
	 */
	public void cleanup() {
		webView.loadUrl("file:///android_asset/empty.html"); // clear webview to stop processing
		webView.freeMemory();
		webView = new WebView(getApplicationContext());
		if (changeColorTask != null) {
			changeColorTask.stop();
		}
		javaBridge.getQasarAPI().stopRecognizing();
		javaBridge.releaseAllAudio();
		javaBridge.releaseAllVideo();
	}

	@Override
	protected void onDestroy() {
		// bridge is set in every onCreate; this releases both of its MediaPlayers.
		if (bridge != null) {
			bridge.player.release();
			bridge.bgPlayer.release();
		}
		super.onDestroy();
	}

	/**
	 * The hardware back key takes the same path as the on-screen back label.
	 */
	@Override
	public void onBackPressed() {
		onBack(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the menu is empty.
		return true;
	}

	@Override
	public void onReq(BaseReq req) {
		Log.v("WeChat onReq ", "type: " + req.getType());
	}

	/**
	 * WeChat responses go to this activity's bridge, or to the last bridge if this one has none.
	 * Auth sends {"result":{"errorCode":…,"code":…}}, share sends {"result":{"errorCode":…}}, and
	 * other response types are ignored.
	 */
	@Override
	public void onResp(BaseResp resp) {
		Log.d("Wechat onResp", "resp type: " + resp.getClass().getName());
		JavaBridge bridge;
		if (javaBridge != null) {
			bridge = javaBridge;
		} else {
			bridge = JavaBridge.getLastInstance();
		}
		if (bridge != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("errorCode", resp.errCode);
				JSONObject result = new JSONObject();
				if (resp instanceof SendAuth.Resp) {
					SendAuth.Resp authResp = (SendAuth.Resp) resp;
					Log.d("WeChat", "auth code: " + authResp.code);
					json.put("code", authResp.code);
					result.put("result", json);
					bridge.getSNSAPI().fireAuthFinished(result);
				} else if (resp instanceof SendMessageToWX.Resp) {
					result.put("result", json);
					bridge.getSNSAPI().fireShareFinished(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void registerPaymentHandler(Handler handler) {
		this.paymentHandler = handler;
	}

	/**
	 * The destroy callback takes priority over image results for the same result. The payment
	 * handler then gets every result, whatever its request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("Allatra", "WIGActivity.onActivityResult " + requestCode + " " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		if (this.destroyCallback != -1 && requestCode == REQUEST_CODE_RUN_URL) {
			// Sends null as data, so the page receives NativeBridge.resultForCallback(id,null).
			bridge.sendCallback(this.destroyCallback, null);
			this.destroyCallback = -1;
		} else if (requestCode == REQUEST_CODE_TAKE_PICTURE || requestCode == REQUEST_CODE_PICK_IMAGE) {
			javaBridge.getImagePickerAPI().resultCallback(requestCode, resultCode, data);
		}
		if (paymentHandler != null) {
			Log.v("Allatra", "WIGActivity sends message");
			// what is RESULT_OK, arg1 is resultCode, arg2 is requestCode and obj is the result
			// intent.
			paymentHandler.sendMessage(paymentHandler.obtainMessage(Activity.RESULT_OK, resultCode, requestCode, data));
			this.paymentHandler = null;
		}
	}

	/* keys for dpad and enter */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		getWindow().getCurrentFocus();
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// DPAD_UP through DPAD_CENTER covers up, down, left, right and center. Their codes and
			// ENTER are sent to the device API as decimal strings on key-down only, and the event
			// still goes on to the normal dispatch.
			if ((keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER)
					|| keyCode == KeyEvent.KEYCODE_ENTER) {
				Log.i("dispathKeyEvent", "keyCode: " + keyCode);
				javaBridge.getDeviceAPI().onDeviceKeyPressed(String.valueOf(keyCode));
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Every launch resets destroyCallback from the new intent, so a launch without the extra
	 * clears any callback still pending.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		this.destroyCallback = intent.getIntExtra("destroyCallback", -1);
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Mostly logs. In child mode it also reports navigations and errors to the parent bridge's
	 * device API.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.v("Allatra", "onPageFinished: " + url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.v("Allatra", "onReceivedError: " + errorCode + " " + description + " " + failingUrl);
			if (inheritParentJavaBridge) {
				try {
					JSONObject json = new JSONObject();
					json.put("errorCode", errorCode);
					json.put("errorMessage", description);
					json.put("url", failingUrl);
					JSONObject result = new JSONObject();
					result.put("result", json);
					javaBridge.getDeviceAPI().onChildBrowserPageFailed(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			Log.v("Allatra", "onLoadResource: " + url);
			super.onLoadResource(view, url);
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			Log.v("Allatra", "onScaleChanged: " + oldScale + " to " + newScale);
			super.onScaleChanged(view, oldScale, newScale);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			Log.v("Allatra", "shouldInterceptRequest: " + url);
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v("Allatra", "shouldOverrideUrlLoading: " + url);
			if (inheritParentJavaBridge) {
				try {
					JSONObject json = new JSONObject();
					json.put("errorCode", 0);
					json.put("url", url);
					JSONObject result = new JSONObject();
					result.put("result", json);
					javaBridge.getDeviceAPI().onChildBrowserPageLoaded(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// a link to another site opens in the browser, away from this page's bridges
				String host = Uri.parse(url).getHost();
				if (host != null && !host.equals(Uri.parse(server).getHost())
						&& !host.equals(Uri.parse(String.valueOf(getIntent().getStringExtra("PlayURL"))).getHost())) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	/**
	 * Methods called by page script through "qasarBridge". Holds two independent MediaPlayer
	 * channels, player and bgPlayer.
	 */
	public class JavascriptInterface {

		MediaPlayer player = new MediaPlayer();
		MediaPlayer bgPlayer = new MediaPlayer();

		public JavascriptInterface(Context context) {
			// Playback starts as soon as a player finishes preparing; the identity checks keep
			// each listener tied to its own channel.
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				public void onPrepared(MediaPlayer mp) {
					if (mp == player) {
						player.start();
					}
				}
			});
			bgPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				public void onPrepared(MediaPlayer mp) {
					if (mp == bgPlayer) {
						bgPlayer.start();
					}
				}
			});
			// When a clip ends, the page's matching command instance is told to stop so its state
			// follows the player.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				public void onCompletion(MediaPlayer mp) {
					String url = "javascript:playAudioCommand.playingInstance.stop();";
					webView.loadUrl(url);
				}
			});
			bgPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				public void onCompletion(MediaPlayer mp) {
					String url = "javascript:playBackgroundAudioCommand.playingInstance.stop();";
					webView.loadUrl(url);
				}
			});
			Log.i("MainAct", "Constr Javascr");
		}

		public void log(String info) {
			Log.i("AllatraWeb", info);
		}

		/**
		 * Hands the path and player to an AudioPlayTask; playback itself begins in the onPrepared
		 * listener above.
		 */
		public void playStart(String path) {
			Log.i("Javascript", path);
			AudioPlayTask audioTask = new AudioPlayTask(WIGActivity.this, player, "");
			audioTask.execute(path);

		}

		public void playStop() {
			Log.i("Javascript", "playStop");
			player.stop();
		}

		public void bgPlayStart(String path) {
			Log.i("Javascript", path);
			AudioPlayTask audioTask = new AudioPlayTask(WIGActivity.this, bgPlayer, "");
			audioTask.execute(path);
		}

		public void bgPlayStop() {
			Log.i("Javascript", "playStop");
			bgPlayer.stop();
		}

		/**
		 * The recognition methods only log; the recognition that onPause and cleanup stop goes
		 * through the JavaBridge's QasarAPI.
		 */
		public void startRecognition() {
			Log.i("Javascript", "startRecognition");
		}

		public void tapToStop() {
			Log.i("Javascript", "tapToStop");
		}

		public void stopRecognition() {
			Log.i("Javascript", "stopRecognition");
		}

		public void setRecGrammar(String grammar) {
			Log.i("Javascript", "SetRecGrammar: " + grammar);
		}

		public void sendCallback(int callback, String data) {
			Log.v("MY", "sending callback: " + callback + " " + data);
			// data is placed into the script without quotes, so it must already be a JavaScript
			// literal. For example, sendCallback(7, "{\"ok\":1}") runs
			// NativeBridge.resultForCallback(7,{"ok":1}).
			String url = String.format("javascript:NativeBridge.resultForCallback(%s,%s)", callback, data);
			webView.loadUrl(url);
		}

		/**
		 * Accepts the page's init call and does nothing.
		 */
		public void initApp(String userId, String server, String url, String lang, int micTimeOut, int micVol) {
		}
	}

	/**
	 * Starts on construction and keeps changing the loading label's color until stop is called.
	 */
	protected class ChangeProgressLabelColorTask {
		private Handler handler;
		private int interval;
		/**
		 * Index into colors. increment starts at -1 because the first run, at index 0, flips it to
		 * +1.
		 */
		private int currentState = 0;
		private int increment = -1;
		/**
		 * Thirty ARGB values, indices 0 to 29, walked forward and then back.
		 */
		private int colors[] = { 0xFFEF403F, 0xFFEF4443, 0xFFEF4948, 0xFFF04E4D, 0xFFF05252, 0xFFF15756, 0xFFF15C5B,
				0xFFF26160, 0xFFF26565, 0xFFF36A69, 0xFFF36F6E, 0xFFF37373, 0xFFF47878, 0xFFF47D7C, 0xFFF58281,
				0xFFF58686, 0xFFF68B8B, 0xFFF6908F, 0xFFF79594, 0xFFF79999, 0xFFF79E9E, 0xFFF8A3A2, 0xFFF8A7A7,
				0xFFF9ACAC, 0xFFF9B1B1, 0xFFFAB6B5, 0xFFFABABA, 0xFFFBBFBF, 0xFFFBC4C4, 0xFFFCC9C9 };

		private Runnable update = new Runnable() {
			@Override
			public void run() {
				if (progressLabel != null) {
					progressLabel.setTextColor(colors[currentState]);
				}
				// Direction flips at both ends, so the index goes 0, 1 … 29, 28 … 0, 1 and so on,
				// with each end color shown once per turn.
				if (currentState == colors.length - 1 || currentState == 0) {
					increment = -increment;
				}
				currentState += increment;
				// Reschedules itself, so the animation only ends when stop removes the pending
				// run.
				handler.postDelayed(this, interval);
			}
		};

		public ChangeProgressLabelColorTask(Handler handler, int interval) {
			this.handler = handler;
			this.interval = interval;
			handler.postDelayed(update, interval);
		}

		/**
		 * Removes only the pending run; calling it again when nothing is pending has no effect.
		 */
		public void stop() {
			handler.removeCallbacks(update);
		}
	}
}
