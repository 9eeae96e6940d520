// Stand-in for the PayPal Mobile Payments Library (MPL) entry point. There is no PayPal here: the checkout screen it
// hands out (PayPalActivity) cancels every payment, unless a test approves payments with setPaidForTest (tests only).
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public class PayPal {
	static final String EXTRA_PAYMENT = "com.paypal.android.MEP.payment";
	static final String EXTRA_DELEGATE = "com.paypal.android.MEP.delegate";
	static final String EXTRA_APP_ID = "com.paypal.android.MEP.appId";

	private static PayPal sInstance;
	private static boolean sPaidForTest = false;

	private final String mAppId;
	private final int mServer;
	private String mLanguage;

	private PayPal(String appId, int server) {
		mAppId = appId;
		mServer = server;
	}

	public static PayPal getInstance() {
		return sInstance;
	}

	public static PayPal initWithAppID(Context context, String appId, int server) {
		if (appId == null || appId.length() == 0) {
			throw new IllegalArgumentException("PayPal app id missing");
		}
		sInstance = new PayPal(appId, server);
		return sInstance;
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}

	/** The checkout screen for the payment; it reports to the delegate before it finishes. */
	public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
		Intent intent = new Intent(context, PayPalActivity.class);
		intent.putExtra(EXTRA_PAYMENT, payment);
		intent.putExtra(EXTRA_DELEGATE, (Serializable) delegate);
		intent.putExtra(EXTRA_APP_ID, mAppId + "@" + mServer + "/" + mLanguage);
		return intent;
	}

	/** Tests only: whether the checkout screen completes payments (true) or cancels them (false, the default). */
	public static void setPaidForTest(boolean paid) {
		sPaidForTest = paid;
	}

	static boolean isPaidForTest() {
		return sPaidForTest;
	}
}
