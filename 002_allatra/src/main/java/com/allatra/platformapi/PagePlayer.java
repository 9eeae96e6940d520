/*
 * Wraps one MediaPlayer for a page's audio or video and reports its position back through a
 * Handler. open resets the player, sets the source, lets the subclass hook in, and prepares
 * asynchronously. A play call made before preparation is only remembered in mPlayWhenPrepared, and
 * the prepared listener carries it out. While playing, the mProgress runnable reposts itself,
 * calling onProgress and then reportProgress, and it stops reposting once the player no longer
 * plays. onSystemPause and onSystemResume share mPausedBySystem so that only playback the system
 * interrupted is restarted; any explicit play, pause, stop or open clears that flag.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a page's audio and video players share: a MediaPlayer that plays once it is prepared, pauses and resumes with
 * the app, and while it plays sends the page's "progressCallback" [position, duration] in ms (message progressMessage),
 * once more when it pauses, stops or ends.
 */
abstract class PagePlayer {
	static final String ASSET_PREFIX = "file:///android_asset/";
	/**
	 * Milliseconds between progress reports, so there are four reports a second while playing.
	 */
	private static final int PROGRESS_INTERVAL = 250;

	private final Context mContext;
	private final Handler mHandler;
	private final int mProgressMessage;
	protected MediaPlayer mPlayer;
	/**
	 * Null means no progress messages are sent at all; open can replace it.
	 */
	private String mProgressCallback;
	protected boolean mPrepared;
	/**
	 * Set by play while preparation is still running; the prepared listener consumes it.
	 */
	private boolean mPlayWhenPrepared;
	/**
	 * True only when onSystemPause stopped or deferred playback; onSystemResume plays only in that
	 * case.
	 */
	private boolean mPausedBySystem;

	/**
	 * Self-reposting tick on mHandler. The loop ends by itself once isPlaying turns false, for
	 * example after a subclass pauses in onProgress. It returns at once if release has dropped the
	 * player.
	 */
	private final Runnable mProgress = new Runnable() {
		@Override
		public void run() {
			if (mPlayer == null) {
				return;
			}
			// onProgress runs before the report, so a pause made by the subclass shows in this
			// report and ends the loop.
			onProgress();
			reportProgress();
			if (mPlayer.isPlaying()) {
				mHandler.postDelayed(this, PROGRESS_INTERVAL);
			}
		}
	};

	PagePlayer(Context context, JSONObject json, Handler handler, int progressMessage) {
		mContext = context;
		mHandler = handler;
		mProgressMessage = progressMessage;
		// The null fallback leaves the callback null when the key is absent, which disables
		// reports.
		mProgressCallback = json.optString("progressCallback", null);
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// mPrepared is set before the hook and the deferred play, so both see a ready
				// player.
				mPrepared = true;
				PagePlayer.this.onPrepared();
				if (mPlayWhenPrepared) {
					play();
				}
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Playback ended, so ticking stops and one final report sends the end position.
				mHandler.removeCallbacks(mProgress);
				reportProgress();
			}
		});
	}

	/** Once prepared, before it plays. */
	protected void onPrepared() {
	}

	/** On each progress step while there is a player, before the report. */
	protected void onProgress() {
	}

	/** After the player got its data source, before it prepares. */
	protected void onDataSource() {
	}

	/** Loads url; json's "progressCallback", if any, takes the old one's place. */
	protected void open(JSONObject json, String url) {
		// Using the current callback as the fallback keeps it when the new json has no such key.
		mProgressCallback = json.optString("progressCallback", mProgressCallback);
		// Any pending tick and any deferred play from the previous source are dropped before the
		// player is reset.
		mHandler.removeCallbacks(mProgress);
		mPrepared = false;
		mPlayWhenPrepared = false;
		mPausedBySystem = false;
		try {
			// reset returns the player to idle so that setDataSource can be called again. A
			// failure is only logged and leaves mPrepared false, so a later play just waits.
			mPlayer.reset();
			setDataSource(mContext, mPlayer, url);
			// The subclass hook has to run between setDataSource and prepare.
			onDataSource();
			mPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "cannot load " + url, e);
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
			// Anything else, such as a plain path or a web url, is passed to the player unchanged.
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
		// Removing before posting keeps repeated play calls from running two tick loops at once.
		mHandler.removeCallbacks(mProgress);
		mHandler.post(mProgress);
	}

	public void pause() {
		mPlayWhenPrepared = false;
		mPausedBySystem = false;
		// The player is paused only if it is actually playing; before preparation, this call just
		// cancels a deferred play.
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
			// After rewinding, the report lets the page see position 0.
			mPlayer.seekTo(0);
			mHandler.removeCallbacks(mProgress);
			reportProgress();
		}
	}

	public void release() {
		mHandler.removeCallbacks(mProgress);
		mPrepared = false;
		mPlayWhenPrepared = false;
		// The null check lets release be called more than once; later calls only clear state.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void onSystemPause() {
		// A play still waiting for preparation becomes a system pause, so resume asks for it
		// again.
		if (mPlayWhenPrepared) {
			mPlayWhenPrepared = false;
			mPausedBySystem = true;
		} else if (mPrepared && mPlayer.isPlaying()) {
			// Unlike pause(), this sends no progress report.
			mPlayer.pause();
			mHandler.removeCallbacks(mProgress);
			mPausedBySystem = true;
		}
	}

	public void onSystemResume() {
		if (mPausedBySystem) {
			// play() clears the flag, and if the player is still unprepared it defers again.
			play();
		}
	}

	private void reportProgress() {
		// Nothing is reported without a callback, after release, or before preparation.
		if (mProgressCallback == null || mPlayer == null || !mPrepared) {
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("callback", mProgressCallback);
			json.put("position", mPlayer.getCurrentPosition());
			json.put("duration", mPlayer.getDuration());
			// The message's what is the subclass's progress code, and its obj is the JSON with
			// callback, position and duration.
			mHandler.sendMessage(mHandler.obtainMessage(mProgressMessage, json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
