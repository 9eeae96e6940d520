/*
 * Creates an ImageLoader in onCreate and hands it out through getSystemService under the name
 * "com.google.android.imageloader"; every other name falls through to the inherited lookup. The
 * cache is installed first, and then the bitmap and prefetch content handlers are wrapped with
 * AllatraCache.capture and passed to the loader. Start-up also registers the device for push
 * notifications.
 */
package com.allatra;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.google.android.imageloader.BitmapContentHandler;
import com.google.android.imageloader.ImageLoader;
import com.allatra.net.AllatraCache;

import java.net.ContentHandler;
import java.net.URLStreamHandlerFactory;

public class AllatraApp extends ch.beekeeper.sdk.ui.dagger.BeekeeperUiApplication {
    /**
     * The limit on concurrent image tasks, passed as the first ImageLoader constructor argument.
     */
    private static final int IMAGE_TASK_LIMIT = 3;
    
    private ImageLoader mImageLoader;
    
    private static ImageLoader createImageLoader(Context context) {
        // The cache is installed before the content handlers below are wrapped with
        // AllatraCache.capture.
        AllatraCache.install(context);

        URLStreamHandlerFactory streamFactory = null;
        ContentHandler bitmapHandler = AllatraCache.capture(new BitmapContentHandler(), null);
        ContentHandler prefetchHandler = AllatraCache.capture(AllatraCache.sink(), null);
        Handler handler = null;
        return new ImageLoader(
            IMAGE_TASK_LIMIT,
            streamFactory,
            bitmapHandler,
            prefetchHandler,
            ImageLoader.DEFAULT_CACHE_SIZE,
            handler
            );
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The loader field is null until this line runs, so an earlier lookup under the loader
        // name returns null.
        mImageLoader = createImageLoader(this);
        
        PushNotificationManager.register(getApplicationContext() );
    }

    @Override
    public void onTerminate() {
        // After termination the loader lookup yields null instead of the old loader.
        mImageLoader = null; 
        super.onTerminate();
    }
    
    @Override
    public Object getSystemService(final String name) {
        if ("com.google.android.imageloader".equals(name)) {
            return mImageLoader;
        }
        return super.getSystemService(name);
    }

}
