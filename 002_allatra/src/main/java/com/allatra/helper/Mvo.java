/*
 * Leaves request URLs untouched: toMVO returns its argument, and isEnabled starts as false.
 */
package com.allatra.helper;

/**
 * Routing of requests through the MVO hub server. It is off: no hub server is known (LoadMVO never connects),
 * so URLs stay as they are.
 */
public class Mvo {
	public static boolean isEnabled = false;

	public static String toMVO(String url) {
		return url;
	}
}
