// Stand-in for the Samsung account sign-in screen of the IAP package: the account is there, so it answers RESULT_OK.
package com.sec.android.iap.activity;

import android.app.Activity;
import android.os.Bundle;

public class AccountActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		finish();
	}
}
