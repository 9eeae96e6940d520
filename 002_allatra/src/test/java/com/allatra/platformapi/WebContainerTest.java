/*
 * Opens WIGActivity pages under Robolectric through Page and checks what the web client and the
 * JavaScript bridges do to the activity. That covers the splash screen and progress bar, the
 * loading label, which URLs stay in the web view, the localised back label, and the qasarBridge
 * log, callback and media-cache calls. StandInServer starts before the first test and stops after
 * the last. Every test that fetches over HTTP therefore shares one port and the bodies put under
 * it. Bridge calls are followed by Page.idle before their effect on the views is checked.
 */
package com.allatra.platformapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allatra.R;
import com.allatra.WIGActivity;
import com.allatra.helper.Utils;
import com.allatra.service.Helper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WebContainerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void progressFillsTheBarAboveTheLimitAndEndHidesTheSplash() {
        // Limit 40 is the bar value that progress builds on. The expected 70 equals 50 percent
        // spread over the part above the limit: 40 + 50 × (100 − 40) / 100.
        Page page = new Page(new Intent().putExtra("WebViewDisplaySplash", true).putExtra("WebViewProgressLimit", 40));
        View splash = page.activity.findViewById(R.id.splashScreen);
        assertEquals(View.VISIBLE, splash.getVisibility());
        page.js.setProgress(50);
        Page.idle();
        assertEquals(70, ((ProgressBar) page.activity.findViewById(R.id.progress)).getProgress());
        page.js.endProgress();
        Page.idle();
        // endProgress is expected to hide the splash, not only to fill the bar.
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void leavingStopsTheLoadingLabelsColours() {
        Page page = new Page(new Intent().putExtra("WebViewDisplaySplash", true));
        TextView label = page.activity.findViewById(R.id.progress_label);
        // Leaving the page by back is the trigger. The first idle lets pending work settle, so the
        // two colour readings 10 ms apart must match if the label's colour changes have stopped.
        page.activity.onBackPressed();
        Page.idle(10);
        int colour = label.getCurrentTextColor();
        Page.idle(10);
        assertEquals(colour, label.getCurrentTextColor());
    }

    @Test
    public void onlyTheAppsPagesGetTheBridges() {
        Page page = new Page();
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // false means the web view loads the URL itself, as it does for hosts on 127.0.0.1. true
        // means the client took it over, and the next started activity is expected to be an
        // ACTION_VIEW for that URL.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, "http://127.0.0.1/next.html"));
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "http://site.example/news"));
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://site.example/news", view.getDataString());
        // A child asked to inherit the parent's bridge but opened on an outside host must still
        // get no qasarBridge.
        WIGActivity child = Robolectric.buildActivity(WIGActivity.class, new Intent().putExtra("inheritParentJavaBridge",
                true).putExtra("PlayURL", "http://site.example/login")).setup().get();
        assertNull(shadowOf(child.getView()).getJavascriptInterface("qasarBridge"));
    }

    @Test
    public void endProgressWithoutSplash() {
        Page page = new Page();
        page.js.endProgress();
        Page.idle();
        assertEquals(View.GONE, page.activity.findViewById(R.id.splashScreen).getVisibility());
    }

    @Test
    public void backLabelIsInTheUsersLanguage() {
        Locale locale = Locale.getDefault();
        // The default locale is changed for this test only and restored in finally, so later tests
        // in the same JVM keep theirs.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("Zur\u00fcck", ((TextView) new Page().activity.findViewById(R.id.back)).getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void qasarBridgeLogsAndSendsCallbacks() {
        Page page = new Page();
        WIGActivity.JavascriptInterface qasar =
                (WIGActivity.JavascriptInterface) shadowOf(page.webView).getJavascriptInterface("qasarBridge");
        qasar.log("page ready");
        // get(0) relies on this being the first entry under the tag in the test.
        assertEquals("page ready", ShadowLog.getLogsForTag("AllatraWeb").get(0).msg);
        qasar.sendCallback(61, "[\"done\"]");
        // The expected URL is Page.PREFIX, then the callback id, a comma, the arguments as given,
        // and a closing parenthesis. await waits for id 61.
        assertEquals(Page.PREFIX + "61,[\"done\"])", page.await(61));
    }

    @Test
    public void qasarBridgePlaysAreFetchedIntoTheCache() throws Exception {
        Page page = new Page();
        WIGActivity.JavascriptInterface qasar =
                (WIGActivity.JavascriptInterface) shadowOf(page.webView).getJavascriptInterface("qasarBridge");
        // The files are served by StandInServer, and the play calls are expected to download them
        // in the background.
        String voice = StandInServer.put("/voice.mp3", "voice");
        String music = StandInServer.put("/music.mp3", "music");
        qasar.playStart(voice);
        qasar.bgPlayStart(music);
        for (String url : new String[] { voice, music }) {
            boolean cached = false;
            // Polls up to 1000 times, every 10 ms, for about 10 s per file. It idles between
            // checks so main-thread work posted by the download can run. The cache file is located
            // by Helper.getHash of the URL.
            for (int i = 0; i < 1000 && !cached; i++) {
                Thread.sleep(10);
                Page.idle();
                cached = Utils.getFileFromCache(page.activity, Helper.getHash(url)).file.exists();
            }
            assertTrue(url, cached);
        }
    }
}
