// Stand-in for the RenRen single sign-on client (com.renren.service.sso.android.client), a sign-in service
// that can't be had here: a plain stand-in with the members the app uses. Sign-in is off (isEnabled) and a
// login never succeeds; the callback is told so on the activity's main thread.
package com.renren.service.sso.android.client;

import android.app.Activity;

public class RenRen {
    public static boolean isEnabled = false;

    /** Code passed to the callback when the login did not succeed. */
    public static final int LOGIN_FAILED = -1;

    public interface ServiceCallback {
        void onRREvent(int code);
    }

    private final Activity mActivity;
    private ServiceCallback mCallback;
    private boolean mLogged = false;

    public RenRen(Activity activity, boolean sso) {
        mActivity = activity;
    }

    public void setCallback(ServiceCallback callback) {
        mCallback = callback;
    }

    public void login() {
        mLogged = false;
        final ServiceCallback callback = mCallback;
        if (callback != null) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    callback.onRREvent(LOGIN_FAILED);
                }
            });
        }
    }

    public boolean isLogged() {
        return mLogged;
    }
}
