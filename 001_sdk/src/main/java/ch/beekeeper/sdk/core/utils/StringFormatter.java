package ch.beekeeper.sdk.core.utils;

import android.text.Html;
import android.text.Spanned;

import java.util.regex.Matcher;

/**
 * 
 * Internationalized HTML string formatter which should be used in all Beekeeper SDK fragments.<br>
 * <br>
 * In a server string the following can be applied:<br>
 * <code>{{text}} = bold</code><br>
 * <code>[[0]] = argument 0 (use format methods)</code><br>
 * <code>[[1]] = argument 1 (use format methods)</code><br>
 * <br>
 * HTML typically can be applied as follows:<br>
 * <code>bold = &lt;b&gt;...&lt;/b&gt;</code><br>
 * <code>italic = &lt;i&gt;...&lt;/i&gt;</code><br>
 * <code>new line = &lt;br&gt;</code><br>
 * <code>break = &lt;p&gt;</code><br>
 * <code>anchor = &lt;a href="url"&gt;text&lt;/a&gt;</code><br>
 * 
 */
public class StringFormatter {

	/**
	 * Non-greedy, so "{{a}} and {{b}}" becomes two bold runs rather than one run spanning " and ".
	 */
	private static final String BOLD = "\\{\\{(.*?)\\}\\}";
	private static final String HTML_BOLD = "<b>$1</b>";

	/**
	 * These are regex patterns. The arguments go through replaceAll quoted, so a '$' or '\' in an
	 * argument is inserted as it is.
	 */
	private static final String PH_1 = "\\[\\[0\\]\\]";
	private static final String PH_2 = "\\[\\[1\\]\\]";
	private static final String PH_3 = "\\[\\[2\\]\\]";

	/**
	 * Internally parses {{...}} tags to be bold and passes on to the Android formatting system for
	 * the &lt;tag&gt;...&lt/tag&gt; processing
	 */
	@SuppressWarnings("deprecation")
	public static Spanned generateHtml(String htmlString) {
		// Bold markers become <b> tags before HTML parsing, so they are rendered like any other
		// markup.
		return Html.fromHtml(htmlString.replaceAll(BOLD, HTML_BOLD));
	}

	/** Returns string without newline characters. */
	public static String removeNewLines(String string) {
		return string.replace("\n", "");
	}

	/**
	 * Takes the passed in String and formats it by _replacing_ [[0]] in the passed in String with
	 * arg0 and returning it.
	 * <br>
	 * @param string the String that needs to be processed
	 * @param arg0 the String that shall be inserted into the string at the position that matches
	 *            [[0]]
	 * @return the processed String
	 */
	public static Spanned format(String string, String arg0) {
		return generateHtml(string.replaceAll(PH_1, Matcher.quoteReplacement(arg0)));
	}

	/**
	 * Redirects to format(string, arg) which takes care of the insertion of arg1. After that the
	 * String gets formatted by inserting arg0 in the position that matches [[0]]
	 * <br>
	 * 
	 * @param string the String that needs to be processed
	 * @param arg0 the String that shall be inserted into the string at the position that matches
	 *            [[0]]
	 * @param arg1 the String that shall be inserted into the string at the position that matches
	 *            [[1]]
	 * @return the processed String
	 */
	public static Spanned format(String string, String arg0, String arg1) {
		// [[1]] is filled before [[0]]. If arg1 itself contains "[[0]]", that text is then
		// replaced by arg0.
		return format(string.replaceAll(PH_2, Matcher.quoteReplacement(arg1)), arg0);
	}

	/**
	 * Redirects to format(string, arg0, arg1) which takes care of the insertion of
	 * arg2. After that the
	 * String gets formatted by inserting arg0 in the position that matches [[0]] and arg1 in the
	 * position that matches [[1]]
	 * <br>
	 * 
	 * @param string the String that needs to be processed
	 * @param arg0 the String that shall be inserted into the string at the position that matches
	 *            [[0]]
	 * @param arg1 the String that shall be inserted into the string at the position that matches
	 *            [[1]]
	 * @param arg2 the String that shall be inserted into the string at the position that matches
	 *            [[2]]
	 * @return the processed String
	 */
	public static Spanned format(String string, String arg0, String arg1, String arg2) {
		// The order is [[2]], then [[1]], then [[0]], so text inserted earlier can still match a
		// later placeholder.
		return format(string.replaceAll(PH_3, Matcher.quoteReplacement(arg2)), arg0, arg1);
	}
}
