// Stand-in for Samsung's IAP 2 service (in the IAP package): item lists, purchase records and their verification.
// Its shop holds only the items a test adds (addItemForTest); its payment screen cancels every payment unless a test
// approves payments with setPaidForTest (tests only).
package com.sec.android.iap;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class IAPService extends Service {
	public static final String KEY_STATUS_CODE = "STATUS_CODE";
	public static final String KEY_ERROR_STRING = "ERROR_STRING";
	public static final String KEY_RESULT_LIST = "RESULT_LIST";
	public static final String KEY_RESULT_OBJECT = "RESULT_OBJECT";
	public static final String KEY_ITEM_ID = "ITEM_ID";
	public static final String KEY_ITEM_GROUP_ID = "ITEM_GROUP_ID";
	public static final String KEY_THIRD_PARTY_NAME = "THIRD_PARTY_NAME";
	public static final int STATUS_OK = 0;
	public static final int STATUS_CANCELED = 1;
	public static final int STATUS_ERROR = -1;

	// group id -> item id -> item
	private static final Map<String, Map<String, JSONObject>> sShop = new HashMap<String, Map<String, JSONObject>>();
	// purchase id -> package name + " " + item id
	private static final Map<String, String> sPurchases = new HashMap<String, String>();
	private static boolean sPaidForTest = false;

	private final IAPConnector.Stub mBinder = new IAPConnector.Stub() {

		public Bundle init(int mode) {
			if (mode < -1 || mode > 1) {
				return status(STATUS_ERROR, "unknown mode " + mode);
			}
			return status(STATUS_OK, "");
		}

		public Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum, int endNum, String itemType) {
			if (startNum < 1 || endNum < startNum || itemType == null || !itemType.matches("[0-9]{2}")) {
				return status(STATUS_ERROR, "invalid item list request");
			}
			ArrayList<String> list = new ArrayList<String>();
			synchronized (sShop) {
				Map<String, JSONObject> group = sShop.get(itemGroupId);
				if (group != null) {
					int n = 0;
					for (JSONObject item : group.values()) {
						n++;
						if (n >= startNum && n <= endNum) {
							list.add(item.toString());
						}
					}
				}
			}
			Bundle result = status(STATUS_OK, "");
			result.putStringArrayList(KEY_RESULT_LIST, list);
			return result;
		}

		public Bundle verifyPurchase(String packageName, String purchaseId) {
			String purchase;
			synchronized (sShop) {
				purchase = sPurchases.get(purchaseId);
			}
			if (purchase == null || !purchase.startsWith(packageName + " ")) {
				return status(STATUS_ERROR, "unknown purchase " + purchaseId);
			}
			Bundle result = status(STATUS_OK, "");
			result.putString(KEY_ITEM_ID, purchase.substring(packageName.length() + 1));
			return result;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	static Bundle status(int code, String error) {
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_STATUS_CODE, code);
		bundle.putString(KEY_ERROR_STRING, error);
		return bundle;
	}

	/** For the stand-in's payment screen. */
	public static JSONObject findItem(String itemGroupId, String itemId) {
		synchronized (sShop) {
			Map<String, JSONObject> group = sShop.get(itemGroupId);
			return group == null ? null : group.get(itemId);
		}
	}

	/** For the stand-in's payment screen: records a paid purchase, answers its id. */
	public static String recordPurchase(String packageName, String itemId) {
		synchronized (sShop) {
			String purchaseId = "P" + (sPurchases.size() + 1) + "-" + itemId;
			sPurchases.put(purchaseId, packageName + " " + itemId);
			return purchaseId;
		}
	}

	/** For the stand-in's payment screen. */
	public static boolean isPaidForTest() {
		return sPaidForTest;
	}

	/** Tests only: puts an item on sale in the group. */
	public static void addItemForTest(String itemGroupId, String itemId, String name, double price, String currencyUnit)
			throws JSONException {
		JSONObject item = new JSONObject();
		item.put("mItemId", itemId);
		item.put("mItemName", name);
		item.put("mItemPrice", price);
		item.put("mCurrencyUnit", currencyUnit);
		item.put("mItemPriceString", currencyUnit + String.format(java.util.Locale.US, "%.2f", price));
		synchronized (sShop) {
			Map<String, JSONObject> group = sShop.get(itemGroupId);
			if (group == null) {
				group = new LinkedHashMap<String, JSONObject>();
				sShop.put(itemGroupId, group);
			}
			group.put(itemId, item);
		}
	}

	/** Tests only: whether the payment screen completes payments (true) or cancels them (false, the default). */
	public static void setPaidForTest(boolean paid) {
		sPaidForTest = paid;
	}
}
