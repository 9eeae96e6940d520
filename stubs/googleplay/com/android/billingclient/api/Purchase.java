// Stand-in for a Google Play Billing purchase record.
package com.android.billingclient.api;

public class Purchase {
	private final String mOrderId;
	private final String mSku;

	Purchase(String orderId, String sku) {
		mOrderId = orderId;
		mSku = sku;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}
}
