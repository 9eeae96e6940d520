/*
 * A payment method that may show its own view in a layout.
 */
package com.allatra.payments;

import android.view.ViewGroup;

public interface IPayment {

	boolean hasUI();

	void showUI(ViewGroup layoutPlacement, IPaymentResult callback);
}
