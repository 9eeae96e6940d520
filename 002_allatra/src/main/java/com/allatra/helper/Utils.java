/*
 * Static helpers for the app: preference-backed settings (user id, UI language, target language,
 * ASR level, media location), alert dialogs, a connectivity check, blocking HTTP download, GET,
 * POST and multipart calls, disk-cache lookup and clearing, and package version queries. The
 * network methods run synchronously on the calling thread, so Android requires them to stay off
 * the main thread. Each one reports through a NetworkResultListener and also returns its result
 * string. getFileFromURL, getFileFromCache, getAvailableCacheDir, setCachedImage and clearCache
 * share one cache layout, in which each file is named by Helper.getHash of its URL.
 * getUserLanguage owns the stored language key and checks candidates through getAvailableLang.
 */
package com.allatra.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.allatra.R;
import com.allatra.net.NetworkQualityMonitor;
import com.allatra.platformapi.DatabaseAPI;
import com.allatra.service.Helper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and nested helper types; none of the methods keep state between calls
 * except through SharedPreferences and the cache directories.
 */
public class Utils {
    /**
     * Fallback returned by getAvailableLang when the device locale matches no supported entry, so
     * every language lookup ends with a value.
     */
    static final String DEFAULT_LANGUAGE = "en_US";
    /**
     * Values returned by getOrientation, chosen from the smallest screen side in dp rather than
     * from the current rotation.
     */
    public static int ORIENTATION_PORTRAIT = 0;
    public static int ORIENTATION_LANDSCAPE = 1;
    /**
     * Codes passed as errorCode to NetworkResultListener.onError; the media codes start at 100 so
     * they cannot collide with the network codes.
     */
    public static final int NO_ERROR = 0;
    public static final int NETWORK_ERROR_UNKNOWN = 1;
    public static final int NETWORK_ERROR_DATA_CORRUPT = 2;
    public static final int NETWORK_ERROR_TIMEOUT = 3;
    public static final int NETWORK_ERROR_NO_CONNECTION = 4;
    public static final int ERROR_MEDIA_INIT_PLAYBACK = 100;
    public static final int ERROR_MEDIA_PLAY = 101;

    /**
     * Callback contract for the network methods. On a non-null listener, getFileFromURL and
     * processDataURL call exactly one of onDataLoaded or onError after the transfer, and call
     * onProgressChanged after every chunk.
     */
    public interface NetworkResultListener {
        /**
         * For getFileFromURL, data is the absolute path of the cached file; for the other network
         * methods it is the response body text.
         */
        void onDataLoaded(Context context, String data);
        /**
         * contentLength is the number of bytes received before the failure, which is 0 when the
         * connection itself failed.
         */
        void onError(int errorCode, long contentLength);
        /**
         * progress is the running total of received bytes in whole kilobytes, so 2500 bytes
         * reports 2.
         */
        void onProgressChanged(int progress);
    }

    /**
     * Returns null when context is null and an empty string when no id has been stored yet, so
     * callers must handle both.
     */
    public static String getUserId(Context context) {
        String id = null;
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            id = prefs.getString(context.getString(R.string.userid_key), "");
        }

        return id;
    }

    /**
     * Resolves the UI language and keeps it in preferences. When no language is stored yet, or the
     * device locale differs from the one recorded last time, the device locale wins, and the
     * in-app override flag is reset. Otherwise the stored language is used if the override flag is
     * set; if not, the device locale is re-checked against the supported list.
     */
    public static String getUserLanguage(Context context) {
        SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String key_use_app_lang = context.getString(R.string.use_app_language_settings);
        String key_lang = context.getString(R.string.user_language_key);
        String key_listlang = context.getString(R.string.user_language_list);
        String initial_system_lang = context.getString(R.string.initial_system_language);

        // Locale.toString gives language_COUNTRY form such as en_US, which is the same shape as
        // the entries in the supported list.
        String deviceLanguage = Locale.getDefault().toString();

        // The language list is a JSON array stored in preferences under its own key; an empty
        // value makes getAvailableLang fall back to its built-in list.
        String langlist = prefs.getString(key_listlang, "");
        String initialSystemLanguage = prefs.getString(initial_system_lang, "");

        String lang;

        // A change of the device locale, for example from de_DE to fr_FR, overrides any language
        // the user picked in the app, because the override flag is cleared here.
        if(!prefs.contains(key_lang) || !deviceLanguage.equalsIgnoreCase(initialSystemLanguage)) {
        	SharedPreferences.Editor editor = prefs.edit();
           	lang = getAvailableLang(deviceLanguage, langlist);
           	editor.putString(key_lang, lang);
           	editor.putString(initial_system_lang, deviceLanguage);
           	editor.putBoolean(key_use_app_lang, false);
           	editor.commit();
        }
        else {
            // Reached only when a language is stored and the device locale has not changed since
            // it was recorded.
            boolean use_app_lang = prefs.getBoolean(key_use_app_lang, false);
        	if (use_app_lang) {
        		lang = prefs.getString(key_lang, deviceLanguage);
        	}
        	else {
	            // Without the override flag, the stored value is refreshed so that it always
	            // equals what the device locale currently maps to, such as en_US when the locale
	            // is unsupported.
	            String avail_lang = getAvailableLang(deviceLanguage, langlist);
	            String cur_lang = prefs.getString(key_lang, "");
	            if (!cur_lang.equals(avail_lang)) {
	    			SharedPreferences.Editor editor = prefs.edit();
	    		   	editor.putString(key_lang, avail_lang);
	    		   	editor.commit();
	            }
	            lang = avail_lang;
        	}
	    }

        return lang;
    }

    /**
     * Returns lang itself when it appears in the supported list and DEFAULT_LANGUAGE otherwise.
     * Matching ignores case, and the returned value keeps the casing of the input, not of the list
     * entry. For example, fr_CA with no such entry in the list returns en_US.
     */
    private static String getAvailableLang(String lang, String langlist) {
    	String res = DEFAULT_LANGUAGE;

    	// Java reports Indonesian under the legacy code in, so both the input and each list entry
    	// are normalized to id_ID before comparing. A device locale of in_ID therefore comes back
    	// as id_ID.
    	lang = lang.replace("in_ID", "id_ID");

    	// The built-in list is only consulted when the stored list is missing or unreadable
    	boolean default_lang = false;
    	if (TextUtils.isEmpty(langlist)) default_lang = true;
    	else {
	    	try {
    			JSONArray langs = new JSONArray(langlist);
    			for (int i = 0; i<langs.length(); i++) {
    				JSONObject lo = langs.getJSONObject(i);
    				// Each array element must be an object with a locale string; an element
    				// without one throws JSONException, which switches to the built-in list.
    				String l = lo.getString("locale").replace("in_ID", "id_ID");
    				if (l.equalsIgnoreCase(lang)) {
    					res = lang;
    					break;
    				}
    			}
    		} catch (JSONException e) {
    			default_lang = true;
    			e.printStackTrace();
    		}
    	}

    	// This is also reached after a partially read list failed, so an earlier match can only be
    	// confirmed again, never lost.
    	if (default_lang) {
	    	String[] langs = {"zh_CN", "zh_TW", "en_US", "de_DE", "id_ID", "km_KH", "ms_MY", "th_TH", "vi_VN","ja_JP","es_MX","ru_RU","fr_FR","ko_KR","ar_SA","pt_BR"};
	    	for (String l: langs) {
	    		if (l.equalsIgnoreCase(lang)) {
	    			res = lang;
	    			break;
	    		}
	    	}
    	}

    	return res;
    }

    /**
     * Defaults to Locale.US.toString(), which is en_US, when nothing is stored; returns null only
     * for a null context.
     */
    public static String getTargetLanguage(Context context) {
        String target = null;
        if (context != null) {
            SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context);
            target = prefs.getString(context.getString(R.string.target_language_key), Locale.US.toString());
        }

        return target;
    }

    /**
     * Returns the stored level string or, when none is stored, the third entry of the level_values
     * array resource, which getAsrLevelValue maps to ASRLow.
     */
    public static String getAsrLevel(Context context) {
        String res = null;
        if (context != null) {
            SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context);
            res = prefs.getString(context.getString(R.string.asr_level_key),
                    context.getResources().getStringArray(R.array.level_values)[2]);
        }

        return res;
    }

    public static enum ASRLevel {
        ASRHigh,
        ASRMedium,
        ASRLow
    }

    /**
     * Maps the stored string to an enum by its position in level_values: index 0 gives ASRHigh,
     * index 1 gives ASRMedium, and anything else, including an unknown string, gives ASRLow.
     */
    public static ASRLevel getAsrLevelValue(Context context) {
        ASRLevel res = ASRLevel.ASRLow;
        String level = getAsrLevel(context);
        // A null level only comes from a null context; returning here keeps the context
        // dereferences below from running.
        if (level == null) return res;
        if (level.equals(context.getResources().getStringArray(R.array.level_values)[0]))
            res = ASRLevel.ASRHigh;
        else if (level.equals(context.getResources().getStringArray(R.array.level_values)[1]))
            res = ASRLevel.ASRMedium;
        else
            res = ASRLevel.ASRLow;

        return res;
    }

    /**
     * Returns the stored media location, or the built-in default host when the preference was
     * never set; returns null for a null context.
     */
    public static String getLocation(Context context) {
        String loc = null;
        if (context != null) {
            SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context);
            loc = prefs.getString(context.getString(R.string.location_key), "http://media.example");
        }

        return loc;
    }

    /**
     * The Throwable only gates whether a dialog is shown at all. Its message is never displayed:
     * the text is the generic server error when a network is active and the no-connection text
     * otherwise.
     */
    public static void showError(Context context, Throwable th) {
        if (context != null && th != null) {
            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            ad.setPositiveButton(android.R.string.ok, null);
            if (isConnected(context)) {
                ad.setMessage(R.string.txt_server_err);
            } else {
                ad.setMessage(R.string.txt_no_connection);
            }
            ad.show();
        }
    }

    /**
     * The caller's message is shown only while connected. Offline, it is replaced by the
     * no-connection text, so callers cannot force their own text when there is no network.
     */
    public static void showError(Context context, String msg) {
        if (context != null) {
            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            ad.setPositiveButton(android.R.string.ok, null);
            if (isConnected(context)) {
                ad.setMessage(msg);
            } else {
                ad.setMessage(R.string.txt_no_connection);
            }
            ad.show();
        }
    }

    /**
     * Routes through showError, so the invalid-data text also gives way to the no-connection text
     * when offline.
     */
    public static void showJSONError(Context context) {
        showError(context, context.getString(R.string.txt_invalid_data));
    }

    /**
     * Unlike showError, this always shows msg, whatever the connectivity.
     */
    public static void showMessageBox(Context context, String msg) {
        if (context != null) {
            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            ad.setPositiveButton(android.R.string.ok, null);
            ad.setMessage(msg);
            ad.show();
        }
    }

    /**
     * True when the active network is connected or still connecting. A null context, a missing
     * ConnectivityManager, no active network or any exception thrown during the lookup all yield
     * false.
     */
    public static boolean isConnected(Context context) {
        boolean res = false;
        try {
            if (context != null) {
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    if (info != null) {
                        res = info.isConnectedOrConnecting();
                    }
                }
            }
        }
        catch (Exception e) {
        }

        return res;
    }

    /**
     * Watchdog for a single URLConnection. start schedules a check on the main looper after the
     * given delay, and stop cancels it. If the check fires before stop, it logs that the operation
     * took too long.
     */
    public static class CheckNetworkOperationTimeoutTask {
        /**
         * Bound to the main looper, so the check can be posted from any thread, including the
         * worker doing the network call.
         */
        private Handler handler = new Handler(Looper.getMainLooper());
        private boolean bStopped = false;
        private URLConnection connection;
        private Runnable check = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!bStopped) {
                        Log.d("LangApp", "Network operation from " + connection.getURL() + " exceeded execution time");
                        Log.d("LangApp", "Connection was closed forcibly");
                    }
                }
                catch (Exception e) {
                }
            }
        };

        public CheckNetworkOperationTimeoutTask(URLConnection conn) {
            connection = conn;
        }

        public void start(int timeOutMilliseconds) {
            // Cancels any pending check first, so repeated start calls restart the countdown
            // instead of stacking several checks.
            handler.removeCallbacks(check);
            bStopped = false;
            handler.postDelayed(check, timeOutMilliseconds);
        }

        /**
         * Sets the flag as well as removing the callback, so a check that is already running when
         * stop is called skips its log.
         */
        public void stop() {
            bStopped = true;
            handler.removeCallbacks(check);
        }
    }

    /**
     * Downloads url into the hash-named cache file and returns its absolute path, or an empty
     * string on failure. The download runs only when forceRefresh is set or no cached copy exists;
     * otherwise the cached path is returned without any network access. external_only limits where
     * the partial download may be written when no external cache directory exists.
     */
    public static String getFileFromURL(Context context, String url, boolean external_only,
                                        NetworkResultListener listener, boolean forceRefresh) {

        Log.v("LangApp", "getFileFromURL: " + url);

        // The cache key is hashed from the converted URL, so the same input URL always maps to the
        // same cache file name.
        url = Mvo.toMVO(url);
        String saved_url = Helper.getHash(url);
        HttpURLConnection conn = null;

        // Looks in the external cache first, then in the internal one; a missing file is replaced
        // by a fresh download below.
        CachedFile cache_file = getFileFromCache(context, saved_url);
        String res = "";
        boolean onError = false;
        int errorCode = NETWORK_ERROR_UNKNOWN;
        long contentLength = 0;
        long monitorNetworkOpId = 0;
        CheckNetworkOperationTimeoutTask checkTimeoutTask = null;

        // With forceRefresh the existing cached file is not deleted first. The new download
        // replaces it only through the rename at the end, so a failed refresh leaves the old copy
        // on disk.
        if (forceRefresh || cache_file.file == null || !cache_file.file.exists()) {
            File file = null;
            FileOutputStream stream = null;
            InputStream in = null;
            try {
	            // The operation id ties the later progress, byte count, end and error reports to
	            // this one download in NetworkQualityMonitor.
	            monitorNetworkOpId = NetworkQualityMonitor.getInstance(context)
                        .reportNetworkOperationStart("getFileFromURL|" + url);
                URL cur_url = new URL(url);
                conn = (HttpURLConnection) cur_url.openConnection();

                // 90 * 1000 gives 90 seconds for both connecting and each blocking read.
                int TIMEOUT_CONNECT = 90 * 1000;
                int TIMEOUT_READ = 90 * 1000;

                conn.setConnectTimeout(TIMEOUT_CONNECT);
                conn.setReadTimeout(TIMEOUT_READ);

                checkTimeoutTask = new CheckNetworkOperationTimeoutTask(conn);
                // The first watchdog window covers connect alone and is stopped as soon as connect
                // returns.
                checkTimeoutTask.start(TIMEOUT_READ);

                conn.connect();
                checkTimeoutTask.stop();

                NetworkQualityMonitor.getInstance(context)
                        .reportNetworkOperationProgress(monitorNetworkOpId, "connected");

                boolean use_external_cache = false;
                int buf_len = 1024;
                byte[] buffer = new byte[buf_len];
                CacheDirectory cacheDir = getAvailableCacheDir(context);
                File cacheDirectory = cacheDir.file;

                int len;

                // The final target is always in the chosen cache directory, even when that differs
                // from where the cache lookup above looked.
                cache_file.file = new File(cacheDirectory, saved_url);

                // The partial file goes to the cache directory unless the external cache is
                // unavailable and external_only is set. Only in that case is it written into the
                // app's private files directory under the hash name plus .tmp.
                if (cacheDir.isExternal) {
                    use_external_cache = true;
                } else if (!external_only) {
                    use_external_cache = true;
                }

                String fname = saved_url + ".tmp";
                // createTempFile adds a random suffix to the hash, so two downloads of the same
                // URL at the same time do not write into the same partial file.
                if (use_external_cache) {
                    file = File.createTempFile(saved_url, "", cacheDirectory);
                    stream = new FileOutputStream(file);
                } else {
                    stream = context.openFileOutput(fname, Context.MODE_PRIVATE);
                }

                in = com.google.android.feeds.ContentHandlerUtils.getUncompressedInputStream(conn);

                // 90000 * 2 / 3 gives 60 seconds. The watchdog is stopped before each write and
                // restarted after it, so it measures the silence between chunks rather than the
                // whole transfer.
                checkTimeoutTask.start(TIMEOUT_READ * 2 / 3);

                // The loop ends on a read of 0 or less, which includes -1 at the end of the
                // stream.
                while ((len = in.read(buffer)) > 0) {
                    if (contentLength == 0) {
                        NetworkQualityMonitor.getInstance(context)
                                .reportNetworkOperationProgress(monitorNetworkOpId, "first data chunk received");
                    }

                    checkTimeoutTask.stop();

                    stream.write(buffer, 0, len);
                    contentLength += len;
                    if (listener != null) {
                        listener.onProgressChanged((int) contentLength / 1024);
                    }

                    checkTimeoutTask.start(TIMEOUT_READ * 2 / 3);
                }

                checkTimeoutTask.stop();

                // The stream is closed and set to null before the rename, so the finally block
                // does not close it a second time.
                stream.close();
                stream = null;

                // For a private-files download, file is only known after writing, so it is
                // resolved from the file name here.
                if (!use_external_cache) {
                    file = context.getFileStreamPath(fname);
                }

                // An empty body counts as a failure even when the HTTP exchange succeeded, so an
                // empty file is never placed in the cache.
                if (contentLength == 0 || file.length() == 0) {
                    Log.e("LangApp", "Zero-length file received");
                    onError = true;
                }

                if (!onError) {
                    // The rename makes the cached file appear complete in one step, so a file name
                    // the cache lookup can find never refers to a partly written download. A
                    // failed rename is reported as an error with the unknown code.
                    if (file.renameTo(cache_file.file.getAbsoluteFile())) {
                        res = cache_file.file.getAbsolutePath();
                    }
                    else {
                        onError = true;
                    }
                }

                // End and byte reports are reached only when no exception was thrown; failures are
                // reported through reportNetworkError in finally instead.
                NetworkQualityMonitor.getInstance(context).reportBytesTransmitted(monitorNetworkOpId, contentLength);
                NetworkQualityMonitor.getInstance(context).reportNetworkOperationEnd(monitorNetworkOpId);
            } catch (SocketTimeoutException e) {
                // A connect or read timeout is the only failure given its own code; every other
                // exception keeps NETWORK_ERROR_UNKNOWN.
                e.printStackTrace();
                onError = true;
                errorCode = NETWORK_ERROR_TIMEOUT;
            } catch (Exception e) {
                onError = true;
                e.printStackTrace();
            } finally {
                // Stops the watchdog on every exit path, so no timeout log fires after the method
                // has already returned.
                if (checkTimeoutTask != null) checkTimeoutTask.stop();

                if (in !=null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Removes the partial file after a failure. After a successful rename the old path
                // no longer exists, so this delete does nothing.
                if(file != null) file.delete();

                if(onError) {
                    NetworkQualityMonitor.getInstance(context).reportNetworkError(monitorNetworkOpId);
                }

                if (conn != null) conn.disconnect();
            }
        } else {
            // A cache hit skips the network entirely and is reported through onDataLoaded like a
            // fresh download.
            res = cache_file.file.getAbsolutePath();
        }

        // The listener is called after cleanup on the calling thread, with the cached path or with
        // the error code and the bytes received before the failure.
        if (listener != null) {
	        if (!onError) listener.onDataLoaded(context, res);
	        else listener.onError(errorCode, contentLength);
        }

        return res;
    }

    /**
     * GET variant: a null body makes processDataURL skip the POST setup.
     */
    public static String getDataFromURL(Context context, String url, NetworkResultListener listener) {
        return processDataURL(context, url, null, listener);
    }

    /**
     * data is sent unchanged as an application/x-www-form-urlencoded body, so it must already be
     * encoded by the caller.
     */
    public static String postDataToURL(Context context, String url, String data, NetworkResultListener listener) {
        return processDataURL(context, url, data, listener);
    }

    /**
     * Sends a GET when data is null and a form POST otherwise, then reads the whole response into
     * memory. The response text is passed to the listener and also returned. On failure the return
     * value is an empty string.
     */
    public static String processDataURL(Context context, String url, String data, NetworkResultListener listener) {

        Log.v("LangApp", "processDataURL: " + url);

        url = Mvo.toMVO(url);

        HttpURLConnection conn = null;
        String res = "";
        boolean onError = false;
        int errorCode = NETWORK_ERROR_UNKNOWN;
        long contentLength = 0;
        long monitorNetworkOpId = 0;
        CheckNetworkOperationTimeoutTask checkTimeoutTask = null;
        try {
            monitorNetworkOpId = NetworkQualityMonitor.getInstance(context)
                    .reportNetworkOperationStart("processDataURL|" + url);
            URL cur_url = new URL(url);
            conn = (HttpURLConnection) cur_url.openConnection();

            int TIMEOUT_CONNECT = 90 * 1000;
            int TIMEOUT_READ = 90 * 1000;
            conn.setConnectTimeout(TIMEOUT_CONNECT);
            conn.setReadTimeout(TIMEOUT_READ);

            // For https URLs, a TLS context built with the default key and trust managers supplies
            // the connection's socket factory.
            if (url.startsWith("https://")) {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new java.security.SecureRandom());
                ((HttpsURLConnection)conn).setSSLSocketFactory(sc.getSocketFactory());
            }

            // The body is written before connect; getOutputStream opens the connection itself, so
            // the connect call below does nothing further for a POST.
            if (data != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
                conn.setRequestMethod("POST");
                // OutputStreamWriter without a charset encodes with the platform default, which on
                // Android is UTF-8.
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
                wr.close();
            }

            // The watchdog covers connect and is stopped once it returns; as in getFileFromURL,
            // the read phase then uses 60-second windows between chunks.
            checkTimeoutTask = new CheckNetworkOperationTimeoutTask(conn);
            checkTimeoutTask.start(TIMEOUT_READ);

            // The response code is only logged, never checked. Whether an error status becomes a
            // failure depends on how the body stream is opened.
            conn.connect();
            checkTimeoutTask.stop();

            Log.v("LangApp", "response code: " + conn.getResponseCode()
                    + " response message: " + conn.getResponseMessage());

            NetworkQualityMonitor.getInstance(context)
                    .reportNetworkOperationProgress(monitorNetworkOpId, "connected");

            // The whole body is buffered in memory before it is converted, so very large responses
            // take that much memory.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            InputStream in = com.google.android.feeds.ContentHandlerUtils.getUncompressedInputStream(conn);
            int buf_len = 1024;
            byte[] buffer = new byte[buf_len];

            int len;

            checkTimeoutTask.start(TIMEOUT_READ * 2 / 3);

            while ((len = in.read(buffer)) > 0) {
                if (contentLength == 0) {
                    NetworkQualityMonitor.getInstance(context)
                            .reportNetworkOperationProgress(monitorNetworkOpId, "first data chunk received");
                }

                checkTimeoutTask.stop();

                stream.write(buffer, 0, len);
                contentLength += len;
                if (listener != null) {
                    listener.onProgressChanged((int) contentLength / 1024);
                }

                checkTimeoutTask.start(TIMEOUT_READ * 2 / 3);
            }

            checkTimeoutTask.stop();

            // new String(bytes) decodes with the platform default charset, without looking at any
            // charset the server declares.
            res = new String(stream.toByteArray());
            stream.close();

            NetworkQualityMonitor.getInstance(context).reportBytesTransmitted(monitorNetworkOpId, contentLength);
            NetworkQualityMonitor.getInstance(context).reportNetworkOperationEnd(monitorNetworkOpId);
        } catch (SocketTimeoutException e) {
            // Timeouts get NETWORK_ERROR_TIMEOUT; every other failure, including a bad URL, keeps
            // NETWORK_ERROR_UNKNOWN.
            onError = true;
            errorCode = NETWORK_ERROR_TIMEOUT;
            e.printStackTrace();
        } catch (Exception e) {
            onError = true;
            e.printStackTrace();
        } finally {
            if (checkTimeoutTask != null) checkTimeoutTask.stop();

            if(onError) {
                NetworkQualityMonitor.getInstance(context).reportNetworkError(monitorNetworkOpId);
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        // The full response body is logged at verbose level before it is delivered.
        if (listener != null) {
            if (!onError) {
                Log.v("LangApp", "Response: " + res);
                listener.onDataLoaded(context, res);
            }
            else {
                listener.onError(errorCode, contentLength);
            }
        }

        return res;
    }

    /**
     * Builds a multipart/form-data POST from a JSON description in data: a boundary string and a
     * parts array whose items hold name, value and the optional encoding, filename and
     * contentType. Unlike processDataURL, this method neither reports to NetworkQualityMonitor nor
     * uses the watchdog. Only an HTTP 200 counts as success.
     */
    public static String postMultipartDataToURL(Context context, String url, String data, NetworkResultListener listener) {

        Log.v("LangApp", "postMultipartDataToURL: " + url);

        url = Mvo.toMVO(url);

        String res = "";
        boolean onError = false;
        int errorCode = NETWORK_ERROR_UNKNOWN;
        long contentLength = 0;
        HttpURLConnection conn = null;
        try {
            URL cur_url = new URL(url);
            conn = (HttpURLConnection) cur_url.openConnection();
            conn.setConnectTimeout(90 * 1000);
            conn.setReadTimeout(90 * 1000);
            if (url.startsWith("https://")) {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new java.security.SecureRandom());
                ((HttpsURLConnection)conn).setSSLSocketFactory(sc.getSocketFactory());
            }

            // With data null no body is sent, and the request keeps HttpURLConnection's default
            // GET method.
            if (data != null) {
                // Malformed JSON throws JSONException, which the outer catch turns into onError. A
                // missing parts array leaves ja null, so ja.length() throws and also ends up
                // there.
                JSONObject jo = new JSONObject(data);
                String boundary = jo.optString("boundary");
                conn.setDoOutput(true);
                // optString yields an empty string when boundary is absent, and that empty value
                // is still used in the header and the delimiters.
                conn.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + boundary);
                conn.setRequestMethod("POST");

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

                // The whole body is assembled in memory first, so the connection receives it in a
                // single write.
                ByteArrayOutputStream bw = new ByteArrayOutputStream();

                JSONArray ja = jo.optJSONArray("parts");
                // Each part becomes "--boundary" CRLF, a Content-Disposition line, optional file
                // headers, a blank line, the content and a closing CRLF.
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject part = (JSONObject)ja.get(i);
                    String name = part.getString("name");
                    String value = part.getString("value");
                    String encoding = part.optString("encoding");
                    String filename = part.optString("filename");
                    String contentType = part.optString("contentType");
                    StringBuffer bodyBuffer = new StringBuffer("--").append(boundary).append("\r\n");
                    bodyBuffer.append("Content-Disposition: form-data; name=\"").append(name).append("\"");
                    // A base64 part is sent as raw file bytes. Its header gets filename and
                    // Content-Type, which defaults to application/octet-stream when absent. For
                    // example, name "photo", filename "a.jpg" and type image/jpeg yield the header
                    // form-data; name="photo"; filename="a.jpg", then Content-Type: image/jpeg.
                    if (encoding.equals("base64")) {
                        byte[] buf = android.util.Base64.decode(value, android.util.Base64.DEFAULT);
                        // optString returns an empty string, not null, when the key is absent, so
                        // the length check is the case that actually applies.
                        if (contentType == null || contentType.length()==0) contentType = "application/octet-stream";
                        bodyBuffer.append("; filename=\"").append(filename).append("\"\r\n")
                                .append("Content-Type: ").append(contentType).append("\r\n").append("\r\n");
                        bw.write(bodyBuffer.toString().getBytes());
                        bw.write(buf);
                    }
                    else {
                        // Plain parts are text fields. Their header and value are encoded as
                        // UTF-8, while the file-part headers above use the platform default
                        // encoding.
                        bodyBuffer.append("\r\n").append("\r\n").append(value);
                        bw.write(bodyBuffer.toString().getBytes("UTF-8"));
                    }
                    bw.write("\r\n".getBytes());
                }

                // The final delimiter has two trailing dashes, which closes the multipart body.
                bw.write(("--" + boundary + "--\r\n").getBytes());

                wr.write(bw.toByteArray());

                wr.flush();
                wr.close();
            }

            conn.connect();

            Log.v("LangApp", "response code: " + conn.getResponseCode() + " response message: " + conn.getResponseMessage());

            // Any status other than 200, even another 2xx, is treated as failure. The server's
            // error body is only logged line by line and is never returned.
            if (conn.getResponseCode() != 200) {
                DataInputStream di = new DataInputStream(conn.getErrorStream());
                String str;
                while ((str = di.readLine()) != null) {
                    Log.d("LangApp", str);
                }

                di.close();
                onError = true;
                // onError is called here and the flag is set, so onDataLoaded is not called later
                // for this request.
                if (listener != null) listener.onError(errorCode, contentLength);
            }
            else {

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                InputStream in = com.google.android.feeds.ContentHandlerUtils.getUncompressedInputStream(conn);
                int buf_len = 1024;
                byte[] buffer = new byte[buf_len];

                int len;

                // Progress is reported per chunk in kilobytes, as in the other network methods,
                // but there is no timeout watchdog between reads.
                while ((len = in.read(buffer)) > 0) {
                    stream.write(buffer, 0, len);
                    contentLength += len;
                    if (listener != null) listener.onProgressChanged((int) contentLength / 1024);
                }

                res = new String(stream.toByteArray());
                stream.close();
                in.close();
            }
        }
        catch (Exception e) {
            // Any exception, including a socket timeout, is reported with NETWORK_ERROR_UNKNOWN.
            e.printStackTrace();
            onError = true;
            if (listener != null) listener.onError(errorCode, contentLength);
        }
        finally {
            if (conn != null) conn.disconnect();
        }

        Log.v("LangApp", "Response: " + res);

        // onError has already been delivered on failure paths, so only success is reported here;
        // res is still the empty string on failure.
        if (listener != null && !onError) {
            listener.onDataLoaded(context, res);
        }

        return res;
    }

    /**
     * Reads a whole file as text. A missing file and an empty one both give length 0, which
     * returns an empty string and deletes the empty file so it is fetched again later.
     */
    public static String getJSONFromFile(String filename) {
        String res = "";
        InputStream is = null;
        try {
            File file = new File(filename);

            // File.length returns 0 for a file that does not exist, so the branch below also
            // covers the missing case, where delete just returns false.
            int size = (int) file.length();

            if (size > 0) {

                is = new FileInputStream(filename);

                res = getJSONFromStream(is);
            }
            else {  //this file is corrupted.
                file.delete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Reads until end of stream and decodes with the platform default charset. The stream is left
     * open, so the caller must close it, as getJSONFromFile does.
     */
    public static String getJSONFromStream(InputStream is) {
        String res = "";
        ByteArrayOutputStream fileBuffer = null;
        try {
            int count;
            byte[] data = new byte[1024];
            fileBuffer = new ByteArrayOutputStream();
            while ((count = is.read(data)) != -1) {
                fileBuffer.write(data, 0, count);
            }
            // If a read fails partway, conversion is skipped and an empty string is returned, not
            // the partial text.
            res = new String(fileBuffer.toByteArray());
        }
        catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileBuffer != null) {
                try {
                    fileBuffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return res;
    }

    /**
     * Result of getFileFromCache: a path that may or may not exist, together with which cache root
     * it points into.
     */
    public static class CachedFile {
        public File file = null;
        public boolean locatedInExternalCache = true;
    }

    /**
     * Result of getAvailableCacheDir: the directory new cache files are written to, with
     * isExternal false when the app had to fall back to internal storage.
     */
    public static class CacheDirectory {
        public File file = null;
        public boolean isExternal = true;
    }

    /**
     * Prefers the external cache when the file exists there; otherwise it returns the internal
     * cache path, even if that file is missing too. The returned file is never null, so callers
     * test exists.
     */
    public static CachedFile getFileFromCache(Context context, String uri) {
        CachedFile cache_file = new CachedFile();

        // getExternalCacheDir returns null when external storage is unavailable, which skips
        // straight to the internal path.
        if (context.getExternalCacheDir() != null) {
            cache_file.file = new File(context.getExternalCacheDir(), uri);
            cache_file.locatedInExternalCache = true;
        }

        if (cache_file.file == null || !cache_file.file.exists()) {
            cache_file.file = new File(context.getCacheDir(), uri);
            cache_file.locatedInExternalCache = false;
        }

        return cache_file;
    }

    /**
     * Picks the external cache directory when it is available and the internal one otherwise. This
     * is the same order getFileFromCache searches, so new downloads land where the lookup checks
     * first.
     */
    public static CacheDirectory getAvailableCacheDir(Context context) {
        CacheDirectory cacheDir = new CacheDirectory();
        cacheDir.file = context.getExternalCacheDir();
        cacheDir.isExternal = true;
        if (cacheDir.file == null) {
            cacheDir.file = context.getCacheDir();
            cacheDir.isExternal = false;
        }

        return cacheDir;
    }

    /**
     * Classifies the device by its smallest screen side in dp, ignoring the current rotation. For
     * example, 1080x1920 at density 3.0 gives 360 dp and portrait, while 1600x2560 at density 2.0
     * gives 800 dp and landscape.
     */
    public static int getOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        float mindim = Math.min(metrics.heightPixels, metrics.widthPixels) / metrics.density;

        return (mindim >= 552.0F) ? ORIENTATION_LANDSCAPE : ORIENTATION_PORTRAIT;
    }

    /**
     * Shows a previously downloaded image from the shared cache without any network access. The
     * URL is hashed the same way getFileFromURL names cached files, but without the Mvo.toMVO
     * conversion. Returns false when the file is missing or not decodable, and leaves the view
     * unchanged in that case.
     */
    public static boolean setCachedImage(Context context, ImageView img, String url) {
        boolean bSet = false;
        try {
            String uri = Helper.getHash(url);
            CachedFile cached_file = Utils.getFileFromCache(context, uri);
            Bitmap bmp = null;
            if (cached_file.file != null) {
                bmp = BitmapFactory.decodeFile(cached_file.file.getAbsolutePath());
            }

            // BitmapFactory.decodeFile returns null for a missing or undecodable file, so that
            // case just leaves bSet false.
            if (bmp != null) {
                img.setImageBitmap(bmp);
                bSet = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return bSet;
    }

    /**
     * Returns the second dot-separated field of versionName, so 2.5.10 gives 5. It falls back to 1
     * when there are fewer than two fields, and also when the field is not an integer or the
     * lookup fails.
     */
    public static int getMajorVersion(Context context) {
        int res = 1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String[] parts = pInfo.versionName.split("\\.");
            if (parts.length >= 2) {
                res = Integer.parseInt(parts[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Returns versionCode, or 0 when the app's own package cannot be found.
     */
    public static int getBuildVersion(Context context) {
        int nCurBuild = 0;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            nCurBuild = pi.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return nCurBuild;
    }

    /**
     * Appends versionCode to versionName unless it already ends with it. For example, 2.5 with
     * code 10 gives 2.5.10, while 2.5.10 with code 10 stays 2.5.10.
     */
    public static String getBuildVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            String v = "." + String.valueOf(pi.versionCode);
            if (!versionName.endsWith(v)) versionName += v;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Zero-pads the major version to three digits, so major version 5 gives cloudapp005.
     */
    public static String getVersionedCloudapp(Context context) {
        int version = getMajorVersion(context);

        return String.format("cloudapp%03d", version);
    }

    /**
     * Always clears the WebView cache and the top level of the internal cache directory. With
     * bAlsoExternal it also empties the external cache recursively, clears the database and shows
     * a toast, so that branch needs a thread that may show UI. fileToSkip survives in every
     * directory that is cleared.
     */
    public static void clearCache(Context context, boolean bAlsoExternal, File fileToSkip) {
        new WebView(context).clearCache(true); //webview cache
        // deleteSubfolders is false here, so only files and empty folders directly inside the
        // internal cache are removed; File.delete fails on non-empty folders.
        clearCacheFolder(context.getCacheDir(), false, fileToSkip); //application cache

        if (bAlsoExternal) {
            clearCacheFolder(context.getExternalCacheDir(), true, fileToSkip);

            DatabaseAPI dbApi = new DatabaseAPI(context, null);
            dbApi.clearDB();

            Toast.makeText(context, Localization.getLocalizedText(context, "CacheCleared"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the entries of dir and returns how many deletions succeeded. With deleteSubfolders,
     * each subfolder is emptied first, then deleted itself; a subfolder that still holds
     * fileToSkip cannot be deleted. A null or non-directory dir returns 0.
     */
    public static int clearCacheFolder(File dir, boolean deleteSubfolders, File fileToSkip) {
        int numDeletedFiles = 0;
        if (dir!= null && dir.isDirectory())
        {
            try
            {
                // listFiles returns null when the directory cannot be read. The exception this
                // causes, like any other, stops the loop, is logged, and leaves the files already
                // deleted counted.
                for (File child : dir.listFiles())
                {
                    // Recursion runs before the skip check, so a subfolder equal to fileToSkip
                    // still has its contents removed and only the folder itself is kept.
                    if (deleteSubfolders && child.isDirectory()) {
                        numDeletedFiles += clearCacheFolder(child, true, fileToSkip);
                    }

                    // File.equals compares path names, so fileToSkip must use the same path form
                    // as the listed child to match.
                    if (fileToSkip != null && fileToSkip.equals(child)) continue;

                    if (child.delete()) { numDeletedFiles++; }
                }
            }
            catch(Exception e) {
                Log.e("LangApp", String.format("Failed to clean the cache, error %s", e.getMessage()));
            }
        }

        return numDeletedFiles;
    }

    public static void adjustTypeface(Context context, TextView tv) {
    }

    /**
     * Linear search over all installed applications for an exact package name match; returns false
     * when none matches.
     */
    public static boolean checkIfAppInstalled(Context context, String packageName)
    {
        boolean bFound = false;

        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
        for (int i = 0; i<apps.size(); i++) {
            ApplicationInfo a = apps.get(i);
            if (packageName.equals(a.packageName)) {
                bFound = true;
                break;
            }
        }

        return bFound;
    }
}
