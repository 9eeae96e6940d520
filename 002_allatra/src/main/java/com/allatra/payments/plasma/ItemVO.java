/*
 * Holds an item id and a price string parsed from one JSON string. A string that fails to parse
 * leaves both empty, and optString gives "" for a missing key.
 */
package com.allatra.payments.plasma;

import org.json.JSONException;
import org.json.JSONObject;

/** An item of the IAP item list (one JSON row of the IAP service). */
public class ItemVO {
	private String mItemId = "";
	private String mItemPriceString = "";

	public ItemVO(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			mItemId = json.optString("mItemId");
			mItemPriceString = json.optString("mItemPriceString");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getItemId() {
		return mItemId;
	}

	public String getItemPriceString() {
		return mItemPriceString;
	}
}
