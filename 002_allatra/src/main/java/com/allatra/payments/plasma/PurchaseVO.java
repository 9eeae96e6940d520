/*
 * Holds the item id and purchase id parsed from one JSON string. Unparsable JSON leaves both
 * empty, and optString turns missing keys into "".
 */
package com.allatra.payments.plasma;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the IAP payment screen answers it (its RESULT_OBJECT JSON). */
public class PurchaseVO {
	private String mItemId = "";
	private String mPurchaseId = "";

	public PurchaseVO(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			mItemId = json.optString("mItemId");
			mPurchaseId = json.optString("mPurchaseId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getItemId() {
		return mItemId;
	}

	public String getPurchaseId() {
		return mPurchaseId;
	}
}
