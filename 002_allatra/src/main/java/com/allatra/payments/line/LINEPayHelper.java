/*
 * request opens one HttpURLConnection on a new thread and sends the credentials as headers, plus
 * the body as a POST when there is one. It then posts exactly one listener call to the main
 * looper: onDataLoaded with the UTF-8 text for status 200, onError with status and content length
 * for other statuses, or onError(-1, 0) after an IOException. The connection is disconnected in
 * every case.
 */
package com.allatra.payments.line;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.allatra.helper.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a LINE Pay request (through the app's server, which holds the order) with the channel's credentials, off the
 * UI thread, and hands the JSON answer (or the HTTP error) to the listener on the UI thread.
 */
public class LINEPayHelper {

	/**
	 * Applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT_MS = 30000;

	public static void request(final String url, final String channelId, final String channelSecret, final String body,
			final Utils.NetworkResultListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(TIMEOUT_MS);
					connection.setReadTimeout(TIMEOUT_MS);
					connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					connection.setRequestProperty("X-LINE-ChannelId", channelId);
					connection.setRequestProperty("X-LINE-ChannelSecret", channelSecret);
					// With a null body no method is set, so HttpURLConnection sends its default
					// GET.
					if (body != null) {
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						OutputStream out = connection.getOutputStream();
						out.write(body.getBytes("UTF-8"));
						out.close();
					}
					// Only 200 counts as success; other 2xx codes also go to onError.
					final int status = connection.getResponseCode();
					if (status != HttpURLConnection.HTTP_OK) {
						// getContentLength is -1 when the server gives no length.
						final long length = connection.getContentLength();
						handler.post(new Runnable() {
							public void run() {
								listener.onError(status, length);
							}
						});
						return;
					}
					final String text = read(connection.getInputStream());
					handler.post(new Runnable() {
						public void run() {
							listener.onDataLoaded(null, text);
						}
					});
				} catch (IOException e) {
					// Connect, timeout, write and read failures all end here, and the listener
					// gets -1 and 0.
					Log.d("LINEPayAPI", "request failed: " + e);
					handler.post(new Runnable() {
						public void run() {
							listener.onError(-1, 0);
						}
					});
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Collects the whole body, then decodes it as UTF-8; the stream is closed even when
			// reading fails.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
