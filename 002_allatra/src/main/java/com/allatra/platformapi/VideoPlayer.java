/*
 * Adds a SurfaceView to the given layout and couples it to the inherited MediaPlayer, with
 * optional range playback. The surface callback attaches or detaches the display as the surface
 * comes and goes, and onDataSource attaches it at once if the surface already exists. playSeek
 * records a start and an end. The start is applied immediately, or by onPrepared after the
 * asynchronous prepare, and onProgress pauses on the first tick that reaches the end. load and
 * stop clear the range.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.os.Handler;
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
public class VideoPlayer extends PagePlayer {
	private final RelativeLayout mLayout;
	private final SurfaceView mSurface;
	/**
	 * -1 means no pending start; only playSeek sets it, and only while the player is unprepared.
	 */
	private int mSeekStart = -1;
	/**
	 * -1 means play to the end. The value is checked on each progress tick, so the pause can land
	 * up to one tick past the end.
	 */
	private int mSeekEnd = -1;

	public VideoPlayer(Context context, RelativeLayout layout, WebView webView, JSONObject json, Handler handler)
			throws JSONException {
		super(context, json, handler, JavaBridge.PROGRESS_VIDEO_CALLBACK);
		mLayout = layout;
		mSurface = new SurfaceView(context);
		mSurface.setZOrderMediaOverlay(true);
		mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// The player may already be released when the surface appears.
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
		// A missing width or height fills the layout; left and top default to 0.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				json.optInt("width", RelativeLayout.LayoutParams.MATCH_PARENT),
				json.optInt("height", RelativeLayout.LayoutParams.MATCH_PARENT));
		params.leftMargin = json.optInt("left");
		params.topMargin = json.optInt("top");
		mLayout.addView(mSurface, params);
		// Without a url, the player waits for a later load.
		if (json.has("url")) {
			load(json);
		}
	}

	@Override
	protected void onPrepared() {
		// The seek happens here because it has to wait for preparation, and onPrepared runs before
		// the deferred play.
		if (mSeekStart >= 0) {
			mPlayer.seekTo(mSeekStart);
			mSeekStart = -1;
		}
	}

	/** Pauses at the end of a playSeek range. */
	@Override
	protected void onProgress() {
		// For example, playSeek(1000, 3000) pauses on the first tick at or past 3000 ms; the end
		// is then cleared, so a later play runs freely.
		if (mSeekEnd >= 0 && mPlayer.isPlaying() && mPlayer.getCurrentPosition() >= mSeekEnd) {
			mPlayer.pause();
			mSeekEnd = -1;
		}
	}

	@Override
	protected void onDataSource() {
		// The surface may not exist yet, in which case surfaceCreated attaches it later.
		if (mSurface.getHolder().getSurface() != null && mSurface.getHolder().getSurface().isValid()) {
			mPlayer.setDisplay(mSurface.getHolder());
		}
	}

	public void load(JSONObject json) throws JSONException {
		// getString throws on a missing url before any state is touched.
		String url = json.getString("url");
		mSeekStart = -1;
		mSeekEnd = -1;
		open(json, url);
	}

	/** Stops and rewinds to the start. */
	@Override
	public void stop() {
		// Clearing the end keeps a later play after the rewind from pausing at the old range end.
		mSeekEnd = -1;
		super.stop();
	}

	public void hide() {
		mSurface.setVisibility(View.INVISIBLE);
	}

	public void unhide() {
		mSurface.setVisibility(View.VISIBLE);
	}

	@Override
	public void release() {
		super.release();
		mLayout.removeView(mSurface);
	}

	/** volume: 0 (mute) .. 100. */
	public void setVolume(int volume) {
		if (mPlayer != null) {
			// The volume is clamped and then scaled: 150 gives 1.0, 50 gives 0.5, and -5 gives
			// 0.0, with the same level on both channels.
			float level = Math.max(0, Math.min(100, volume)) / 100f;
			mPlayer.setVolume(level, level);
		}
	}

	/** Plays from start until end (ms); an end below 0 plays to the end. */
	public void playSeek(int start, int end) {
		// Any end below 0 means no end, because onProgress checks mSeekEnd >= 0.
		mSeekEnd = end;
		if (mPrepared) {
			mPlayer.seekTo(start);
		} else {
			mSeekStart = start;
		}
		// If the player is unprepared, play defers, and onPrepared seeks before playback starts.
		play();
	}

	public void onDestroy() {
		release();
	}
}
