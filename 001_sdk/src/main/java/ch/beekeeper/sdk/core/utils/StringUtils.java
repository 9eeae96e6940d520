package ch.beekeeper.sdk.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/** Static utility methods for String operations and conversion */
public class StringUtils {

	private static String backendDateFormat = "yyyy-MM-dd";

	/** Convert input stream to string */
	public static String makeString(InputStream inputStream) {
		if (inputStream == null) {
			return null;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder builder = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				// readLine strips terminators, so each line gets "\n" back, including the last
				// one. An IOException returns whatever was read so far.
				builder.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return builder.toString();
	}

	/** Convert byte array to hex string */
	public static String byteArrayToHexString(byte[] b) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			// Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair. For
			// example, 0x0a gives "10a", which becomes "0a".
			result.append(Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1));
		}
		return result.toString();
	}

	/** Convert string to Base64.NO_WRAP */
	public static String base64(String string) {
		// getBytes uses the platform default charset. NO_WRAP keeps line breaks out of the output.
		return Base64.encodeToString(string.getBytes(), Base64.NO_WRAP);
	}

	/**
	 * Format time since given time in specific format: <br>
	 * 5 %s; 10 %m+; 1 %m-; 5 %h+; 1 %h-; 10 %d
	 */
	public static String formatTimeSince(long timeMilli) {
		long since = System.currentTimeMillis() - timeMilli;
		String time = "";
		// A timestamp in the future yields an empty string.
		if (since < 0) {
			time += "";
		} else if (since < 60 * 1000) {
			time += since / 1000 + " %s";
		} else if (since < 60 * 60 * 1000) {
			long min = since / (60 * 1000);
			time += min + (min == 1 ? " %m-" : " %m+");
		} else if (since < 24 * 60 * 60 * 1000 * 2) {
			long hours = since / (60 * 60 * 1000);
			time += hours + (hours == 1 ? " %h-" : " %h+");
		} else {
			// Days are truncated: 71 hours gives "2 %d".
			long days = since / (24 * 60 * 60 * 1000);
			time += days + " %d";
		}
		return time;
	}

	/**
	 * Format time since given time in specific format: <br>
	 * 5 %s; 10 %m+; 1 %m-; 5 %h+; 1 %h-; 5 %d<br>
	 * Returns an empty string from six days on.
	 */
	public static String formatTimeSinceNew(long timeMilli) {
		long since = System.currentTimeMillis() - timeMilli;
		String time = "";
		if (since < 0) {
			time += "";
		} else if (since < 60 * 1000) {
			time += since / 1000 + " %s";
		} else if (since < 60 * 60 * 1000) {
			long min = since / (60 * 1000);
			time += min + (min == 1 ? " %m-" : " %m+");
		} else if (since < 24 * 60 * 60 * 1000 * 2) {
			long hours = since / (60 * 60 * 1000);
			time += hours + (hours == 1 ? " %h-" : " %h+");
		} else if (since < 24 * 60 * 60 * 1000 * 6) {
			long days = since / (24 * 60 * 60 * 1000);
			time += days + " %d";
		} else {
			time = "";
		}
		return time;
	}
	
	/** Convert Calendar to date format specified in locale settings */
	public static String localFromDate(Calendar date, Context context) {
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		return dateFormat.format(date.getTime());
	}

	/** Convert date string in locale format to Calendar */
	public static Calendar dateFromLocal(String dateString, Context context) {
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		Calendar calendar = Calendar.getInstance();
		try {
			// An unparseable string leaves the calendar at the current time.
			calendar.setTime(dateFormat.parse(dateString));
		} catch (ParseException e) {
		}
		return calendar;
	}

	/** Convert date string that backend provides to locale date string */
	@SuppressLint("SimpleDateFormat")
	public static String convertDateToLocal(String dateString, Context context) {
		if (dateString != null) {
			// Backend dates are yyyy-MM-dd. Null or unparseable input returns "".
			SimpleDateFormat backendFormat = new SimpleDateFormat(backendDateFormat);
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			try {
				Date date = backendFormat.parse(dateString);
				return dateFormat.format(date);
			} catch (ParseException e) {
			}
		}
		return "";
	}

	/** Convert locale date string to one that backend needs */
	@SuppressLint("SimpleDateFormat")
	public static String convertDateToBackend(String dateString, Context context) {
		if (dateString != null) {
			SimpleDateFormat backendFormat = new SimpleDateFormat(backendDateFormat);
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			try {
				Date date = dateFormat.parse(dateString);
				return backendFormat.format(date);
			} catch (ParseException e) {
			}
		}
		return "";
	}
	
	/** Generate a Fragment tag */
	public static String generateTag() {
		Random generator = new Random();
		int randomStringLength = 10;
		StringBuilder randomStringBuilder = new StringBuilder();
		randomStringBuilder.append("beekeeper_fragment_");
		for(int i = 0; i < randomStringLength; i++) {
		    // Characters fall in 32..127. Tags are random, and nothing here checks that they are
		    // unique.
		    char tempChar = (char)(generator.nextInt(96) + 32);
		    randomStringBuilder.append(tempChar);
		} 
		return randomStringBuilder.toString();
	}

}
