/*
 * Registers the device for push messages with two services. GCM registration is delegated on each
 * call. Baidu is started only when the stored Baidu push id is empty. The Baidu start runs on an
 * AsyncTask background thread, where any exception is logged rather than thrown. unregister stops
 * only the Baidu push work.
 */
package com.allatra;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.allatra.gcm.GcmRegistrar;
import com.allatra.service.Settings;

public class PushNotificationManager {
/**
 * The settings key under which the Baidu app id is read from the app configuration.
 */
public static String BAIDU_APP_ID_KEY  = "baidu_app_id";
	/**
     * Tag used on log messages.
     */
    public static final String TAG = PushNotificationManager.class.getSimpleName();
    
    public static void register( Context ctx ){
    	GcmRegistrar.registerIfNeeded(ctx);
    	 String baiduId = Settings.getPushNotificationID(ctx, "Baidu");
         // A stored id such as "" means no Baidu registration has been recorded, so a request is
         // sent. Any non-empty id skips Baidu entirely.
         if (baiduId.equals("")) {
             Log.d(TAG,"sending registration request to baidu");
             registerInBackground(ctx);
         }         
    }
    public static void unregister( Context ctx ){
    	PushManager.stopWork(ctx);
    }    
    private static void registerInBackground( final Context context) {
    	new AsyncTask<Void,Void,String>(){
    		protected String doInBackground(Void... params) {
                // Start the Baidu push service with the configured app id
            	 try {
 					PushManager.startWork(context, 0,Settings.getAppConfigValue(context, BAIDU_APP_ID_KEY));
 				} catch (Exception e) {
 					Log.e(TAG,"Error :" + e.getMessage());
 				}
				// The returned string is ignored, because onPostExecute does nothing with it.
				return "";                
            }

            @Override
            protected void onPostExecute(String msg) {
                
            }

        }.execute(null, null, null);
    }
}
