/*
 * Creates audio and video players through the bridge, reaches each MediaPlayer through
 * ShadowMediaPlayer's create listener, and advances main-looper time with Page.idle(ms) to trigger
 * progress callbacks. MediaInfo registered for a data source gives it a duration and no
 * preparation delay, so it has to be added before loadPlayer.
 */
package com.allatra.platformapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.allatra.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** A page's audio and video players: created, loaded, played, paused, stopped, released, with progress reports. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayersTest {
	private Page page;
	/**
	 * Holds the most recently created MediaPlayer; each new player overwrites it.
	 */
	private MediaPlayer created;

	@Before
	public void setUp() {
		// The listener is installed before the page is built, so every player created afterward is
		// captured.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created = player);
		// The page loads from a file path, so the relative audio/hello.mp3 resolves to
		// /sdcard/lesson/audio/hello.mp3, which must match the key of the registered MediaInfo.
		page = Page.local("file:///sdcard/lesson/index.html");
	}

	@Test
	public void audioPlaysThePagesSoundAndReportsProgress() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/lesson/audio/hello.mp3"), new MediaInfo(4000, 0));
		int id = page.js.createPlayer("{playerType:'AudioPlayer',progressCallback:7}");
		Page.idle(0);
		String player = "{playerType:'AudioPlayer',playerId:" + id;
		page.js.loadPlayer(player + ",url:'audio/hello.mp3'}");
		page.js.play(player + "}");
		Page.idle(0);
		ShadowMediaPlayer audio = Shadow.extract(created);
		assertEquals(ShadowMediaPlayer.State.STARTED, audio.getState());
		// After 1000 ms the progress callback reports position and duration, [1000,4000].
		Page.idle(1000);
		assertEquals("javascript:NativeBridge.resultForCallback(7,[1000,4000])", page.lastUrl());

		// setVolume on audio posts nothing, so the main looper stays idle.
		page.js.setVolume(player + ",volume:10}"); // no audio message for it
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());

		// pauseAllAudio and resumeAllAudio take effect immediately, without idling the looper.
		page.js.pauseAllAudio();
		assertEquals(ShadowMediaPlayer.State.PAUSED, audio.getState());
		page.js.resumeAllAudio();
		assertEquals(ShadowMediaPlayer.State.STARTED, audio.getState());
		page.js.pause(player + "}");
		Page.idle(0);
		assertEquals(ShadowMediaPlayer.State.PAUSED, audio.getState());
		page.js.stop(player + "}");
		Page.idle(0);
		// Stopping returns the position to 0.
		assertEquals(0, created.getCurrentPosition());
		page.js.release(player + "}");
		Page.idle(0);
		assertEquals(ShadowMediaPlayer.State.END, audio.getState());
	}

	@Test
	public void videoShowsOverThePagePlaysASeekRangeAndHides() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.example/clip.mp4"), new MediaInfo(9000, 0));
		RelativeLayout layout = page.activity.findViewById(R.id.webviewRoot);
		int before = layout.getChildCount();
		int id = page.js.createPlayer("{playerType:'VideoPlayer',left:10,top:20,width:320,height:240,progressCallback:9}");
		Page.idle(0);
		// The video surface is added as the next child of webviewRoot, at index before.
		SurfaceView surface = (SurfaceView) layout.getChildAt(before);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surface.getLayoutParams();
		// Margins are the page coordinates plus the WebView's offset; for example left 10 gives 10
		// + getLeft().
		assertEquals(10 + page.webView.getLeft(), params.leftMargin);
		assertEquals(20 + page.webView.getTop(), params.topMargin);
		assertEquals(320, params.width);

		String player = "{playerType:'VideoPlayer',playerId:" + id;
		page.js.loadPlayer(player + ",url:'http://media.example/clip.mp4'}");
		// Playback starts at 2000 ms and stops at 2500 ms; volume 40 becomes 0.4 on the player.
		page.js.playSeek(player + ",start:2000,end:2500,volume:40}");
		Page.idle(0);
		ShadowMediaPlayer video = Shadow.extract(created);
		assertEquals(ShadowMediaPlayer.State.STARTED, video.getState());
		assertEquals(0.4f, video.getLeftVolume(), 0.001f);
		Page.idle(1000);
		// After 1000 ms the position would pass 2500, so the player pauses at the end. The
		// progress report is matched only as 25 followed by two digits, since the exact stop point
		// can vary.
		assertEquals(ShadowMediaPlayer.State.PAUSED, video.getState());
		assertTrue(page.lastUrl(), page.lastUrl().matches("javascript:NativeBridge\\.resultForCallback\\(9,\\[25\\d\\d,9000\\]\\)"));

		page.js.hide(player + "}");
		Page.idle(0);
		assertEquals(View.INVISIBLE, surface.getVisibility());
		page.js.unhide(player + "}");
		page.js.setVolume(player + ",volume:0}");
		Page.idle(0);
		assertEquals(View.VISIBLE, surface.getVisibility());
		assertEquals(0f, video.getLeftVolume(), 0.001f);
		page.js.release(player + "}");
		Page.idle(0);
		// Releasing removes the surface, so the layout's child count returns to before.
		assertEquals(before, layout.getChildCount());
		assertEquals(ShadowMediaPlayer.State.END, video.getState());
	}
}
