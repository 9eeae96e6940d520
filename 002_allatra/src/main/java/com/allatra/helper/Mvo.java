package com.allatra.helper;

/**
 * Routing of requests through the MVO hub server. It is off unless enabled; when off, URLs stay as they are.
 */
public class Mvo {
	public static boolean isEnabled = false;
	public static String hubUrl = "";

	public static String toMVO(String url) {
		if (!isEnabled || url == null || hubUrl.length() == 0) {
			return url;
		}
		return hubUrl + "?url=" + android.net.Uri.encode(url);
	}
}
