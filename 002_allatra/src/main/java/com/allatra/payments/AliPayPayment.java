/*
 * Pays for one item with the AliPay SDK. sendPaymentRequest builds a quoted key=value order string
 * from the item parameters and order id, runs PayTask.pay on a new thread, and posts the outcome
 * to the main looper. There the callback gets success only for the expected resultStatus;
 * otherwise it gets the status plus the memo. There is no screen of its own, so hasUI is false and
 * showUI does nothing. The context must be an Activity, since it is cast for PayTask.
 */
package com.allatra.payments;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.alipay.sdk.app.PayTask;
import com.allatra.platformapi.PaymentsAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AliPayPayment implements IPayment {

	/**
	 * The only resultStatus treated as paid; any other value, including "" for a missing status,
	 * goes to onPaymentError.
	 */
	private static final String RESULT_STATUS_SUCCESS = "9000";

	private Context mContext;
	private PaymentParams mParams;
	private String mOrderId;

	public AliPayPayment(Context context, PaymentParams itemParams, String orderId) {
		mContext = context;
		mParams = itemParams;
		mOrderId = orderId;
	}

	@Override
	public boolean hasUI() {
		return false;
	}

	@Override
	public void showUI(ViewGroup layoutPlacement, IPaymentResult callback) {

	}

	public void sendPaymentRequest(final IPaymentResult resultCallback) {
		final String orderInfo;
		try {
			// Only the URL encoding can throw. On failure the callback runs at once on the calling
			// thread and no thread starts.
			orderInfo = getOrderInfo();
		} catch (UnsupportedEncodingException e) {
			resultCallback.onPaymentError(e.toString());
			return;
		}
		Log.d("AliPayPurchase", "order: " + orderInfo);

		// the pay call blocks until AliPay is done, so it runs off the UI thread; the answer comes back on it
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final String result = new PayTask((Activity) mContext).pay(orderInfo, true);
				handler.post(new Runnable() {
					public void run() {
						String status = getResultValue(result, "resultStatus");
						if (RESULT_STATUS_SUCCESS.equals(status)) {
							resultCallback.onPaymentSucceeded();
						} else {
							resultCallback.onPaymentError(status + " " + getResultValue(result, "memo"));
						}
					}
				});
			}
		}).start();
	}

	private String getOrderInfo() throws UnsupportedEncodingException {
		// Only notify_url is URL-encoded; name, description and price go in as they are, inside
		// double quotes.
		return "out_trade_no=\"" + mOrderId + "\""
				+ "&subject=\"" + mParams.mItemName + "\""
				+ "&body=\"" + mParams.mItemDescription + "\""
				+ "&total_fee=\"" + mParams.mPrice + "\""
				+ "&notify_url=\"" + URLEncoder.encode(PaymentsAPI.NOTIFY_URL, "UTF-8") + "\""
				+ "&service=\"mobile.securitypay.pay\""
				+ "&payment_type=\"1\""
				+ "&_input_charset=\"utf-8\"";
	}

	private static String getResultValue(String result, String key) {
		// Returns the text between "key={" and the next "}". Example: with "a={X};memo={Y}" and
		// key "memo", start moves past "memo={" and the result is "Y". A missing key or closing
		// brace gives "".
		int start = result.indexOf(key + "={");
		if (start < 0) {
			return "";
		}
		start += key.length() + 2;
		int end = result.indexOf("}", start);
		return end < 0 ? "" : result.substring(start, end);
	}
}
