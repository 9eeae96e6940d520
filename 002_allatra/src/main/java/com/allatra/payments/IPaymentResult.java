/*
 * Outcome of one payment: success, or failure with an error message.
 */
package com.allatra.payments;

public interface IPaymentResult {

	void onPaymentSucceeded();

	void onPaymentError(String errorMessage);
}
