/*
 * Turns each page request into a Utils network call on a new background thread, paired with a
 * CallbackListener that posts the outcome to the handler with the page's callback. request serves
 * the GET and POST calls, and sendMultipartData passes the whole JSON to the multipart helper.
 * download serves files and images through the cache. The two-argument getImage is for callers in
 * the app: its listener's events are posted to the handler, so they run on the handler's thread.
 * replaceCachedFile and deleteCachedItem act at once on the caller's thread and send no answer.
 */
package com.allatra.platformapi;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.allatra.helper.Mvo;
import com.allatra.helper.Utils;
import com.allatra.service.Helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network calls of the pages. Requests run on a thread of their own; the answers go back to the handler as
 * {callback, result, errorCode} (the body, or the path of the cached file for files and images). Failed requests
 * answer NETWORK_ERROR_CALLBACK with the URL as result, failed images their own callback with the error code.
 */
public class NetworkAPI {

	private Context mContext;
	private Handler mHandler;

	public NetworkAPI(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/** {url, callback}: GET, the body goes back as JSON. */
	public void getJSON(String json) {
		// getJSON and getString differ only in the message code their answer carries.
		request(json, JavaBridge.NETWORK_GET_JSON_CALLBACK, false);
	}

	/** {url, callback}: GET, the body goes back as text. */
	public void getString(String json) {
		request(json, JavaBridge.NETWORK_GET_STRING_CALLBACK, false);
	}

	/** {url, data, callback}: POST of data (an object or a string), the answer goes back. */
	public void sendJSON(String json) {
		// data is read with optString, so an object is sent as its JSON text and a missing data as
		// an empty string.
		request(json, JavaBridge.NETWORK_SEND_JSON_CALLBACK, true);
	}

	/** {url, boundary, parts:[{name, value, encoding, filename, contentType}], callback}: multipart POST. */
	public void sendMultipartData(final String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			final String url = jsonObj.getString("url");
			final CallbackListener listener = new CallbackListener(jsonObj.getString("callback"), url,
					JavaBridge.NETWORK_SEND_MULTIPART_DATA_CALLBACK, JavaBridge.NETWORK_ERROR_CALLBACK);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Gets the whole original JSON, so the parts, boundary and encodings are read
					// there, not here.
					Utils.postMultipartDataToURL(mContext, url, json, listener);
				}
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** {url, callback, forceRefresh}: the file is downloaded into the cache, its path goes back. */
	public void getFile(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			String url = jsonObj.getString("url");
			// forceRefresh is false when absent.
			download(url, jsonObj.optBoolean("forceRefresh"), new CallbackListener(jsonObj.getString("callback"),
					url, JavaBridge.NETWORK_GET_FILE_CALLBACK, JavaBridge.NETWORK_ERROR_CALLBACK));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** {url, callback, forceRefresh}: like getFile; the page gets the file as a content: URL. */
	public void getImage(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			String url = jsonObj.getString("url");
			download(url, jsonObj.optBoolean("forceRefresh"), new CallbackListener(jsonObj.getString("callback"),
					url, JavaBridge.NETWORK_GET_IMAGE_CALLBACK, JavaBridge.NETWORK_GET_IMAGE_CALLBACK));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** {url}: the image is downloaded into the cache; the listener hears of it on the handler's thread. */
	public void getImage(String json, final Utils.NetworkResultListener listener) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// Each event is re-posted to the handler, so the caller's listener never runs on the
			// download thread.
			download(jsonObj.getString("url"), jsonObj.optBoolean("forceRefresh"), new Utils.NetworkResultListener() {
				@Override
				public void onDataLoaded(final Context context, final String data) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onDataLoaded(context, data);
						}
					});
				}

				@Override
				public void onError(final int errorCode, final long contentLength) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(errorCode, contentLength);
						}
					});
				}

				@Override
				public void onProgressChanged(final int progress) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onProgressChanged(progress);
						}
					});
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** {callback}: whether the device has a network connection. */
	public void isConnected(String json) {
		try {
			JSONObject payload = new JSONObject();
			payload.put("callback", new JSONObject(json).getString("callback"));
			// Answered at once on the calling thread; no thread is started.
			payload.put("result", Utils.isConnected(mContext));
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.NETWORK_IS_CONNECTED_CALLBACK, payload));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** {url}: the cached copy of the URL is downloaded anew (on the calling thread). */
	public void replaceCachedFile(String json) {
		try {
			String url = new JSONObject(json).getString("url");
			Log.d("NetworkAPI", "replaceCachedFile " + url);
			// No listener is passed, so the page is not told whether the download succeeded.
			Utils.getFileFromURL(mContext, url, false, null, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** {url}: the cached copy of the URL is deleted. */
	public void deleteCachedItem(String json) {
		try {
			String url = new JSONObject(json).getString("url");
			// The cached file is looked up by Helper.getHash of Mvo.toMVO(url); whether the delete
			// worked is only logged.
			Utils.CachedFile cached = Utils.getFileFromCache(mContext, Helper.getHash(Mvo.toMVO(url)));
			Log.d("NetworkAPI", "deleteCachedItem " + url + " deleted: " + cached.file.delete());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void request(String json, int what, final boolean post) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			final String url = jsonObj.getString("url");
			// Only POST reads data; GET passes null.
			final String data = post ? jsonObj.optString("data") : null;
			final CallbackListener listener = new CallbackListener(jsonObj.getString("callback"), url, what,
					JavaBridge.NETWORK_ERROR_CALLBACK);
			new Thread(new Runnable() {
				@Override
				public void run() {
					Utils.processDataURL(mContext, url, data, listener);
				}
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void download(final String url, final boolean forceRefresh, final Utils.NetworkResultListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Utils.getFileFromURL(mContext, url, false, listener, forceRefresh);
			}
		}).start();
	}

	/**
	 * Carries one request's callback and its success and error message codes; each outcome becomes
	 * one handler message of {callback, result, errorCode}.
	 */
	private class CallbackListener implements Utils.NetworkResultListener {
		private final String mCallback;
		private final String mUrl;
		private final int mWhat;
		private final int mErrorWhat;

		CallbackListener(String callback, String url, int what, int errorWhat) {
			mCallback = callback;
			mUrl = url;
			mWhat = what;
			mErrorWhat = errorWhat;
		}

		@Override
		public void onDataLoaded(Context context, String data) {
			// On success the result is the data Utils delivered, and errorCode is NO_ERROR.
			post(mWhat, data, Utils.NO_ERROR);
		}

		@Override
		public void onError(int errorCode, long contentLength) {
			Log.d("NetworkAPI", "error " + errorCode + " after " + contentLength + " bytes: " + mUrl);
			// On failure the result is the URL, so the page can tell which request failed.
			post(mErrorWhat, mUrl, errorCode);
		}

		/**
		 * Progress is not passed on to pages.
		 */
		@Override
		public void onProgressChanged(int progress) {
		}

		private void post(int what, String result, int errorCode) {
			try {
				JSONObject payload = new JSONObject();
				payload.put("callback", mCallback);
				payload.put("result", result);
				payload.put("errorCode", errorCode);
				// Sending through the handler moves the answer from the worker thread to the
				// handler's thread.
				mHandler.sendMessage(mHandler.obtainMessage(what, payload));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
