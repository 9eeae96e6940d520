// Stand-in for the AliPay SDK payment call. There is no AliPay here: a well-formed order is answered as cancelled by the
// user (6001), unless a test approves payments with setPaidForTest (tests only); a malformed one gets 4001.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
	private static boolean sPaidForTest = false;

	private final Activity mActivity;

	public PayTask(Activity activity) {
		mActivity = activity;
	}

	/** Pays the order ("key=\"value\"&..."); blocks until done and answers "resultStatus={..};memo={..};result={..}". */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		Map<String, String> order = parse(orderInfo);
		String error = null;
		for (String key : new String[] { "out_trade_no", "subject", "total_fee", "notify_url" }) {
			if (order.get(key) == null || order.get(key).length() == 0) {
				error = key + " missing";
			}
		}
		if (error == null) {
			try {
				if (Double.parseDouble(order.get("total_fee")) <= 0) {
					error = "total_fee must be positive";
				}
			} catch (NumberFormatException e) {
				error = "invalid total_fee " + order.get("total_fee");
			}
		}
		if (mActivity == null) {
			error = "no activity";
		}
		if (error != null) {
			return answer("4001", error, "");
		}
		if (!sPaidForTest) {
			return answer("6001", "payment cancelled", "");
		}
		return answer("9000", "", orderInfo + "&success=\"true\"");
	}

	private static Map<String, String> parse(String orderInfo) {
		Map<String, String> order = new HashMap<String, String>();
		for (String pair : orderInfo.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				order.put(pair.substring(0, eq), pair.substring(eq + 1).replace("\"", ""));
			}
		}
		return order;
	}

	private static String answer(String status, String memo, String result) {
		return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
	}

	/** Tests only: whether payments go through (true) or are cancelled (false, the default). */
	public static void setPaidForTest(boolean paid) {
		sPaidForTest = paid;
	}
}
