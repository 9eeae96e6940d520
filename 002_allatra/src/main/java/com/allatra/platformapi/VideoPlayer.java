package com.allatra.platformapi;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page's video player (JavaBridge CREATE_VIDEO ... SET_VOLUME): a surface at "left"/"top" ("width" x
 * "height", px) in the video layout over the page, playing "url". While it plays, the page's
 * "progressCallback" gets [position, duration] in ms (PROGRESS_VIDEO_CALLBACK), and once more when it stops.
 */
public class VideoPlayer {
	private static final String TAG = "VideoPlayer";
	private static final int PROGRESS_INTERVAL = 250;

	private final Context mContext;
	private final Handler mHandler;
	private final RelativeLayout mLayout;
	private final SurfaceView mSurface;
	private MediaPlayer mPlayer;
	private String mProgressCallback;
	private boolean mPrepared;
	private boolean mPlayWhenPrepared;
	private boolean mPausedBySystem;
	private int mSeekStart = -1;
	private int mSeekEnd = -1;

	private final Runnable mProgress = new Runnable() {
		@Override
		public void run() {
			if (mPlayer == null) {
				return;
			}
			if (mSeekEnd >= 0 && mPlayer.isPlaying() && mPlayer.getCurrentPosition() >= mSeekEnd) {
				mPlayer.pause();
				mSeekEnd = -1;
			}
			reportProgress();
			if (mPlayer.isPlaying()) {
				mHandler.postDelayed(this, PROGRESS_INTERVAL);
			}
		}
	};

	public VideoPlayer(Context context, RelativeLayout layout, WebView webView, JSONObject json, Handler handler)
			throws JSONException {
		mContext = context;
		mLayout = layout;
		mHandler = handler;
		mProgressCallback = json.optString("progressCallback", null);
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mPrepared = true;
				if (mSeekStart >= 0) {
					mPlayer.seekTo(mSeekStart);
					mSeekStart = -1;
				}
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
		mSurface = new SurfaceView(context);
		mSurface.setZOrderMediaOverlay(true);
		mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				if (mPlayer != null) {
					mPlayer.setDisplay(holder);
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (mPlayer != null) {
					mPlayer.setDisplay(null);
				}
			}
		});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				json.optInt("width", RelativeLayout.LayoutParams.MATCH_PARENT),
				json.optInt("height", RelativeLayout.LayoutParams.MATCH_PARENT));
		params.leftMargin = json.optInt("left");
		params.topMargin = json.optInt("top");
		mLayout.addView(mSurface, params);
		if (json.has("url")) {
			load(json);
		}
	}

	public void load(JSONObject json) throws JSONException {
		String url = json.getString("url");
		mProgressCallback = json.optString("progressCallback", mProgressCallback);
		mHandler.removeCallbacks(mProgress);
		mPrepared = false;
		mPlayWhenPrepared = false;
		mPausedBySystem = false;
		mSeekStart = -1;
		mSeekEnd = -1;
		try {
			mPlayer.reset();
			AudioPlayer.setDataSource(mContext, mPlayer, url);
			if (mSurface.getHolder().getSurface() != null && mSurface.getHolder().getSurface().isValid()) {
				mPlayer.setDisplay(mSurface.getHolder());
			}
			mPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "cannot load " + url, e);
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
		mSeekEnd = -1;
		if (mPrepared) {
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
			}
			mPlayer.seekTo(0);
			mHandler.removeCallbacks(mProgress);
			reportProgress();
		}
	}

	public void hide() {
		mSurface.setVisibility(View.INVISIBLE);
	}

	public void unhide() {
		mSurface.setVisibility(View.VISIBLE);
	}

	public void release() {
		mHandler.removeCallbacks(mProgress);
		mPrepared = false;
		mPlayWhenPrepared = false;
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mLayout.removeView(mSurface);
	}

	/** volume: 0 (mute) .. 100. */
	public void setVolume(int volume) {
		if (mPlayer != null) {
			float level = Math.max(0, Math.min(100, volume)) / 100f;
			mPlayer.setVolume(level, level);
		}
	}

	/** Plays from start until end (ms); an end below 0 plays to the end. */
	public void playSeek(int start, int end) {
		mSeekEnd = end;
		if (mPrepared) {
			mPlayer.seekTo(start);
		} else {
			mSeekStart = start;
		}
		play();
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

	public void onDestroy() {
		release();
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
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.PROGRESS_VIDEO_CALLBACK, json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
