/*
 * Charges an item by SMS through SmsBilling. doPayment reads a timeout and three phone numbers
 * from the payment JSON, builds the message text from the item and the order, and maps the billing
 * listener's result onto the callback. There is no screen of its own.
 */
package com.allatra.payments;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.chinamobile.billing.SmsBilling;

import org.json.JSONObject;

public class ChinaMobilePayment implements IPayment {

	private static final int DEFAULT_TIMEOUT_SECONDS = 60;

	private Context mContext;
	private PaymentParams mParams;
	private JSONObject mPaymentJson;

	public ChinaMobilePayment(Context context, PaymentParams itemParams, JSONObject paymentJson) {
		mContext = context;
		mParams = itemParams;
		mPaymentJson = paymentJson;
	}

	@Override
	public boolean hasUI() {
		return false;
	}

	@Override
	public void showUI(ViewGroup layoutPlacement, IPaymentResult callback) {

	}

	public void doPayment(final IPaymentResult resultCallback) {
		int timeout = DEFAULT_TIMEOUT_SECONDS;
		try {
			// optString gives "" for a missing key, which parseInt rejects, so the 60-second
			// default stays; any other non-numeric value keeps it too.
			timeout = Integer.parseInt(mPaymentJson.optString("timeout"));
		} catch (NumberFormatException e) {
			Log.d("ChinaMobilePurchase", "no timeout set, using " + timeout + " s");
		}
		// Fields are joined by '#': parent id, item id, the JSON's orderId, then price, as in
		// "P#I#O#X".
		String text = mParams.mParentId + "#" + mParams.mItemId + "#" + mPaymentJson.optString("orderId") + "#" + mParams.mPrice;

		new SmsBilling(mContext).send(mPaymentJson.optString("targetPhone"), mPaymentJson.optString("sourcePhone"),
				mPaymentJson.optString("middlewarePhone"), text, timeout, new SmsBilling.Listener() {
					public void onBillingResult(int result, String reply) {
						Log.d("ChinaMobilePurchase", "billing result " + result + ": " + reply);
						// Only RESULT_CHARGED counts as paid; every other result passes the reply
						// text on as the error.
						if (result == SmsBilling.RESULT_CHARGED) {
							resultCallback.onPaymentSucceeded();
						} else {
							resultCallback.onPaymentError(reply);
						}
					}
				});
	}
}
