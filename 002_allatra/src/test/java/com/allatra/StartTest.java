/*
 * Runs Start.run(null) under Robolectric and checks what app start sets up: the application class,
 * its image loader service, the default ResponseCache, and the two screens returned, the launcher
 * and then the WIGActivity it started. The second test takes that web screen's javaBridge
 * interface and calls the SDK as a page script would, then checks the callback the bridge loads
 * back into the WebView.
 */
package com.allatra;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.allatra.net.AllatraCache;
import com.allatra.platformapi.JavaBridge;
import com.google.android.imageloader.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ResponseCache;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startRunsTheAppAndTheLauncherIntoTheFirstScreen() throws Exception {
		List<Start.Screen> screens = Start.run(null);
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof AllatraApp);
		assertTrue(app.getSystemService("com.google.android.imageloader") instanceof ImageLoader);
		assertTrue(ResponseCache.getDefault() instanceof AllatraCache);

		assertTrue(screens.get(0).activity instanceof StartUpActivity);
		// The second screen's start intent carries the home URL under PlayURL and the splash flag.
		Intent first = screens.get(1).intent;
		assertEquals("com.allatra.WIGActivity", first.getComponent().getClassName());
		assertEquals(app.getString(R.string.home_url), first.getStringExtra("PlayURL"));
		assertTrue(first.getBooleanExtra("WebViewDisplaySplash", false));
		assertTrue(screens.get(1).activity instanceof WIGActivity);
	}

	@Test
	public void theStartsPageCallsTheSdk() throws Exception {
		WebView webView = ((WIGActivity) Start.run(null).get(1).activity).getView();
		JavaBridge.JavaScriptInterface js =
				(JavaBridge.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("javaBridge");
		// The page prepares the SDK before asking whether it is ready.
		js.beekeeperPrepare();
		js.beekeeperIsReady("{\"callback\":\"5\"}");
		// The answer is loaded on the main looper; idle() runs it so the last loaded URL holds it,
		// with callback id 5 from the JSON and the result false in an array.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:NativeBridge.resultForCallback(5,[false])", shadowOf(webView).getLastLoadedUrl());
	}
}
