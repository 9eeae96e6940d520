/*
 * Creates a WeChat API object with the app id from the string resources and registers the app.
 * init() does the same, then lets that object deliver the intent to the activity, but only if the
 * activity implements the WeChat event handler.
 */
package com.allatra.sns.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.allatra.service.Settings;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat glue: registers the app with WeChat and hands an answer that WeChat sent back (the Intent that
 * opened the activity) to the activity's onReq/onResp.
 */
public class WXHelper {
	public static final String APP_ID_KEY = "wechat_app_id";

	public static IWXAPI createAPI(Context context) {
		String appId = Settings.getAppConfigValue(context, APP_ID_KEY);
		// The third argument asks the SDK to check the signature; an absent resource makes the app
		// id "".
		IWXAPI api = WXAPIFactory.createWXAPI(context, appId, true);
		api.registerApp(appId);
		return api;
	}

	public static void init(Activity activity, Intent intent) {
		IWXAPI api = createAPI(activity);
		// Other activities still get registered but have nothing to receive the intent.
		if (activity instanceof IWXAPIEventHandler) {
			api.handleIntent(intent, (IWXAPIEventHandler) activity);
		}
	}
}
