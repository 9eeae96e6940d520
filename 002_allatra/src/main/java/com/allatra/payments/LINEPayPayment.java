/*
 * Runs a LINE Pay checkout. doPayment checks that the LINE app is installed at a high enough
 * version, shows a progress dialog and calls request. request builds a query to the app server's
 * request.jsp and sends it through LINEPayHelper with the channel credentials. The reply arrives
 * in mResultListener: on success it opens the returned app payment URL and reports success;
 * otherwise it closes progress, shows the server's message and reports an error. mCallback,
 * mProgress and mContext are shared by these steps, so doPayment has to run before the listener
 * can be called.
 */
package com.allatra.payments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;

import com.allatra.helper.Utils;
import com.allatra.payments.line.LINEPayHelper;
import com.allatra.service.Settings;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LINEPayPayment implements IPayment {

	/**
	 * Minimum versionCode of the LINE app package that isLinePayInstalled accepts; a lower
	 * installed version is treated like no install and leads to the install dialog.
	 */
	int linePaySupportedVersion = 230;	
	private String mOrderId = null;
	private String mTransactionId = null;
	/**
	 * Set by doPayment and cleared by closeProgress, which nulls it so that repeated calls do
	 * nothing.
	 */
	private ProgressDialog mProgress = null;
	String mDomain = "api-pay.line.me";
	
	private IPaymentResult mCallback = null;	
	/**
	 * Receives the server reply for the call made in request; every path reads mCallback, which
	 * doPayment sets first.
	 */
	public Utils.NetworkResultListener mResultListener = new Utils.NetworkResultListener() {
		
		@Override
		public void onProgressChanged(int percentLoading) {
			
		}
		
		@Override
		public void onError(int errorCode, long contentLength) {
			mCallback.onPaymentError("LINE Pay error");
		}
		
		@Override
		public void onDataLoaded(final Context context, String responseText) {
			JSONObject jObject = null;
			try {
				jObject = new JSONObject(responseText);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			// A reply that cannot be parsed as a JSON object is reported as an error without
			// showing a dialog.
			if (jObject == null) {
				mCallback.onPaymentError("LINE Pay error");
			} else {
				Log.d("LINEPayAPI",jObject.toString());
				
				try {
										
					// Only this returnCode takes the success path, and any other code shows its
					// returnMessage. The app URL is read from info.paymentUrl.app and opened by
					// pay, and success is reported right after that launch.
					if(jObject.getString("returnCode").equals("0000")) {
						JSONObject payObj = jObject.getJSONObject("info").getJSONObject("paymentUrl");
						
						if (payObj != null) {
							final String paymentUrl = payObj.getString("app");

							pay(paymentUrl);
							mCallback.onPaymentSucceeded();
						}
					} else {
						final String message = jObject.getString("returnMessage");
						
						// The progress dialog is dismissed first so that it does not stay over the
						// error alert.
						closeProgress();
						AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
						alert.setTitle("Error");
						alert.setMessage(message);
						alert.create().show();
						
						
						mCallback.onPaymentError("LINE Pay error");
						
					}
					
				} catch (JSONException ex) {
					ex.printStackTrace();
				}				
			}
		}
	};
	
	private Context mContext;
	private PaymentParams mPaymentParams;
	
	
	public LINEPayPayment(Context context, PaymentParams itemParams, String orderId) {
		mOrderId = orderId;
		mContext = context;
		mPaymentParams = itemParams;
		
	}
	
	@Override
	public boolean hasUI() {
		return false;
	}

	@Override
	public void showUI(ViewGroup layoutPlacement, IPaymentResult callback) {

	}
	
	public void doPayment(IPaymentResult callback) {
		mCallback = callback;

		if (isLinePayInstalled()) {
			//show progress
			mProgress = showProgress(mContext, null, "launching LINE Pay", false, true);
			// Progress stays up until pay or the error branch in mResultListener calls
			// closeProgress.
			request();
		} else {
			// Without a suitable LINE app the user may open the store listing; Cancel only closes
			// the dialog, and mCallback is not called on either button.
			new AlertDialog.Builder(mContext)
		    .setTitle("LINE Pay")
		    .setMessage("LINE Pay app needed")
		    .setCancelable(false)
		    .setPositiveButton("Install LINE Pay", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	launchUri("market://details?id=" + "jp.naver.line.android");
		        }})
		     .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		    	}}).show();
		}
		
	}
	
	public void request() {
		try {
			String currency = mPaymentParams.mCurrency; 
			// "$" is the only symbol mapped; any other currency value goes into the query as given
			// and unencoded. For example, mCurrency "$" yields currency=USD.
			if (mPaymentParams.mCurrency.equals("$")) {
				currency = "USD";
			}
				
			String apiHost = Settings.getAPIHost(mContext);
			Log.d("LINEPAY", "apiHost: " + apiHost);
			
			// URLEncoder turns spaces into "+", so a name "Gift Box" is sent as
			// productName=Gift+Box. orderId is appended without encoding.
			String productImageUrl = URLEncoder.encode(mPaymentParams.mItemImageUrl, "UTF-8");
			String productName = URLEncoder.encode(mPaymentParams.mItemName, "UTF-8");
			String amount = URLEncoder.encode(mPaymentParams.mPrice, "UTF-8");
						
			String url = apiHost + "/main/line/request.jsp?" + "productImageUrl=" + productImageUrl + "&productName=" + productName
						+ "&amount=" + amount + "&currency=" + currency + "&orderId=" + mOrderId;
						
			String channelId = Settings.getAppConfigValue(mContext, "line_channel_id");
			String channelSecret = Settings.getAppConfigValue(mContext, "line_channel_secret");
			
			// Any exception while building the request, such as a null item field passed to
			// URLEncoder, is only logged, so no reply reaches mResultListener.
			LINEPayHelper.request(url, channelId, channelSecret, null, mResultListener);				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dismisses progress before handing off to the LINE app through launchUri.
	 */
	public void pay(String paymentUrl) {
		closeProgress();	
		launchUri(paymentUrl);
	}

	private boolean isLinePayInstalled(){
		boolean installed = false;
		
		try {
		    // getPackageInfo throws for a missing package, and the empty catch turns that into
		    // false.
		    PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo("jp.naver.line.android", 0);

		    if (packageInfo.versionCode >= linePaySupportedVersion)
		    	installed = true;
		    
		} catch (Exception e) {
		}
		
		return installed;
	}
		
	/**
	 * Static helper that builds, shows and returns a progress dialog the user cannot cancel.
	 */
	public static ProgressDialog showProgress(Context context, CharSequence title,
            CharSequence message, boolean indeterminate, boolean cancelable) {
			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setIndeterminate(indeterminate);
			dialog.setCancelable(false);
			
			dialog.show();
			
			return dialog;
	}
	
	
	void closeProgress() {
		try {
			if (mProgress != null)
				mProgress.dismiss();
			mProgress = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A failure to start an activity for the URI, such as no app handling it, is swallowed, so the
	 * caller gets no sign that the launch failed.
	 */
	private void launchUri(String uriString) {
		try {
			Uri uri = Uri.parse(uriString);
			Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
			mContext.startActivity(myIntent);
		}
		catch (Exception e) {
		}
	}


	
}
