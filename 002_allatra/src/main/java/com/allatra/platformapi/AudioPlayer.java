package com.allatra.platformapi;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page's audio player (JavaBridge CREATE_AUDIO ... RELEASE_AUDIO). The sound is loaded from "url", relative
 * to the page. While it plays, the page's "progressCallback" gets [position, duration] in ms
 * (PROGRESS_AUDIO_CALLBACK), and once more when it ends.
 */
public class AudioPlayer {
	private static final String TAG = "AudioPlayer";
	private static final String ASSET_PREFIX = "file:///android_asset/";
	private static final int PROGRESS_INTERVAL = 250;

	private final Context mContext;
	private final Handler mHandler;
	private MediaPlayer mPlayer;
	private String mProgressCallback;
	private boolean mPrepared;
	private boolean mPlayWhenPrepared;
	private boolean mPausedBySystem;

	private final Runnable mProgress = new Runnable() {
		@Override
		public void run() {
			reportProgress();
			if (mPlayer != null && mPlayer.isPlaying()) {
				mHandler.postDelayed(this, PROGRESS_INTERVAL);
			}
		}
	};

	public AudioPlayer(Context context, WebView webView, JSONObject json, String baseUrl, Handler handler)
			throws JSONException {
		mContext = context;
		mHandler = handler;
		mProgressCallback = json.optString("progressCallback", null);
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mPrepared = true;
				if (mPlayWhenPrepared) {
					play();
				}
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mHandler.removeCallbacks(mProgress);
				reportProgress();
			}
		});
		if (json.has("url")) {
			load(json, baseUrl);
		}
	}

	/**
	 * The address of url as seen from the page at baseUrl: absolute urls stay as they are, others are resolved
	 * against the page's folder (file:///android_asset/... for pages from the assets).
	 */
	public static String createRelativePath(String baseUrl, String url) {
		if (url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") || baseUrl == null || baseUrl.length() == 0) {
			return url;
		}
		if (baseUrl.startsWith("http:") || baseUrl.startsWith("https:")) {
			try {
				return new URL(new URL(baseUrl), url).toString();
			} catch (MalformedURLException e) {
				return url;
			}
		}
		String base = baseUrl.replaceFirst("[?#].*$", "");
		String prefix = "";
		if (base.startsWith(ASSET_PREFIX)) {
			prefix = ASSET_PREFIX.substring(0, ASSET_PREFIX.length() - 1);
		} else {
			Matcher scheme = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*").matcher(base);
			if (scheme.find()) {
				prefix = scheme.group();
			}
		}
		String path = url.startsWith("/") ? url : base.substring(prefix.length(), base.lastIndexOf('/') + 1) + url;
		StringBuilder resolved = new StringBuilder();
		LinkedList<String> segments = new LinkedList<String>();
		for (String segment : path.split("/")) {
			if (segment.equals("..")) {
				if (!segments.isEmpty()) {
					segments.removeLast();
				}
			} else if (segment.length() > 0 && !segment.equals(".")) {
				segments.add(segment);
			}
		}
		for (String segment : segments) {
			resolved.append('/').append(segment);
		}
		if (prefix.length() == 0 && !path.startsWith("/") && resolved.length() > 0) {
			resolved.deleteCharAt(0); // a relative page gives a relative path
		}
		return prefix + resolved;
	}

	public void load(JSONObject json, String baseUrl) throws JSONException {
		String url = createRelativePath(baseUrl, json.getString("url"));
		mProgressCallback = json.optString("progressCallback", mProgressCallback);
		mHandler.removeCallbacks(mProgress);
		mPrepared = false;
		mPlayWhenPrepared = false;
		mPausedBySystem = false;
		try {
			mPlayer.reset();
			setDataSource(mContext, mPlayer, url);
			mPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "cannot load " + url, e);
		}
	}

	/** Points player at url: an asset (file:///android_asset/...), a content: or file: uri, a path or a web url. */
	static void setDataSource(Context context, MediaPlayer player, String url) throws IOException {
		if (url.startsWith(ASSET_PREFIX)) {
			AssetFileDescriptor fd = context.getAssets().openFd(url.substring(ASSET_PREFIX.length()));
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			fd.close();
		} else if (url.startsWith("content:")) {
			player.setDataSource(context, Uri.parse(url));
		} else if (url.startsWith("file:")) {
			player.setDataSource(Uri.parse(url).getPath());
		} else {
			player.setDataSource(url);
		}
	}

	public void play() {
		mPausedBySystem = false;
		if (!mPrepared) {
			mPlayWhenPrepared = true;
			return;
		}
		mPlayWhenPrepared = false;
		mPlayer.start();
		mHandler.removeCallbacks(mProgress);
		mHandler.post(mProgress);
	}

	public void pause() {
		mPlayWhenPrepared = false;
		mPausedBySystem = false;
		if (mPrepared && mPlayer.isPlaying()) {
			mPlayer.pause();
			mHandler.removeCallbacks(mProgress);
			reportProgress();
		}
	}

	/** Stops and rewinds to the start. */
	public void stop() {
		mPlayWhenPrepared = false;
		mPausedBySystem = false;
		if (mPrepared) {
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
			}
			mPlayer.seekTo(0);
			mHandler.removeCallbacks(mProgress);
			reportProgress();
		}
	}

	public void release() {
		mHandler.removeCallbacks(mProgress);
		mPrepared = false;
		mPlayWhenPrepared = false;
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void onSystemPause() {
		if (mPlayWhenPrepared) {
			mPlayWhenPrepared = false;
			mPausedBySystem = true;
		} else if (mPrepared && mPlayer.isPlaying()) {
			mPlayer.pause();
			mHandler.removeCallbacks(mProgress);
			mPausedBySystem = true;
		}
	}

	public void onSystemResume() {
		if (mPausedBySystem) {
			play();
		}
	}

	private void reportProgress() {
		if (mProgressCallback == null || mPlayer == null || !mPrepared) {
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("callback", mProgressCallback);
			json.put("position", mPlayer.getCurrentPosition());
			json.put("duration", mPlayer.getDuration());
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.PROGRESS_AUDIO_CALLBACK, json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
