// Stand-in for the PayPal MPL checkout screen. It checks the payment it was given; a valid one is cancelled (no PayPal
// account here) unless a test approved payments (PayPal.setPaidForTest), then it is completed with a new pay key.
package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.math.BigDecimal;

public class PayPalActivity extends Activity {
	public static final String EXTRA_PAY_KEY = "com.paypal.android.MEP.payKey";
	private static int sPayKeys = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		PayPalPayment payment = (PayPalPayment) intent.getSerializableExtra(PayPal.EXTRA_PAYMENT);
		PayPalResultDelegate delegate = (PayPalResultDelegate) intent.getSerializableExtra(PayPal.EXTRA_DELEGATE);
		String error = check(payment);
		if (error != null) {
			delegate.onPaymentFailed("FAILED", intent.getStringExtra(PayPal.EXTRA_APP_ID), null, "INVALID_PAYMENT", error);
			setResult(RESULT_CANCELED);
		} else if (PayPal.isPaidForTest()) {
			String payKey = "AP-" + payment.customID + "-" + (++sPayKeys);
			delegate.onPaymentSucceeded(payKey, "COMPLETED");
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_PAY_KEY, payKey));
		} else {
			delegate.onPaymentCanceled("CANCELED");
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private static String check(PayPalPayment payment) {
		if (payment == null) {
			return "no payment";
		}
		if (payment.subtotal == null || payment.subtotal.compareTo(BigDecimal.ZERO) <= 0) {
			return "subtotal must be positive";
		}
		if (payment.currencyType == null || payment.currencyType.length() != 3) {
			return "invalid currency " + payment.currencyType;
		}
		if (payment.recipient == null || payment.recipient.indexOf('@') < 0) {
			return "invalid recipient " + payment.recipient;
		}
		return null;
	}
}
