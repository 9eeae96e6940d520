/*
 * Holds one purchase's item fields for the payment classes. The Bundle constructor reads each
 * field under the PURCHASE_PARAM_* keys, while the empty constructor leaves every field for the
 * caller to set.
 */
package com.allatra.payments;

import android.os.Bundle;

public class PaymentParams {
	public static final String PURCHASE_PARAM_ID = "Id";
	public static final String PURCHASE_PARAM_DURATION = "Duration";
	public static final String PURCHASE_PARAM_PRICE = "Price";
	public static final String PURCHASE_PARAM_PARENT_ID = "ParentId";
	public static final String PURCHASE_PARAM_DESCRIPTION = "Description";
	public static final String PURCHASE_PARAM_NAME = "Name";
	public static final String PURCHASE_PARAM_ITEM_TYPE = "ItemType";
	public static final String PURCHASE_PARAM_CURRENCY = "Currency";
	public static final String PURCHASE_PARAM_IMAGE_URL = "ItemImageUrl";
	
	public int mItemType;
	
	public String mItemName;
	public String mItemDescription;
	/**
	 * Copy of mPrice when built from a Bundle; nothing here keeps the two in step afterwards.
	 */
	public String mTotal;
	
	/**
	 * Kept as a string; each payment class parses or URL-encodes it itself.
	 */
	public String mPrice;
	public String mCurrency;
	public String mItemId;
	public String mParentId;
	public String mDuration;
	public String mItemImageUrl;
	
	public PaymentParams() {
	}
	
	public PaymentParams(Bundle paymentBundle) {
		// A missing key leaves mItemType at 0 and the string fields null, following Bundle's
		// defaults.
		mItemType = paymentBundle.getInt(PaymentParams.PURCHASE_PARAM_ITEM_TYPE);
		mItemName = paymentBundle.getString(PaymentParams.PURCHASE_PARAM_NAME);
		mItemDescription = paymentBundle.getString(PaymentParams.PURCHASE_PARAM_DESCRIPTION);
		
		mPrice = paymentBundle.getString(PaymentParams.PURCHASE_PARAM_PRICE);		
		mDuration = paymentBundle.getString(PaymentParams.PURCHASE_PARAM_DURATION);
		mItemId = paymentBundle.getString(PaymentParams.PURCHASE_PARAM_ID);
		mParentId = paymentBundle.getString(PaymentParams.PURCHASE_PARAM_PARENT_ID);
		mTotal = mPrice;
		mCurrency = paymentBundle.getString(PaymentParams.PURCHASE_PARAM_CURRENCY);
		mItemImageUrl = paymentBundle.getString(PaymentParams.PURCHASE_PARAM_IMAGE_URL);
	}
}
