/*
 * Turns JSON requests from the web layer into product-info lookups or purchases on one of several
 * payment plugins, chosen by the numeric venderId in the request. getProductInfo and purchase each
 * parse the request, store the caller's callback id in resultCallback, wrap the item fields in a
 * Bundle-backed PaymentParams and then dispatch. The chosen perform method creates the plugin,
 * keeps it in mPaymentPlugin and hands it an anonymous listener. Every outcome goes through the
 * reportResult overloads, which post a JSON message to the Handler given at construction. The
 * fields are reused across requests, so a report carries whatever resultCallback holds when the
 * plugin answers.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.allatra.helper.Localization;
import com.allatra.payments.AliPayPayment;
import com.allatra.payments.ChinaMobilePayment;
import com.allatra.payments.GooglePlayPayment;
import com.allatra.payments.IInfoResult;
import com.allatra.payments.IPayment;
import com.allatra.payments.IPaymentResult;
import com.allatra.payments.LINEPayPayment;
import com.allatra.payments.PaymentParams;
import com.allatra.payments.PaypalPayment;
import com.allatra.payments.SamsungPlasma2Payment;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentsAPI {

	public final static boolean DEF_DEVELOPER_MODE = false;

	/**
	 * Stored as "ItemType" in every Bundle built here, for both info and purchase requests.
	 */
	public final static int PURCHASE_ITEM_TYPE_PACKAGE = 1;
	public static final String NOTIFY_URL = "http://www.payments.example/alipay/notify_url.jsp";

	/**
	 * Vendor ids compared with venderId from the request; a purchase whose id matches none of
	 * these cases starts no plugin and posts no report.
	 */
	private static final int PAYMENT_TYPE_ALIPAY = 2;

	private static final int PAYMENT_TYPE_SAMSUNG_PLASMA = 7;

	private static final int PAYMENT_TYPE_GOOGLE_PLAY = 10;

	private static final int PAYMENT_TYPE_PAYPAL_NATIVE = 11;
	
	private static final int PAYMENT_TYPE_CHINA_MOBILE = 13;

	private static final int PAYMENT_TYPE_LINE_PAY = 14;

	/**
	 * These two ids never reach a plugin; purchase reports a fixed Fail or Success for them at
	 * once.
	 */
	private static final int PAYMENT_TYPE_ALWAYS_FAIL = 103;

	private static final int PAYMENT_TYPE_ALWAYS_SUCCESS = 104;

	/**
	 * Set only by purchase, so a product-info lookup made before any purchase passes null to the
	 * plugin.
	 */
	private String mOrderId;
	private String mPackageId;
	private IPayment mPaymentPlugin;
	private Handler mHandler;
	private PaymentParams mParams;
	/**
	 * Caller's callback id, echoed as "callback" in every report; optInt makes it 0 when the
	 * request has none.
	 */
	private int resultCallback;
	private Context mContext;

	public PaymentsAPI(Context context, Handler handler) {
		mHandler = handler;
		mContext = context;
	}

	/**
	 * venderId, itemId and itemGroupId are required: getInt and getString throw JSONException when
	 * one is missing, and that exception is only printed, so the caller gets no report.
	 */
	public void getProductInfo(String json) {

		try {
			JSONObject jsonObj = new JSONObject(json);

			resultCallback = jsonObj.optInt("resultCallback");
			int venderId = jsonObj.getInt("venderId");

			String productId = jsonObj.getString("itemId");
			String packageId = jsonObj.getString("itemGroupId");

			Log.d("Allatra",  "itemId = " + productId);
			Log.d("Allatra",  "itemGroupId = " + packageId);

			Bundle params = new Bundle();
			params.putInt("ItemType", PURCHASE_ITEM_TYPE_PACKAGE);
			params.putString("Id", productId);
			params.putString("ParentId", packageId);
			mParams = new PaymentParams(params);

			switch (venderId) {
			case PAYMENT_TYPE_SAMSUNG_PLASMA:
				getInfoFromPlasma();
				break;
			// Every vendor except Samsung Plasma gets an immediate Success that echoes the whole
			// request object, with "Result" added, as the info result.
			default:
				jsonObj.put("Result", "Success");
				reportResult(JavaBridge.PAYMENT_INFO_CALLBACK, jsonObj);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Asks the Plasma plugin for product details; success reports its formatted price and product
	 * id, and error reports a Fail.
	 */
	private void getInfoFromPlasma() {
		IInfoResult resultCallback = new IInfoResult() {
			public void onInfoSucceeded(Bundle params) {
				Log.d("SamsungPlasmaPurchase", "Info succeeded ");
				try {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("Result", "Success");
					
					jsonObj.put("price", params.getString("formattedPrice"));
					jsonObj.put("productId", params.getString("productId"));
					reportResult(JavaBridge.PAYMENT_INFO_CALLBACK, jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void onInfoError(String errorMessage) {
				Log.d("SamsungPlasmaPurchase", "Info error " + errorMessage);
				// Fail with errorCode 0, notifyServer true, sendMobile false and checkOrderStatus
				// false, sent as an info callback rather than a purchase callback.
				reportResult(JavaBridge.PAYMENT_INFO_CALLBACK, "Fail", 0, true, false, false);
			}
		};
		mPaymentPlugin = new SamsungPlasma2Payment(mContext, mParams, mOrderId);
		((SamsungPlasma2Payment) mPaymentPlugin).getProductInfo(resultCallback);
	}

	/**
	 * Only the chain PaymentType, then ValidityPeriod, then Vendor, plus Vendor's venderId, is
	 * required; every other field falls back to an empty string through optString.
	 */
	public void purchase(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);

			resultCallback = jsonObj.optInt("resultCallback");
			mOrderId = jsonObj.optString("orderId", "");
			mPackageId = jsonObj.optString("packageId", "");


			String name = jsonObj.optString("Name");
			String describe = jsonObj.optString("Description");
			String packageImageUrl = jsonObj.optString("packagePhotoUrl");

			JSONObject paymentType = jsonObj.getJSONObject("PaymentType");
			JSONObject validityPeriod = paymentType.getJSONObject("ValidityPeriod");
			String duration = validityPeriod.optString("durationHours");
			JSONObject vendor = validityPeriod.getJSONObject("Vendor");
			String price = vendor.optString("displayAmount");
			int venderId = vendor.getInt("venderId");

			String productId = vendor.optString("itemId");
			String packageId = vendor.optString("itemGroupId");
			String currency = vendor.optString("currency");

			Log.d("Allatra", "itemId = " + productId);
			Log.d("Allatra", "itemGroupId = " + packageId);

			Bundle params = new Bundle();
			params.putInt("ItemType", PURCHASE_ITEM_TYPE_PACKAGE);
			params.putString("Name", name);
			params.putString("Description", describe);
			// The display amount is cleaned by getPrice, so a price that is not a positive number
			// reaches the plugin as an empty string.
			params.putString("Price", getPrice(price, currency));
			params.putString("Duration", duration);
			params.putString("Id", productId);
			params.putString("ParentId", packageId);
			params.putString("Currency", currency);
			params.putString("ItemImageUrl", packageImageUrl);
			mParams = new PaymentParams(params);

			switch (venderId) {
			case PAYMENT_TYPE_ALIPAY:
				performAliPayPayment();
				break;
			case PAYMENT_TYPE_SAMSUNG_PLASMA:
				performPlasmaPayment();
				break;
			case PAYMENT_TYPE_GOOGLE_PLAY:
				performGooglePlayPayment();
				break;
			case PAYMENT_TYPE_PAYPAL_NATIVE:
				performPayPalPayment();
				break;
			case PAYMENT_TYPE_LINE_PAY:
				performLINEPayPayment();
				break;
			case PAYMENT_TYPE_CHINA_MOBILE:
				// China Mobile is the only plugin that also receives the raw request object,
				// extended with phone settings.
				performChinaMobilePayment(jsonObj);
				break;
			case PAYMENT_TYPE_ALWAYS_FAIL:
				reportResult("Fail",0,true);
				break;
			case PAYMENT_TYPE_ALWAYS_SUCCESS:
				reportResult("Success",0,true);
				break;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Removes every occurrence of the currency text and keeps the rest only if it parses as a
	 * positive number. For example, "12.99USD" with currency "USD" gives "12.99"; "0", "1,000" or
	 * "free" fails the check or the parse and gives "".
	 */
	private String getPrice(String price, String currency) {
		String result = price.replace(currency, "");
		Log.d("Price is:", result);
		
		try {
			if (Double.valueOf(result) > 0) {
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}

	private void performPlasmaPayment() {
		IPaymentResult resultCallback = new IPaymentResult() {

			public void onPaymentSucceeded() {
				Log.d("SamsungPlasmaPurchase", "Payment succeeded ");
				reportResult("Success",0, true);
			}

			public void onPaymentError(String errorMessage) {
				Log.d("SamsungPlasmaPurchase", "Payment error " + errorMessage);
				reportResult("Fail",0, true);
			}
		};
		// Rebuilt on every purchase, so params and order id are those of this request.
		mPaymentPlugin = new SamsungPlasma2Payment(mContext, mParams, mOrderId);
		((SamsungPlasma2Payment) mPaymentPlugin).doPayment(resultCallback);
	}
	
	/**
	 * Copies four values from default SharedPreferences into the request before passing it to the
	 * plugin; a missing preference becomes an empty string.
	 */
	private void performChinaMobilePayment(JSONObject jsonObj) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		try {
			jsonObj.put("targetPhone", prefs.getString("cm_payment_target_phone", ""));
			jsonObj.put("sourcePhone", prefs.getString("cm_payment_source_phone", ""));
			jsonObj.put("middlewarePhone", prefs.getString("cm_payment_middleware_phone", ""));
			jsonObj.put("timeout", prefs.getString("cm_payment_timeout", ""));
			Log.v("Allatra", "json: " + jsonObj.toString());
		} catch (JSONException e1) {
		}

		IPaymentResult resultCallback = new IPaymentResult() {

			public void onPaymentSucceeded() {
				Log.d("ChinaMobilePurchase", "Payment succeeded ");
				// Both outcomes set sendMobile true, unlike the other plugins.
				reportResult("Success",0, true, true);
			}

			public void onPaymentError(String errorMessage) {
				Log.d("ChinaMobilePurchase", "Payment error " + errorMessage);
				reportResult("Fail",0, true, true);
			}
		};
		mPaymentPlugin = new ChinaMobilePayment(mContext, mParams, jsonObj);
		((ChinaMobilePayment) mPaymentPlugin).doPayment(resultCallback);
	}

	/**
	 * AliPay outcomes are reported with notifyServer false.
	 */
	private void performAliPayPayment() {
		IPaymentResult alipayResultCallback = new IPaymentResult() {
			public void onPaymentSucceeded() {
				Log.d("AliPayPurchase", Localization.getLocalizedText(mContext, "PaymentSuccess"));
				reportResult("Success",0, false);
			}

			public void onPaymentError(String errorMessage) {
				Log.d("AliPayPurchase", Localization.getLocalizedText(mContext, "PaymentError") + " " + errorMessage);
				reportResult("Fail",0, false);
			}
		};

		mPaymentPlugin = new AliPayPayment(mContext, mParams, mOrderId);
		((AliPayPayment) mPaymentPlugin).sendPaymentRequest(alipayResultCallback);
	}

	private void performGooglePlayPayment() {
		IPaymentResult resultCallback = new IPaymentResult() {

			public void onPaymentSucceeded() {
				Log.d("GooglePlayPurchase", "Payment succeeded ");
				reportResult("Success",0, true);
			}

			public void onPaymentError(String errorMessage) {
				Log.d("GooglePlayPurchase", "Payment error " + errorMessage);
				reportResult("Fail",0, true);
			}
		};
		mPaymentPlugin = new GooglePlayPayment(mContext, mParams, mOrderId, mPackageId);
		((GooglePlayPayment) mPaymentPlugin).doPayment(resultCallback);
	}

	/**
	 * Only a LINE Pay success sets checkOrderStatus true; its failure goes through the
	 * three-argument form with every flag false.
	 */
	private void performLINEPayPayment() {
		IPaymentResult resultCallback = new IPaymentResult() {

			public void onPaymentSucceeded() {
				Log.d("LINEPayPurchase", "Payment succeeded ");
				reportResult("Success",0, false, false, true);
			}

			public void onPaymentError(String errorMessage) {
				Log.d("LINEPayPurchase", "Payment error " + errorMessage);
				reportResult("Fail",0, false);
			}
		};
		mPaymentPlugin = new LINEPayPayment(mContext, mParams, mOrderId);
		((LINEPayPayment) mPaymentPlugin).doPayment(resultCallback);
	}

	private void performPayPalPayment() {
		IPaymentResult resultCallback = new IPaymentResult() {

			public void onPaymentSucceeded() {
				Log.d("GooglePlayPurchase", "Payment succeeded ");
				reportResult("Success",0, true);
			}

			public void onPaymentError(String errorMessage) {
				Log.d("GooglePlayPurchase", "Payment error " + errorMessage);
				reportResult("Fail",0, true);
			}
		};

		mPaymentPlugin = new PaypalPayment(mContext, mParams, mOrderId);
		((PaypalPayment) mPaymentPlugin).doPayment(resultCallback);

	}

	/**
	 * Passes the given object through unchanged as "result", beside the "callback" id, with
	 * callbackType as the Message what value.
	 */
	private void reportResult(int callbackType, JSONObject jsonObjectResult) {
		try {
			JSONObject returnJson = new JSONObject();
			returnJson.put("callback", resultCallback);
			returnJson.put("result", jsonObjectResult);	
			mHandler.sendMessage(mHandler.obtainMessage(callbackType, returnJson));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the fixed result shape: Result string, errorCode and the three flags, all nested
	 * under "result".
	 */
	private void reportResult(int callbackType, String result, int errorCode, boolean notifyServer, boolean sendMobile, boolean checkOrderStatus) {
		try {
			JSONObject returnJson = new JSONObject();
			returnJson.put("callback", resultCallback);

			JSONObject jsonResult = new JSONObject();
			jsonResult.put("Result", result);
			jsonResult.put("notifyServer", notifyServer);
			jsonResult.put("sendMobile", sendMobile);
			jsonResult.put("errorCode", errorCode);
			jsonResult.put("checkOrderStatus", checkOrderStatus);

			returnJson.put("result", jsonResult);

			mHandler.sendMessage(mHandler.obtainMessage(callbackType, returnJson));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Purchase-callback shortcut with checkOrderStatus false.
	 */
	private void reportResult(String result, int errorCode, boolean notifyServer, boolean sendMobile ) {
		reportResult(JavaBridge.PAYMENT_PURCHASE_CALLBACK, result, errorCode, notifyServer, sendMobile, false);

	}
	private void reportResult(String result, int errorCode, boolean notifyServer, boolean sendMobile, boolean checkOrderStatus ) {
		reportResult(JavaBridge.PAYMENT_PURCHASE_CALLBACK, result, errorCode, notifyServer, sendMobile, checkOrderStatus);

	}

	/**
	 * Most common form: purchase callback with sendMobile and checkOrderStatus both false.
	 */
	private void reportResult(String result, int errorCode, boolean notifyServer) {
		reportResult(result, errorCode, notifyServer, false);
	}
}
