/*
 * Gives a page a PagePlayer for one sound that reports progress through PROGRESS_AUDIO_CALLBACK.
 * Before the player opens the sound, the page's "url" is turned into an address the player can
 * open. The constructor loads only when the JSON has "url". Otherwise load can be called later
 * with the same kind of JSON.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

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
public class AudioPlayer extends PagePlayer {
	public AudioPlayer(Context context, WebView webView, JSONObject json, String baseUrl, Handler handler)
			throws JSONException {
		super(context, json, handler, JavaBridge.PROGRESS_AUDIO_CALLBACK);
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
		// The query and fragment are cut off so that a base such as "page.html?x=1" cannot move
		// the last '/' used below.
		String base = baseUrl.replaceFirst("[?#].*$", "");
		String prefix = "";
		if (base.startsWith(ASSET_PREFIX)) {
			// The prefix is ASSET_PREFIX without its last character, so that character stays in
			// base and becomes the path's first '/' in the substring below.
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
				// A ".." at the root is dropped rather than going above it, so "/a/../../b"
				// becomes "/b".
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
		// For example, the page "pages/p.html" with "a.mp3" builds "/pages/a.mp3", which loses its
		// leading slash here and becomes "pages/a.mp3".
		if (prefix.length() == 0 && !path.startsWith("/") && resolved.length() > 0) {
			resolved.deleteCharAt(0); // a relative page gives a relative path
		}
		return prefix + resolved;
	}

	public void load(JSONObject json, String baseUrl) throws JSONException {
		open(json, createRelativePath(baseUrl, json.getString("url")));
	}
}
