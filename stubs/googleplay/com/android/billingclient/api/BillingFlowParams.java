// Stand-in for the Google Play Billing purchase request (item and item type).
package com.android.billingclient.api;

public class BillingFlowParams {
	private String mSku;
	private String mSkuType;

	public static Builder newBuilder() {
		return new Builder();
	}

	String getSku() {
		return mSku;
	}

	String getSkuType() {
		return mSkuType;
	}

	public static class Builder {
		private final BillingFlowParams mParams = new BillingFlowParams();

		public Builder setSku(String sku) {
			mParams.mSku = sku;
			return this;
		}

		public Builder setType(String type) {
			mParams.mSkuType = type;
			return this;
		}

		public BillingFlowParams build() {
			return mParams;
		}
	}
}
