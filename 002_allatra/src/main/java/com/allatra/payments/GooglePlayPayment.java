/*
 * Buys one in-app item with the Play Billing Library. doPayment keeps the callback, builds a
 * client with this object as purchase listener, and connects. Once setup reports OK, it launches
 * the purchase flow for the item id. The outcome arrives in onPurchasesUpdated, or as a setup,
 * launch or disconnect failure, and every path ends in finish. finish reports once, clears the
 * callback and ends the connection. The context must be an Activity for the launch.
 */
package com.allatra.payments;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class GooglePlayPayment implements IPayment, PurchasesUpdatedListener {

	private Context mContext;
	private PaymentParams mParams;
	private String mOrderId;
	private String mPackageId;
	private IPaymentResult mCallback;
	private BillingClient mBillingClient;

	public GooglePlayPayment(Context context, PaymentParams itemParams, String orderId, String packageId) {
		mContext = context;
		mParams = itemParams;
		mOrderId = orderId;
		mPackageId = packageId;
	}

	@Override
	public boolean hasUI() {
		return false;
	}

	@Override
	public void showUI(ViewGroup layoutPlacement, IPaymentResult callback) {

	}

	public void doPayment(IPaymentResult resultCallback) {
		// Kept in a field because the result comes back through listener methods, not through this
		// call.
		mCallback = resultCallback;

		mBillingClient = BillingClient.newBuilder(mContext).setListener(this).build();
		mBillingClient.startConnection(new BillingClientStateListener() {

			@Override
			public void onBillingSetupFinished(int responseCode) {
				// When setup fails, no flow is launched and the failure is reported.
				if (responseCode != BillingResponse.OK) {
					finish(false, "Billing setup failed: " + responseCode);
					return;
				}
				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setSku(mParams.mItemId)
						.setType(SkuType.INAPP)
						.build();
				int response = mBillingClient.launchBillingFlow((Activity) mContext, flowParams);
				// This code only tells whether the flow started; a started flow reports through
				// onPurchasesUpdated.
				if (response != BillingResponse.OK) {
					finish(false, "Billing flow failed: " + response);
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// A disconnect after the outcome has been reported does nothing, because finish
				// has already cleared the callback.
				finish(false, "Billing service disconnected");
			}
		});
	}

	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
		// Success needs OK and a purchase whose SKU equals the item id. An OK with only other SKUs
		// or a null list is reported as failure with the code.
		if (responseCode == BillingResponse.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				if (purchase.getSku().equals(mParams.mItemId)) {
					// mOrderId and mPackageId are used only in this log line.
					Log.d("GooglePlayPurchase", "order " + mOrderId + " (package " + mPackageId + ") paid, Google order "
							+ purchase.getOrderId());
					finish(true, null);
					return;
				}
			}
		}
		finish(false, "Purchase not completed: " + responseCode);
	}

	private void finish(boolean succeeded, String errorMessage) {
		// The first call wins: later calls return before touching the client. The callback is
		// cleared before it runs, so a finish reached from inside it also returns.
		if (mCallback == null) {
			return;
		}
		IPaymentResult callback = mCallback;
		mCallback = null;
		mBillingClient.endConnection();
		if (succeeded) {
			callback.onPaymentSucceeded();
		} else {
			callback.onPaymentError(errorMessage);
		}
	}
}
