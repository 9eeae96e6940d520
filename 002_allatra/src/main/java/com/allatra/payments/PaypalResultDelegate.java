/*
 * Forwards PayPal checkout outcomes to the static PaypalPayment.mCallback. Cancel and failure
 * become onPaymentError with the status or error message, and success becomes onPaymentSucceeded.
 * It depends on PaypalPayment.doPayment having set that callback first.
 */
package com.allatra.payments;

import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;

public class PaypalResultDelegate implements PayPalResultDelegate, Serializable {

	private static final long serialVersionUID = 10001L;

	@Override
	public void onPaymentCanceled(String paymentStatus) {
		// payment was canceled
		PaypalPayment.mCallback.onPaymentError(paymentStatus);
	}

	@Override
	public void onPaymentFailed(String paymentStatus, String correlationID,
			String payKey, String errorID, String errorMessage) {
		// payment failed
		PaypalPayment.mCallback.onPaymentError(errorMessage);
	}

	@Override
	public void onPaymentSucceeded(String payKey, String paymentStatus) {
		// payment succeed
		PaypalPayment.mCallback.onPaymentSucceeded();
	}

}
