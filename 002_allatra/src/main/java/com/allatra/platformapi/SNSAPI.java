/*
 * Builds WeChat SDK requests from page JSON and routes each outcome back to a page callback
 * through the handler. share and authorize each store their callback name in a field and then
 * send. The later fire*Finished calls read that same field, so a second request made before the
 * first answer redirects that answer. When a request cannot be sent, send answers at once with a
 * failure result. answer then wraps any result as a string under the callback name.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.allatra.sns.wechat.WXHelper;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Share and sign-in through WeChat. "type" is "WeChat" (a chat) or "WeChatTimeline" (moments; share only).
 * share {type, callback, url | text, title, description} and authorize {type, callback, scope, state} answer
 * the page's callback with {errorCode[, code]} when WeChat reports back (WIGActivity.onResp calls
 * fireShareFinished / fireAuthFinished), or at once with errorCode -1 when the request can't be sent.
 */
public class SNSAPI {
	private static final String TAG = "SNSAPI";
	private static final String WECHAT = "WeChat";
	private static final String WECHAT_TIMELINE = "WeChatTimeline";

	private final Handler mHandler;
	/**
	 * Created once through WXHelper; all availability checks and sends go through it.
	 */
	private final IWXAPI mWXAPI;
	/**
	 * Overwritten by every share call; null means no answer is delivered.
	 */
	private String mShareCallback;
	private String mAuthCallback;

	public SNSAPI(Context context, Handler handler) {
		mHandler = handler;
		mWXAPI = WXHelper.createAPI(context);
	}

	public void share(JSONObject json) {
		mShareCallback = json.optString("callback", null);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Any type other than "WeChatTimeline", including a missing one, targets a chat; canShare
		// then rejects unknown types.
		req.scene = WECHAT_TIMELINE.equals(json.optString("type")) ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		// A "url" key makes this a web page share, and "text" is then ignored; otherwise the text
		// is shared, empty if absent.
		WXMediaMessage message = new WXMediaMessage(json.has("url") ? new WXWebpageObject(json.optString("url"))
				: new WXTextObject(json.optString("text")));
		message.title = json.optString("title");
		message.description = json.optString("description");
		req.message = message;
		send(canShare(json), req, JavaBridge.SNS_SHARE_CALLBACK, mShareCallback);
	}

	public boolean canShare(JSONObject json) {
		String type = json.optString("type");
		// Both checks must pass: the type is known and WeChat is installed.
		return (WECHAT.equals(type) || WECHAT_TIMELINE.equals(type)) && mWXAPI.isWXAppInstalled();
	}

	public boolean canLogin(JSONObject json) {
		return WECHAT.equals(json.optString("type")) && mWXAPI.isWXAppInstalled();
	}

	public void authorize(JSONObject json) {
		mAuthCallback = json.optString("callback", null);
		SendAuth.Req req = new SendAuth.Req();
		// When the page sends no scope, this default asks for user info.
		req.scope = json.optString("scope", "snsapi_userinfo");
		req.state = json.optString("state");
		send(canLogin(json), req, JavaBridge.SNS_AUTH_CALLBACK, mAuthCallback);
	}

	/** json: {result: {errorCode}} */
	public void fireShareFinished(JSONObject json) {
		answer(JavaBridge.SNS_SHARE_CALLBACK, mShareCallback, json);
	}

	/** json: {result: {errorCode, code}} */
	public void fireAuthFinished(JSONObject json) {
		answer(JavaBridge.SNS_AUTH_CALLBACK, mAuthCallback, json);
	}

	private void send(boolean possible, BaseReq req, int what, String callback) {
		// The current time in milliseconds becomes the request's transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		// sendReq is tried only when possible is true; if it returns false, the code also falls
		// through to the failure answer.
		if (possible && mWXAPI.sendReq(req)) {
			return;
		}
		Log.w(TAG, "request not sent");
		try {
			JSONObject result = new JSONObject();
			// The failure result has the same {result: {errorCode}} shape as the fire*Finished
			// input, so answer handles both.
			result.put("errorCode", BaseResp.ERR_COMM);
			answer(what, callback, new JSONObject().put("result", result));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void answer(int what, String callback, JSONObject json) {
		// Without a callback name the page asked for no answer, so nothing is sent.
		if (callback == null) {
			return;
		}
		try {
			JSONObject payload = new JSONObject();
			payload.put("callback", callback);
			// The result goes out as a JSON string, not an object. Input without "result" throws,
			// and the exception is only printed.
			payload.put("result", json.getJSONObject("result").toString());
			mHandler.sendMessage(mHandler.obtainMessage(what, payload));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
