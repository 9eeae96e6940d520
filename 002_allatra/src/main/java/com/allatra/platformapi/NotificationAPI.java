/*
 * Keeps per-page push listeners and one broadcast receiver, registered on the application context
 * when the instance is built. The receiver stores registration ids and forwards push extras and
 * opened-notification data. Only sNewest, the last instance built, hands SDK pushes to
 * BeekeeperAPI, so several open pages do not each generate the same notification. Listener ids
 * come from one counter shared by both lists. Adding, removing and firing all lock on the
 * instance, so a list is not changed while a broadcast walks it.
 */
package com.allatra.platformapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import com.allatra.BeekeeperActivity;
import com.allatra.service.NotifyService;
import com.allatra.service.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push notifications for a page. The page sets listeners with a "callback"; the arrive and open setters answer
 * a listener id, which the page hands back as "listenerId" to remove the listener.
 * - id listener: gets {provider, id} of the push registration (at once when one is stored, and whenever GCM
 *   sends a REGISTRATION broadcast, whose id is stored);
 * - arrive listeners: get the extras of each push (GCM RECEIVE broadcast) as an object; a push for the SDK (one
 *   with its "data_type") also goes to the SDK's notification helper, once (by the newest page's NotificationAPI);
 * - open listeners: get the data of a notification the user opened (NotifyService.ACTION_NOTIFICATION_OPEN).
 */
public class NotificationAPI {
	private static final String TAG = "NotificationAPI";
	public static final String ACTION_GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	/**
	 * Providers whose stored ids are replayed to a new id listener, in this order.
	 */
	private static final String[] PROVIDERS = { "GCM", "Baidu" };

	private final Context mContext;
	private final Handler mHandler;
	private final BeekeeperAPI mBeekeeperAPI;
	/**
	 * The most recently constructed instance; only its receiver hands SDK pushes to the
	 * notification helper.
	 */
	private static NotificationAPI sNewest;
	private final SparseArray<String> mArriveListeners = new SparseArray<String>();
	private final SparseArray<String> mOpenListeners = new SparseArray<String>();
	private String mIdCallback;
	/**
	 * Shared by both lists, so an id is unique across this instance's arrive and open listeners;
	 * ids start at 1, leaving -1 for a failed add.
	 */
	private int mListenerCounter = 0;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_GCM_REGISTRATION.equals(action)) {
				String id = intent.getStringExtra("registration_id");
				if (id != null) {
					// Stored before the page is told, so an id listener set later still gets it
					// through setOnNotificationIdReceiveListener.
					Settings.setPushNotificationID(mContext, "GCM", id);
					fireIdReceived("GCM", id);
				}
			} else if (ACTION_GCM_RECEIVE.equals(action)) {
				if (intent.hasExtra("data_type") && sNewest == NotificationAPI.this) {
					// prepare runs before each use of the notification helper.
					mBeekeeperAPI.prepare();
					mBeekeeperAPI.notificationHelper.generateNotification(mContext, BeekeeperActivity.class, intent, null);
				}
				// Every push reaches the arrive listeners, whether or not it also went to the SDK.
				fire(mArriveListeners, JavaBridge.NOTIFICATION_ARRIVE_CALLBACK, extrasToJSON(intent.getExtras()));
			} else if (NotifyService.ACTION_NOTIFICATION_OPEN.equals(action)) {
				fire(mOpenListeners, JavaBridge.NOTIFICATION_OPEN_CALLBACK,
						intent.getStringExtra(NotifyService.EXTRA_DATA));
			}
		}
	};

	public NotificationAPI(Context context, Handler handler) {
		// The application context is kept and used for registering, so the receiver is not bound
		// to the context the caller passed.
		mContext = context.getApplicationContext();
		mHandler = handler;
		mBeekeeperAPI = new BeekeeperAPI(mContext);
		// Each new instance takes over SDK pushes from the one before.
		sNewest = this;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_GCM_REGISTRATION);
		filter.addAction(ACTION_GCM_RECEIVE);
		filter.addAction(NotifyService.ACTION_NOTIFICATION_OPEN);
		mContext.registerReceiver(mReceiver, filter);
	}

	public void setOnNotificationIdReceiveListener(String json) {
		try {
			mIdCallback = new JSONObject(json).getString("callback");
			for (String provider : PROVIDERS) {
				String id = Settings.getPushNotificationID(mContext, provider);
				// An empty stored id means none for that provider; each stored one is sent to the
				// new callback at once.
				if (id.length() > 0) {
					fireIdReceived(provider, id);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int setOnNotificationArriveListener(String json) {
		return addListener(mArriveListeners, json);
	}

	public int setOnNotificationOpenListener(String json) {
		return addListener(mOpenListeners, json);
	}

	public void removeNotificationArriveListener(String json) {
		removeListener(mArriveListeners, json);
	}

	public void removeNotificationOpenListener(String json) {
		removeListener(mOpenListeners, json);
	}

	private int addListener(SparseArray<String> listeners, String json) {
		try {
			String callback = new JSONObject(json).getString("callback");
			synchronized (this) {
				// Pre-increment, so the first listener gets 1.
				int id = ++mListenerCounter;
				listeners.put(id, callback);
				return id;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
	}

	private void removeListener(SparseArray<String> listeners, String json) {
		try {
			// An unknown id removes nothing.
			int id = new JSONObject(json).getInt("listenerId");
			synchronized (this) {
				listeners.remove(id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void fireIdReceived(String provider, String id) {
		if (mIdCallback == null) {
			return;
		}
		try {
			JSONObject data = new JSONObject();
			data.put("provider", provider);
			data.put("id", id);
			send(JavaBridge.NOTIFICATION_ID_RECEIVE_CALLBACK, mIdCallback, data.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** data: a JSON value, handed to the page as it is. */
	private void fire(SparseArray<String> listeners, int what, String data) {
		if (data == null) {
			// Missing data is sent as the JSON literal null.
			data = "null";
		}
		synchronized (this) {
			for (int i = 0; i < listeners.size(); i++) {
				// Each listener gets its own message carrying the same data.
				send(what, listeners.valueAt(i), data);
			}
		}
	}

	private void send(int what, String callback, String data) {
		try {
			JSONObject json = new JSONObject();
			json.put("callback", callback);
			// data is put as a string, so the page receives JSON text inside the data field, not a
			// nested object.
			json.put("data", data);
			mHandler.sendMessage(mHandler.obtainMessage(what, json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static String extrasToJSON(Bundle extras) {
		JSONObject data = new JSONObject();
		if (extras != null) {
			for (String key : extras.keySet()) {
				try {
					// Every extra becomes text through String.valueOf, so numbers and booleans
					// arrive as strings and a null extra as the word null.
					data.put(key, String.valueOf(extras.get(key)));
				} catch (JSONException e) {
					Log.w(TAG, "push extra " + key + " skipped");
				}
			}
		}
		return data.toString();
	}
}
