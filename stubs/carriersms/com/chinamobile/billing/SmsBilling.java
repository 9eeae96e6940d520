// Stand-in for the carrier's SMS billing (China Mobile): the app's billing text goes by SMS from the user's phone to the
// carrier's billing number, and the middleware's number answers whether the phone bill was charged. There is no
// carrier here: every well-formed request is answered as refused, unless a test lets charges through with
// setChargedForTest (tests only); a request with a bad number, no text or no timeout is answered as invalid.
package com.chinamobile.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SmsBilling {
	public static final int RESULT_CHARGED = 0;
	public static final int RESULT_REFUSED = 1;
	public static final int RESULT_INVALID = 2;

	public interface Listener {
		void onBillingResult(int result, String reply);
	}

	private static boolean sChargedForTest = false;

	private final Handler mHandler;

	public SmsBilling(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	/** Sends the billing text; the listener gets the middleware's reply (on the main thread) within timeoutSeconds. */
	public void send(String targetPhone, String sourcePhone, String middlewarePhone, final String text, int timeoutSeconds,
			final Listener listener) {
		final int result;
		final String reply;
		if (!isPhoneNumber(targetPhone) || !isPhoneNumber(middlewarePhone)
				|| (sourcePhone.length() > 0 && !isPhoneNumber(sourcePhone))) {
			result = RESULT_INVALID;
			reply = "invalid phone number";
		} else if (text == null || text.length() == 0 || timeoutSeconds <= 0) {
			result = RESULT_INVALID;
			reply = "no billing text or timeout";
		} else if (sChargedForTest) {
			result = RESULT_CHARGED;
			reply = middlewarePhone + ":" + text + "#OK";
		} else {
			result = RESULT_REFUSED;
			reply = middlewarePhone + ":" + text + "#REFUSED";
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.onBillingResult(result, reply);
			}
		});
	}

	private static boolean isPhoneNumber(String phone) {
		return phone != null && phone.matches("\\+?[0-9]{3,15}");
	}

	/** Tests only: whether the carrier charges (true) or refuses (false, the default). */
	public static void setChargedForTest(boolean charged) {
		sChargedForTest = charged;
	}
}
