// Stand-in for the Baidu push SDK's PushManager (com.baidu.android.pushservice), a push service that can't
// be had here: a plain stand-in with the two calls the app makes. No push arrives through it.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static final String TAG = "PushManager";
    private static String sApiKey = null;

    /** Starts the push work for the app's api key (loginType 0: by api key). */
    public static synchronized void startWork(Context context, int loginType, String apiKey) {
        if (apiKey == null || apiKey.length() == 0) {
            throw new IllegalArgumentException("No api key");
        }
        sApiKey = apiKey;
        Log.i(TAG, "push work started for " + context.getPackageName() + " (login type " + loginType + ")");
    }

    public static synchronized void stopWork(Context context) {
        if (sApiKey != null) {
            Log.i(TAG, "push work stopped for " + context.getPackageName());
        }
        sApiKey = null;
    }
}
