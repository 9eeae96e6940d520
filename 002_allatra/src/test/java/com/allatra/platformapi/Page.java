/*
 * Builds a WIGActivity under Robolectric from a play URL plus any extra intent data. It takes the
 * javaBridge interface the activity registered on its WebView. Bridge answers are javascript: URLs
 * that start with PREFIX, so tests run the main looper and read the last loaded URL back. await
 * polls that URL and args parses its bracketed array. json and j build the string arguments the
 * bridge methods take.
 */
package com.allatra.platformapi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.allatra.WIGActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** A WIGActivity with a page loaded, and the page's side of the bridge: its javaBridge object and its callbacks. */
public final class Page {
    /**
     * The callback number follows directly; some answers have a space before the array and some do
     * not.
     */
    static final String PREFIX = "javascript:NativeBridge.resultForCallback(";
    public static final String EMPTY = "file:///android_asset/empty.html";

    final ActivityController<WIGActivity> controller;
    public final WIGActivity activity;
    public final WebView webView;
    public final JavaBridge.JavaScriptInterface js;

    Page() {
        this(new Intent());
    }

    /** A page from a local URL (file:///...), as lessons are. */
    public static Page local(String url) {
        return new Page(new Intent().putExtra("LocalURL", url));
    }

    Page(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WIGActivity.class)
                .putExtra("PlayURL", "http://127.0.0.1/page.html").putExtras(extras);
        // setup carries the activity through create, start and resume, so the WebView and its
        // bridge already exist when they are read below.
        controller = Robolectric.buildActivity(WIGActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getView();
        // Tests call the bridge methods directly on this object, from the test thread.
        js = (JavaBridge.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("javaBridge");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's tasks of the next ms milliseconds. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The URL the page loaded last, once the main looper's due tasks ran. */
    public String lastUrl() {
        // Bridge calls may post their loadUrl to the main looper, so the looper is run before the
        // URL is read.
        idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** A view the page drew beside the WebView (drawing API). */
    public View view(int id) {
        return ((ViewGroup) webView.getParent()).findViewById(id);
    }

    /** The URL of the page's callback, waiting up to 10 s for workers on other threads. */
    public String await(int callback) {
        String prefix = PREFIX + callback;
        String url = null;
        // 1000 rounds with a 10 ms sleep give the 10 s limit.
        for (int i = 0; i < 1000; i++) {
            idle();
            url = shadowOf(webView).getLastLoadedUrl();
            // The digit check keeps callback 1 from matching the answers for 12 or 13: after "(1"
            // the next character must not be a digit.
            if (url != null && url.startsWith(prefix) && !Character.isDigit(url.charAt(prefix.length()))) {
                return url;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no callback " + callback + "; last URL " + url);
    }

    /** The arguments of the callback: resultForCallback(cb,[...]). */
    JSONArray args(int callback) throws JSONException {
        String url = await(callback);
        // Takes everything from the first '[' to the last ']', so nested arrays stay whole;
        // "(6,[1,\"x\"])" gives [1,"x"].
        return new JSONArray(url.substring(url.indexOf('['), url.lastIndexOf(']') + 1));
    }

    /** Lets single quotes stand for JSON's double quotes. */
    public static String j(String json) {
        return json.replace('\'', '"');
    }

    /**
     * Arguments pair up as key, value, key, value; an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
     */
    static String json(Object... keysAndValues) {
        org.json.JSONObject json = new org.json.JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // Turned into an AssertionError, so that callers need not declare JSONException.
            throw new AssertionError(e);
        }
        return json.toString();
    }
}
