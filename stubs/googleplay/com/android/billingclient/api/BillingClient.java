// Stand-in for the Google Play Billing client. There is no Play Store here: every billing flow ends as cancelled by the
// user, unless a test approves purchases with setPaidForTest (tests only); then the item is bought with a new order id.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public class BillingClient {

	public static final class BillingResponse {
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int DEVELOPER_ERROR = 5;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
	}

	public static final class Builder {
		private final Context mContext;
		private PurchasesUpdatedListener mListener;

		private Builder(Context context) {
			mContext = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			mListener = listener;
			return this;
		}

		public BillingClient build() {
			if (mListener == null) {
				throw new IllegalArgumentException("a PurchasesUpdatedListener is needed");
			}
			return new BillingClient(mContext, mListener);
		}
	}

	private static boolean sPaidForTest = false;
	private static int sOrders = 0;

	private final Context mContext;
	private final PurchasesUpdatedListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mConnected = false;

	private BillingClient(Context context, PurchasesUpdatedListener listener) {
		mContext = context;
		mListener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public void startConnection(final BillingClientStateListener listener) {
		mConnected = true;
		mHandler.post(new Runnable() {
			public void run() {
				listener.onBillingSetupFinished(BillingResponse.OK);
			}
		});
	}

	public void endConnection() {
		mConnected = false;
	}

	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!mConnected) {
			return BillingResponse.SERVICE_DISCONNECTED;
		}
		if (activity == null || params.getSku() == null || params.getSku().length() == 0
				|| !SkuType.INAPP.equals(params.getSkuType())) {
			return BillingResponse.DEVELOPER_ERROR;
		}
		final boolean paid = sPaidForTest;
		final String sku = params.getSku();
		final String orderPrefix = "GPA." + Integer.toHexString(mContext.getPackageName().hashCode()) + ".";
		mHandler.post(new Runnable() {
			public void run() {
				if (paid) {
					Purchase purchase = new Purchase(orderPrefix + (++sOrders), sku);
					mListener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
				} else {
					mListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
				}
			}
		});
		return BillingResponse.OK;
	}

	/** Tests only: whether billing flows buy the item (true) or end as cancelled (false, the default). */
	public static void setPaidForTest(boolean paid) {
		sPaidForTest = paid;
	}
}
