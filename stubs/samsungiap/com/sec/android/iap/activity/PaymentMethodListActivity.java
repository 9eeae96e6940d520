// Stand-in for the payment screen of Samsung's IAP package. It looks the item up in the stand-in shop; a payment for
// it is cancelled (STATUS_CODE 1) unless a test approved payments (IAPService.setPaidForTest), then it is recorded
// and answered with its purchase (RESULT_OBJECT).
package com.sec.android.iap.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sec.android.iap.IAPService;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent request = getIntent();
		String packageName = request.getStringExtra(IAPService.KEY_THIRD_PARTY_NAME);
		String itemId = request.getStringExtra(IAPService.KEY_ITEM_ID);
		Intent data = new Intent();
		data.putExtra(IAPService.KEY_THIRD_PARTY_NAME, packageName);
		data.putExtra(IAPService.KEY_ITEM_ID, itemId);
		JSONObject item = IAPService.findItem(request.getStringExtra(IAPService.KEY_ITEM_GROUP_ID), itemId);
		if (item == null || packageName == null) {
			putStatus(data, IAPService.STATUS_ERROR, "item " + itemId + " is not on sale");
			setResult(RESULT_OK, data);
		} else if (!IAPService.isPaidForTest()) {
			putStatus(data, IAPService.STATUS_CANCELED, "payment cancelled");
			setResult(RESULT_CANCELED, data);
		} else {
			try {
				JSONObject purchase = new JSONObject(item.toString());
				purchase.put("mPurchaseId", IAPService.recordPurchase(packageName, itemId));
				purchase.put("mPurchaseDate", System.currentTimeMillis());
				putStatus(data, IAPService.STATUS_OK, "");
				data.putExtra(IAPService.KEY_RESULT_OBJECT, purchase.toString());
			} catch (JSONException e) {
				putStatus(data, IAPService.STATUS_ERROR, e.toString());
			}
			setResult(RESULT_OK, data);
		}
		finish();
	}

	private static void putStatus(Intent data, int code, String error) {
		data.putExtra(IAPService.KEY_STATUS_CODE, code);
		data.putExtra(IAPService.KEY_ERROR_STRING, error);
	}
}
