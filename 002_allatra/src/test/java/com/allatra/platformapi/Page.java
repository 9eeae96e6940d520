package com.allatra.platformapi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.allatra.WIGActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A WIGActivity with a page loaded, and the page's side of the bridge: its javaBridge object and its callbacks. */
final class Page {
    static final String PREFIX = "javascript:NativeBridge.resultForCallback(";

    final ActivityController<WIGActivity> controller;
    final WIGActivity activity;
    final WebView webView;
    final JavaBridge.JavaScriptInterface js;

    Page() {
        this(new Intent());
    }

    Page(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WIGActivity.class)
                .putExtra("PlayURL", "http://127.0.0.1/page.html").putExtras(extras);
        controller = Robolectric.buildActivity(WIGActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getView();
        js = (JavaBridge.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("javaBridge");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The URL of the page's callback, waiting up to 10 s for workers on other threads. */
    String await(int callback) {
        String prefix = PREFIX + callback;
        String url = null;
        for (int i = 0; i < 1000; i++) {
            idle();
            url = shadowOf(webView).getLastLoadedUrl();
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
        return new JSONArray(url.substring(url.indexOf('['), url.lastIndexOf(']') + 1));
    }

    static String json(Object... keysAndValues) {
        org.json.JSONObject json = new org.json.JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return json.toString();
    }
}
